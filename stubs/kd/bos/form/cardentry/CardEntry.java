// Stand-in for the Kingdee Cosmic platform: a mobile card entry; what plug-ins set on its cards is recorded.
package kd.bos.form.cardentry;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(Boolean visible, int row, String... keys) {
        record("setChildVisible " + key + "[" + row + "] " + visible + ": " + Arrays.toString(keys));
    }

    public void setCustomProperties(String key, int row, Map<String, Object> properties) {
        record("setCustomProperties " + key + "[" + row + "]: " + new TreeMap<>(properties));
    }
}
