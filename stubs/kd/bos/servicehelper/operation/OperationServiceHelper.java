// Stand-in for the Kingdee Cosmic platform: runs a bill operation's plain effect on the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

import host.Store;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects) {
        return executeOperate(operationKey, entity, objects, OperateOption.create());
    }

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] objects, OperateOption option) {
        if (!host.Operations.plugins(entity, operationKey).isEmpty()) {
            return host.Operations.run(entity, operationKey, objects);
        }
        // The option is not read on this path, while the platform passes its variables on to the
        // operation.
        OperationResult result = new OperationResult();
        for (DynamicObject o : objects) {
            apply(operationKey, o);
            result.getSuccessPkIds().add(o.getPkValue());
            result.getBillNos().put(o.getPkValue(), o.getString("billno"));
        }
        result.setSuccess(true);
        result.setMessage(operationKey + " " + objects.length);
        return result;
    }

    public static OperationResult executeOperate(String operationKey, String entity, Object[] pks, OperateOption option) {
        return executeOperate(operationKey, entity, bills(operationKey, entity, pks), option);
    }

    /** save and submit keep the bill (status A, B), audit sets C, unaudit A; delete removes it; other keys keep it as it is. */
    public static void apply(String operationKey, DynamicObject bill) {
        String status = null;
        switch (operationKey) {
            case "save": status = "A"; break;
            case "submit": case "savesubmit": status = "B"; break;
            case "audit": status = "C"; break;
            case "unaudit": case "unsubmit": case "slmunsubmit": status = "A"; break;
            case "delete":
                Store.delete(bill.getDataEntityType().getName(), bill.getPkValue());
                return;
            default:
                return;
        }
        if (bill.containsProperty("billstatus")) {
            String current = bill.getString("billstatus");
            if (!"save".equals(operationKey) || current == null || current.isEmpty()) {
                bill.set("billstatus", status);
            }
        }
        Store.save(new DynamicObject[]{bill});
    }

    /**
     * The bills of the given ids that exist. An id of an entry row is a row operation: the operation declared for the
     * entity in rowoperations/ENTITY.json ({"key": {"entry", "field", "value"}}, e.g. a row close) sets that field of the row.
     */
    private static DynamicObject[] bills(String operationKey, String entity, Object[] pks) {
        List<DynamicObject> bills = new ArrayList<>();
        JSONObject rowOperation = rowOperations(entity).getJSONObject(operationKey);
        for (Object pk : pks) {
            DynamicObject bill = Store.find(entity, pk);
            if (bill != null) {
                bills.add(bill);
            } else if (rowOperation != null) {
                for (DynamicObject b : Store.all(entity)) {
                    for (DynamicObject row : b.getDynamicObjectCollection(rowOperation.getString("entry"))) {
                        if (String.valueOf(row.getPkValue()).equals(String.valueOf(pk))) {
                            row.set(rowOperation.getString("field"), rowOperation.get("value"));
                            Store.save(new DynamicObject[]{b});
                        }
                    }
                }
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    private static JSONObject rowOperations(String entity) {
        JSONObject rowOperations = host.Designed.read("/rowoperations/" + entity + ".json");
        return rowOperations == null ? new JSONObject() : rowOperations;
    }
}
