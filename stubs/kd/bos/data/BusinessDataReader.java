// Stand-in for the Kingdee Cosmic platform: reads again from the store the basedata that objects refer to.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;

import host.Store;

public class BusinessDataReader {
    public static void loadRefence(Object[] objs, IDataEntityType dType) {
        for (Object o : objs) {
            for (Map.Entry<String, Object> e : ((DynamicObject) o).values().entrySet()) {
                if (e.getValue() instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) e.getValue();
                    e.setValue(Store.ref(ref.getDataEntityType().getName(), ref.getPkValue()));
                }
            }
        }
    }
}
