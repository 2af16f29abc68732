package yrpg.slm.ebgt.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查询工具类
 */
public class QueryUtils {

    /**
     * 按主键加载单据
     *
     * @param pkValues 主键
     * @param entityName 实体标识
     * @return 单据数据
     */
    public static DynamicObject[] load(Object[] pkValues, String entityName) {
        // The entity type is resolved from the metadata cache, so entityName must be a registered
        // entity identifier.
        return BusinessDataServiceHelper.load(pkValues, EntityMetadataCache.getDataEntityType(entityName));
    }
}
