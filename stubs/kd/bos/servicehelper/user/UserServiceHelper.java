// Stand-in for the Kingdee Cosmic platform: users (bos_user) from the store.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

import host.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** Each user's fields by name, in the order of the ids. */
    public static List<Map<String, Object>> get(List<Long> userIds) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Long id : userIds) {
            DynamicObject user = Store.find("bos_user", id);
            if (user != null) {
                Map<String, Object> info = new LinkedHashMap<>(user.values());
                info.put("id", user.getPkValue());
                list.add(info);
            }
        }
        return list;
    }

    /** Users' avatar paths from their records ("picturefield"), by user id. */
    public static Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean full) {
        Map<Long, String> paths = new java.util.HashMap<>();
        for (Long id : userIds) {
            kd.bos.dataentity.entity.DynamicObject user = host.Store.find("bos_user", id);
            paths.put(id, user == null || !user.containsProperty("picturefield") ? "" : user.getString("picturefield"));
        }
        return paths;
    }

    /** The organisations the user is in charge of: the departments of the user's positions marked "isincharge". */
    public static List<Long> getMangedOrgsOfUser(Long userId) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject user = Store.find("bos_user", userId);
        if (user != null) {
            for (DynamicObject position : user.getDynamicObjectCollection("entryentity")) {
                if (position.getBoolean("isincharge") && position.getDynamicObject("dpt") != null) {
                    orgs.add((Long) position.getDynamicObject("dpt").getPkValue());
                }
            }
        }
        return orgs;
    }
}
