// Stand-in for the Kingdee Cosmic platform: an HTML control.
package kd.bos.form.control;

public class Html extends Control {
    private String conent;

    public void setConent(String conent) {
        this.conent = conent;
    }

    public String getConent() {
        return conent;
    }
}
