// Stand-in for the Kingdee Cosmic platform: the edit of a text field; a click on its button reaches the listeners.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
