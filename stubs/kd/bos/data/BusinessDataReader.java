// Stand-in for the Kingdee Cosmic platform: reads the basedata that loaded objects refer to, again from the store.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;

import host.Store;

public class BusinessDataReader {
    public static void loadRefence(Object[] objs, IDataEntityType dType) {
        for (Object o : objs) {
            if (o instanceof DynamicObject) {
                fill((DynamicObject) o);
            }
        }
    }

    private static void fill(DynamicObject o) {
        for (Map.Entry<String, Object> e : o.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).forEach(BusinessDataReader::fill);
            } else if (e.getValue() instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) e.getValue();
                e.setValue(Store.ref(ref.getDataEntityType().getName(), ref.getPkValue()));
            }
        }
    }
}
