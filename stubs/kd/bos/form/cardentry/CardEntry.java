// Stand-in for the Kingdee Cosmic platform: a card entry (mobile entry grid); child control visibility per row is held.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public final Map<String, Boolean> childVisible = new HashMap<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String key : keys) {
            childVisible.put(row + ":" + key, visible);
        }
        record("setChildVisible " + getKey() + "[" + row + "] " + visible + ": " + java.util.Arrays.toString(keys));
    }

    /** The host: what plug-ins set on the cards is recorded on the view. */
    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        record("setCustomProperties " + key + "[" + row + "]: " + new java.util.TreeMap<>(properties));
    }

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
    }
}
