// Stand-in for the Kingdee Cosmic platform: a form operation that ran.
package kd.bos.form.events;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;

import java.util.EventObject;

public class AfterDoOperationEventArgs extends EventObject {
    public AfterDoOperationEventArgs(Object source) {
        super(source);
    }

    private OperationResult operationResult;

    public AfterDoOperationEventArgs(FormOperate source, OperationResult operationResult) {
        super(source);
        this.operationResult = operationResult;
    }

    public String getOperateKey() {
        return getSource() instanceof FormOperate ? ((FormOperate) getSource()).getOperateKey() : String.valueOf(getSource());
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
