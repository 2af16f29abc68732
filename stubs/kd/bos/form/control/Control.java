// Stand-in for the Kingdee Cosmic platform: a control of a form, known by its key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {
    private String key;
    private IFormView view;

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    /** Who hears a click on this control, and its item clicks (host side). */
    public final List<ClickListener> clickListeners = new ArrayList<>();
    public final List<Object> itemClickListeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** The host: a click on the control reaches its listeners. */
    public void fireClick() {
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }

    protected void record(String request) {
        if (getView() instanceof FormView) {
            ((FormView) getView()).requests.add(request);
        }
    }
}
