// Stand-in for the Kingdee Cosmic platform: copies the values of one data entity onto another.
package kd.bos.org.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {
    /** Copies the source's field values (not its id, not its entries) onto the target, for the target's fields. */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> e : source.values().entrySet()) {
            if (!"id".equals(e.getKey()) && !(e.getValue() instanceof DynamicObjectCollection) && target.containsProperty(e.getKey())) {
                target.set(e.getKey(), e.getValue());
            }
        }
    }
}
