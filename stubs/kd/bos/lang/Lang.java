// Stand-in for the Kingdee Cosmic platform: the languages; a run speaks simplified Chinese.
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }
}
