// Stand-in for the Kingdee Cosmic platform: ids come from the store's counter.
package kd.bos.orm;

import host.Store;
import kd.bos.dataentity.metadata.IDataEntityType;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Store.newId();
    }

    public long genLongId(IDataEntityType type) {
        return Store.newId();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
