// Stand-in for the Kingdee Cosmic platform: a grid showing an entry; row clicks reach its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public String getEntryKey() {
        return key;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The host: a click on a row selects it and reaches the grid's listeners. */
    public void fireRowClick(int row) {
        selectRows = new int[]{row};
        view.getModel().setEntryCurrentRowIndex(key, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new RowClickEvent(this, row));
        }
    }

    /** Selects rows (-1: none); the first given is the current row. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows;
        if (focusRow >= 0) {
            view.getModel().setEntryCurrentRowIndex(key, focusRow);
        }
        record("selectRows " + key + ": " + java.util.Arrays.toString(rows));
    }

    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[]{row}, row);
    }
}
