// Stand-in for the Kingdee Cosmic platform: a toolbar; clicks on its items reach its item-click listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }
}
