// Stand-in for the Kingdee Cosmic platform: hears clicks on the items of a toolbar (before, then the click).
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
