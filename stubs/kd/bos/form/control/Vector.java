// Stand-in for the Kingdee Cosmic platform: a vector icon.
package kd.bos.form.control;

public class Vector extends Control {

    private String fontClass;

    public void setFontClass(String fontClass) {
        this.fontClass = fontClass;
    }

    public String getFontClass() {
        return fontClass;
    }
}
