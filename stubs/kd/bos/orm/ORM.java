// Stand-in for the Kingdee Cosmic platform: the ORM; ids come from the run's counter.
package kd.bos.orm;

import host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entity, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }
}
