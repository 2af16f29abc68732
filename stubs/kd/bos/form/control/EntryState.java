// Stand-in for the Kingdee Cosmic platform: the state of an entry's grid: its focused row (the entry's current row).
package kd.bos.form.control;

public class EntryState {
    private final int focusRow;

    public EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
