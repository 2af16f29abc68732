/*
 * Checks whether the current request's user holds a named permission item on an app and entity.
 * The item is found by its number in perm_permitem, and its id is then passed with the user id to
 * the platform permission check.
 */
package yrpg.slm.ebgt.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具类
 */
public class PermissionUtils {

    /**
     * 校验当前用户是否拥有指定应用、实体上的权限项
     *
     * @param appId 应用标识
     * @param entityNum 实体标识
     * @param permItemNumber 权限项编码
     * @return 有权限返回true
     */
    public static boolean getHasSpecificPerm(String appId, String entityNum, String permItemNumber) {
        // 按编码查找权限项
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle("perm_permitem", "id",
                new QFilter[]{new QFilter("number", "=", permItemNumber)});
        // An unknown permission number returns false without calling the permission service.
        if (permItem == null) {
            return false;
        }
        long userId = RequestContext.get().getCurrUserId();
        return PermissionServiceHelper.hasSpecificPerm(userId, appId, entityNum, permItem.getString("id"));
    }
}
