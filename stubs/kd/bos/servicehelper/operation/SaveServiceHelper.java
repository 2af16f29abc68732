// Stand-in for the Kingdee Cosmic platform: saves records to the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

import host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        return Store.save(objects);
    }

    public static void update(DynamicObject[] objects) {
        Store.save(objects);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, objects, option);
    }
}
