// Stand-in for the Kingdee Cosmic platform: organisations from the store; the company of an org is the org itself unless its record names one.
package kd.bos.servicehelper.org;

import java.util.HashMap;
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
}
