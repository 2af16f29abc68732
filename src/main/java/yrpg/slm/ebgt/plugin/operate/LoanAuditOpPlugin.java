/*
 * After the audit transaction, sends all selected loan bills in one batch to operation
 * "loanpushad" on entity "yrpg_ebgt_loanbill", with ignorewarn set to true. It then reports
 * through the audit's own operation result whether that call succeeded. A failed push changes only
 * the message shown; nothing is thrown.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class LoanAuditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (ExtendedDataEntity selectedRow : selectedRows) {
            DynamicObject jkd = selectedRow.getDataEntity();
            dynamicObjects.add(jkd);
        }
        OperateOption operateOption=OperateOption.create();
        // OperateOption variables are strings, so the flag is passed as the text form of true.
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));

        OperationResult result = OperationServiceHelper.executeOperate("loanpushad", "yrpg_ebgt_loanbill", dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]),operateOption);
        if (result.isSuccess()) {
            getOperationResult().setMessage("审核后成功调用BOTP！");
            getOperationResult().setShowMessage(true);
        } else {
            getOperationResult().setMessage("审核后调用BOTP失败！");
            getOperationResult().setShowMessage(true);
        }
    }
}
