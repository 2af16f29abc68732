// Stand-in for the Kingdee Cosmic platform: a cache in this process's memory.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
    private final ConcurrentHashMap<String, Object> map = new ConcurrentHashMap<>();

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        map.put(key, value);
    }

    public void remove(String key) {
        map.remove(key);
    }
}
