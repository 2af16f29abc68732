// Stand-in for the Kingdee Cosmic platform: the shared (distributed) cache, here an in-memory map of one region.
package kd.bos.cache;

public class DistributeSessionlessCache extends LocalMemoryCache {
    /** The timeout is not kept: a run is shorter than any timeout the code sets. */
    public void put(String key, Object value, int timeoutSeconds) {
        put(key, value);
    }
}
