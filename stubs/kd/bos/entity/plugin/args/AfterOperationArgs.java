// Stand-in for the Kingdee Cosmic platform: the arguments of an operation event.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class AfterOperationArgs extends OperationArgs {
    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }

    /**
     * Here every bill counts as selected, rewrapped on each call.
     */
    public List<ExtendedDataEntity> getSelectedRows() {
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (DynamicObject o : getDataEntities()) {
            rows.add(new ExtendedDataEntity(o, rows.size()));
        }
        return rows;
    }
}
