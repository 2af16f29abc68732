// Stand-in for the Kingdee Cosmic platform: a button; a click reaches the listeners added to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class Button extends Control {
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public boolean hasClickListeners() {
        return !clickListeners.isEmpty();
    }

    /** The host's click on the button. */
    public void click() {
        for (ClickListener l : clickListeners) {
            l.click(new EventObject(this));
        }
    }
}
