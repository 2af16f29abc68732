// Stand-in for the Kingdee Cosmic platform: ids from the run's counter.
package kd.bos.id;

import host.Store;

public class ID {
    public static long genLongId() {
        return Store.newId();
    }
}
