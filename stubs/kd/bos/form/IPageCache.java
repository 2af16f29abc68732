// Stand-in for the Kingdee Cosmic platform: a page's cache of strings.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    String getPageId();
}
