// Stand-in for the Kingdee Cosmic platform: a mobile search box; the text typed reaches its listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;

public class MobileSearch extends Control {
    private final List<MobileSearchTextChangeListener> listeners = new ArrayList<>();

    public void addMobileSearchTextChangeListener(MobileSearchTextChangeListener listener) {
        listeners.add(listener);
    }

    /** The host: the user types a text in the box. */
    public void fireSearch(String text) {
        for (MobileSearchTextChangeListener l : new ArrayList<>(listeners)) {
            l.click(new MobileSearchTextChangeEvent(this, text));
        }
    }
}
