/*
 * Per-scope key/value cache. get() fetches or creates one ActionLocalCache stored in ThreadCache
 * under a fixed key, and callers then read and write its map. The three-argument get memoises
 * supplier results in a nested map per function name. It stores a sentinel for null so the
 * supplier is not called again for that key.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

import yrpg.slm.ebgt.plugin.form.daily.utils.ErConstants;

/**
 * 本地缓存
 *
 */
public class ActionLocalCache {

    private Map<String, Object> cache = new HashMap<>();

    private ActionLocalCache() {
    }

    public static ActionLocalCache get() {

        // Because the key is fixed, every call sharing this ThreadCache gets the same instance,
        // which is created on first use.
        String threadCacheKey = "kd.fi.er.business.utils.ActionLocalCache.get()";

        ActionLocalCache localCache = null;
        if (ThreadCache.exists(threadCacheKey)) {
            localCache = (ActionLocalCache) ThreadCache.get(threadCacheKey);
        } else {
            localCache = new ActionLocalCache();
            ThreadCache.put(threadCacheKey, localCache);
        }
        return localCache;
    }

    /**
     * 设置缓存
     *
     * @param key   键
     * @param value 值
     */
    public void put(String key, Object value) {
        cache.put(key, value);
    }

    public Object get(String key) {
        return cache.get(key);
    }

    public Object getDefaultIfNull(String key, Object defaultValue) {
        Object value = cache.get(key);
        if (value == null) {
            value = defaultValue;
        }
        return value;
    }

    /**
     * 获取缓存
     *
     * @param functionName, 函数名, 如 "Bill_Create_Form";
     * @param key           键值
     * @param fn            获取数据的方法
     * @return value
     * cache.get("Bill_Create_Form", "jon", () -> getCreateForm());
     */
    public Object get(String functionName, Object key, Supplier<Object> fn) {
        Object value = null;

        // A null key bypasses the cache: the supplier runs on every call and nothing is stored.
        if (key == null) {
            return fn.get();
        }

        // The entry under functionName must be a map; storing any other value there through put
        // makes this cast fail.
        Map<Object, Object> map = (Map<Object, Object>) cache.get(functionName);
        if (map == null) {
            map = new HashMap<>();
            cache.put(functionName, map);
        }

        value = map.get(key);

        if (value == null) {
            value = fn.get();
            // Null results are stored as ErConstants.NULL_OBJECT, so a second lookup finds them
            // and skips fn. The sentinel is turned back into null before returning.
            if (value == null) {
                value = ErConstants.NULL_OBJECT;
            }
            map.put(key, value);
        }

        if (ErConstants.NULL_OBJECT == value) {
            value = null;
        }
        return value;
    }
}
