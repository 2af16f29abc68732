// Stand-in for the Kingdee Cosmic platform: an application's cache, an in-memory map per application.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache {
    private static final Map<String, AppCache> APPS = new HashMap<>();
    private final Map<String, Object> values = new HashMap<>();

    public static synchronized AppCache get(String appId) {
        return APPS.computeIfAbsent(appId, k -> new AppCache());
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /**
     * The timeout is ignored and the entry never expires, unlike the platform cache.
     */
    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void remove(String key) {
        values.remove(key);
    }

    /** A new run starts with empty caches (host side). */
    public static synchronized void reset() {
        APPS.clear();
    }
}
