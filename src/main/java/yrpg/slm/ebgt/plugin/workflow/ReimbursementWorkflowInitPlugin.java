/*
 * Workflow plugin that loads the yrpg_ebgt_reimbursement record named by the execution's business
 * key. It sets yrpg_nextauditor to the fixed text 无 (none) and saves the record through the save
 * operation.
 */
package yrpg.slm.ebgt.plugin.workflow;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class ReimbursementWorkflowInitPlugin implements IWorkflowPlugin {


    @Override
    public void notify(AgentExecution execution) {
        String businessKey = execution.getBusinessKey();
        String entityNumber = "yrpg_ebgt_reimbursement";
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
        dataEntity.set("yrpg_nextauditor", "无");
        OperationServiceHelper.executeOperate("save", "yrpg_ebgt_reimbursement", new DynamicObject[]{dataEntity}, OperateOption.create());

    }

    /**
     * Adds yrpg_nextauditor to the event's field keys so that field is included when properties
     * are prepared.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("yrpg_nextauditor");
    }
}
