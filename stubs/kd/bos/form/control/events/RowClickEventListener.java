// Stand-in for the Kingdee Cosmic platform: hears row clicks on grids and card entries.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {
    }
}
