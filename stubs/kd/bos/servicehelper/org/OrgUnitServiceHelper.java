// Stand-in for the Kingdee Cosmic platform: organisations from the store; the company of an org is the org itself unless its
// record names one; the org tree follows each record's "parent".
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<String, Object> company = new HashMap<>();
        long id = Long.parseLong(String.valueOf(orgId));
        DynamicObject org = Store.find("bos_org", id);
        Object companyId = org != null && org.containsProperty("company") && org.get("company") instanceof DynamicObject
                ? ((DynamicObject) org.get("company")).getPkValue() : id;
        company.put("id", companyId);
        return company;
    }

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
