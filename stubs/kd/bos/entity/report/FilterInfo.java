// Stand-in for the Kingdee Cosmic platform: the filter values of a report.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {
    private final Map<String, Object> values = new HashMap<>();

    public void addFilterItem(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) values.get(key);
    }
}
