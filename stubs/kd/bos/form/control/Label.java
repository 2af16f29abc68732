// Stand-in for the Kingdee Cosmic platform: a label; the text set is recorded on the view.
package kd.bos.form.control;

import kd.bos.mvc.form.FormView;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        if (getView() instanceof FormView) {
            ((FormView) getView()).requests.add("setText " + getKey() + ": " + text);
        }
    }

    public String getText() {
        return text;
    }
}
