// Stand-in for the Kingdee Cosmic platform: the grid of an entry: selected rows and hyperlink listeners.
package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.SelectRowsEventListener;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    public final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int row) {
        selectRows = new int[]{row};
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** Selects the rows, the focus on one of them. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
        record("selectRows " + getKey() + ": " + java.util.Arrays.toString(rows));
    }

    public final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectRowsListeners.add(listener);
    }

    public IDataModel getModel() {
        return getView().getModel();
    }

    public EntryState getEntryState() {
        return new EntryState(getModel().getEntryCurrentRowIndex(getKey()));
    }

    public void clearEntryState() {
    }

    /** The rows the grid shows: all the rows of its entry. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getEntryRowCount(getKey()));
    }
}
