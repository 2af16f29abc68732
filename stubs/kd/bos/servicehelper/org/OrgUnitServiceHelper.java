// Stand-in for the Kingdee Cosmic platform: the organisation tree (bos_org records and their "parent").
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import host.Store;

public class OrgUnitServiceHelper {
    /** The ids of all orgs below the given ones (and these, if includeSelf), in the view given. */
    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> result = new ArrayList<>(includeSelf ? orgIds : new ArrayList<>());
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject org : Store.all("bos_org")) {
                DynamicObject parent = org.getDynamicObject("parent");
                long id = ((Number) org.getPkValue()).longValue();
                if (parent != null && level.contains(((Number) parent.getPkValue()).longValue()) && !result.contains(id)) {
                    result.add(id);
                    next.add(id);
                }
            }
            level = next;
        }
        return result;
    }
}
