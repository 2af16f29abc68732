// Stand-in for the Kingdee Cosmic platform: permission checks, answered from the store's perm_userpermission records
// (user, app, entity, permission item granted).
package kd.bos.servicehelper.permission;

import host.Store;
import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {
    public static boolean hasSpecificPerm(long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("app", "=", appId))
                .and(new QFilter("entity", "=", entityNum)).and(new QFilter("permitem.id", "=", Long.valueOf(permItemId)));
        return !Store.load("perm_userpermission", new QFilter[]{filter}, null).isEmpty();
    }
}
