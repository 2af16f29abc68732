/*
 * Saves and restores an `OperateOption` in the page cache as a Base64-serialized string. The cache
 * key joins a fixed prefix, the page id and a caller-chosen key. A value can only be read back on
 * the same page with the same key it was stored under.
 */
package yrpg.slm.ebgt.plugin.mob.selectinvoice;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

public class OperateOptionUtils {

    private static final String PAGECACHE_KEY = "optioncacheofsubmit";

    /**
     * 获取提交按钮当前所有选项
     *
     * @param key 自定义格式的key，用于区分不同选项之间的选项缓存
     */
    public static OperateOption getCurrentOpration(IPageCache pageCache, String key) {
        String value = pageCache.get(PAGECACHE_KEY + pageCache.getPageId() + key);
        Object obj = SerializationUtils.deSerializeFromBase64(value);
        return (OperateOption) obj;
    }

    /**
     * 设置提交按钮当前所有选项
     *
     * @param key 自定义格式的key，用于区分不同选项之间的选项缓存
     */
    public static void setCurrentOpration(IPageCache pageCache, OperateOption option, String key) {
        pageCache.put(PAGECACHE_KEY + pageCache.getPageId() + key, SerializationUtils.serializeToBase64(option));
    }

}
