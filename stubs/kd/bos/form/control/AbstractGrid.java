// Stand-in for the Kingdee Cosmic platform: a grid showing an entry; row clicks reach its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public String getEntryKey() {
        return getKey();
    }

    /** The host: a click on a row selects it and reaches the grid's listeners. */
    public void fireRowClick(int row) {
        if (this instanceof EntryGrid) {
            ((EntryGrid) this).selectRows(row);
        }
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }
}
