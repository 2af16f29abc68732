// Stand-in for the Kingdee Cosmic platform: a tab page; the message shown on its tab is recorded on the view.
package kd.bos.form.container;

public class TabPage extends Container {
    public void setMessage(String message) {
        record("setMessage " + getKey() + ": " + message);
    }
}
