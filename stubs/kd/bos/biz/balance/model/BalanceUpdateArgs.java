// Stand-in for the Kingdee Cosmic platform: the balance records an update touched, read back for the negative check.
package kd.bos.biz.balance.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

import host.Store;

public class BalanceUpdateArgs {
    private final List<DynamicObject> balances;

    public BalanceUpdateArgs(List<DynamicObject> balances) {
        this.balances = balances;
    }

    /** The updated balance records with the given fields (basedata as their id). */
    public DataSet getBalData4NegativeCheck(String[] fields) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject b : balances) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (String f : fields) {
                Object v = Store.resolve(b, f, null).get(0);
                row.put(f.toLowerCase(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            rows.add(row);
        }
        return DataSet.ofMaps(rows);
    }
}
