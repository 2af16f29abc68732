/*
 * Turns an entity reference into a Long id: a DynamicObject gives its primary key, a Long or
 * Integer gives its value, and anything else, including null, gives null.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import kd.bos.dataentity.entity.DynamicObject;

public class ErCommonUtils {

    public static Long getPk(Object entity) {
        if (entity instanceof DynamicObject) {
            return (Long) ((DynamicObject) entity).getPkValue();
        } else if (entity instanceof Long) {
            return (Long) entity;
        } else if (entity instanceof Integer) {
            return Long.valueOf(entity.toString());
        } else {
            return null;
        }
    }
}
