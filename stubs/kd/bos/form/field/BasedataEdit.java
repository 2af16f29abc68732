// Stand-in for the Kingdee Cosmic platform: the edit of a basedata field; its F7 list reaches the listeners first.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The host: the user opens the F7 list; the listeners may filter it or cancel it. */
    public void fireBeforeF7Select(BeforeF7SelectEvent event) {
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(event);
        }
    }

    /** The user's click on the field's button opens its F7 list: recorded for the host (the listeners hear it when it opens). */
    public void click() {
        record("click " + getKey());
    }
}
