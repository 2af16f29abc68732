// Stand-in for the Kingdee Cosmic platform: an image; its url is recorded.
package kd.bos.form.control;

public class Image extends Control {
    public void setUrl(String url) {
        record("setUrl " + getKey() + ": " + url);
    }
}
