// Stand-in for the Kingdee Cosmic platform: the rows of an entry a grid shows (the grid shows them all).
package kd.bos.form.control;

public class EntryData {
    private final int endIndex;

    public EntryData(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
