/*
 * Wraps a distributed cache region with an optional process-local memory cache in front of it.
 * Each key is first prefixed with the current request's tenant and account ids, so callers pass
 * short keys and tenants do not share entries. Writes and removals update both layers; plain get
 * reads only the distributed cache, while get(key, true) reads the local layer first and backfills
 * it.
 */
package yrpg.slm.ebgt.plugin.mob.h5attachedelete;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class CacheHelper {

    private static Log logger = LogFactory.getLog(CacheHelper.class);

    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imc");
    private static LocalMemoryCache localcache = null;

    /**
     * Marker put in the local cache after a distributed miss; reading it back makes get(key, true)
     * return "{}" until the local entry expires.
     */
    public static final String EMPTY_STR = "●◆■";

    public static String get(String key) {
        return get(key, false);
    }


    /**
     * @param loadLocal 是否启用本地缓存
     */
    public static String get(String key, boolean loadLocal) {
        key = getFullCacheKey(key);
        if (!loadLocal) {
            return (String) cache.get(key);
        }else{
            String val = (String)getLocalMemoryCache().get(key);
            if(EMPTY_STR.equals(val)){
                return "{}";
            }else if(StringUtils.isNotBlank(val)){
                return val;
            }
            val = (String)cache.get(key);
            // A blank distributed value is returned as is this time, and the marker is stored so
            // the next local read skips the distributed lookup.
            if(StringUtils.isBlank(val)){
                getLocalMemoryCache().put(key,EMPTY_STR);
                return val;
            }
            getLocalMemoryCache().put(key,val);
            return val;
        }


    }

    private static String getFullCacheKey(String cacheKey){
        RequestContext requestContext = RequestContext.get();
        // Key format is tenant_account_key, e.g. tenant T, account A and key K give "T_A_K".
        return String.format("%s_%s_%s",requestContext.getTenantId(),requestContext.getAccountId(),cacheKey);
    }

    private static LocalMemoryCache getLocalMemoryCache() {
        if (localcache != null) {
            return localcache;
        }

        // Double-checked creation so concurrent first calls build one local cache: at most 5000
        // items, timeout 3*60 = 180, with time-to-live set.
        synchronized (CacheHelper.class) {
            if (localcache == null) {
                CacheConfigInfo localConfig = new CacheConfigInfo();
                localConfig.setMaxItemSize(5000);
                localConfig.setTimeout(3*60);
                localConfig.setTimeToLive(true);
                localcache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("imc_region", "rim", localConfig);
            }
        }

        return localcache;
    }


    public static void remove(String key) {
        key = getFullCacheKey(key);
        cache.remove(key);
        //同时去除本地缓存
        getLocalMemoryCache().remove(key);
    }

    public static void put(String key, String content, int timeOut) {
        key = getFullCacheKey(key);
        // timeOut applies only to the distributed entry; the local copy follows the local cache's
        // own timeout.
        cache.put(key, content, timeOut);
        getLocalMemoryCache().put(key,content);
    }

    public static void put(String key, String content) {
        key = getFullCacheKey(key);
        cache.put(key, content);
        getLocalMemoryCache().put(key,content);
    }

}
