// Stand-in for the Kingdee Cosmic platform: link tracking (BOTP). As in the platform, a target entry row keeps its links in
// the sub-entry ENTRY_lk (fields ENTRY_lk_stableid, ENTRY_lk_sbillid, ENTRY_lk_sid: source table, bill and row).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;

import host.Store;

public class BFTrackerServiceHelper {
    /** For each stored bill asked for: the links of its entry rows to the rows of their direct source bills. */
    public static Map<Long, List<BFRow>> findDirtSourceBills(String entity, Long[] billIds) {
        Map<Long, List<BFRow>> map = new LinkedHashMap<>();
        for (Long billId : billIds) {
            DynamicObject bill = Store.find(entity, billId);
            if (bill == null) {
                continue;
            }
            List<BFRow> links = new ArrayList<>();
            for (Map.Entry<String, Object> e : bill.values().entrySet()) {
                if (!(e.getValue() instanceof DynamicObjectCollection)) {
                    continue;
                }
                String lk = e.getKey() + "_lk";
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (!row.containsProperty(lk)) {
                        continue;
                    }
                    for (DynamicObject link : row.getDynamicObjectCollection(lk)) {
                        links.add(new BFRow(new BFRowId(entity, billId, row.getLong("id")),
                                new BFRowId(link.getString(lk + "_stableid"), link.getLong(lk + "_sbillid"), link.getLong(lk + "_sid"))));
                    }
                }
            }
            map.put(billId, links);
        }
        return map;
    }
}
