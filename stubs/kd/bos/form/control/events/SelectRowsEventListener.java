// Stand-in for the Kingdee Cosmic platform: hears the change of the rows selected in a grid.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
