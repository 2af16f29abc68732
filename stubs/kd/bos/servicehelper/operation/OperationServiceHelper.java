// Stand-in for the Kingdee Cosmic platform: runs a bill operation's plain effect on the store.
package kd.bos.servicehelper.operation;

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
        DynamicObject[] objects = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            objects[i] = Store.find(entity, pks[i]);
        }
        return executeOperate(operationKey, entity, objects, option);
    }

    /** save and submit keep the bill (status A, B), audit sets C, unaudit A; delete removes it; other keys keep it as it is. */
    public static void apply(String operationKey, DynamicObject bill) {
        String status = null;
        switch (operationKey) {
            case "save": status = "A"; break;
            case "submit": status = "B"; break;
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
}
