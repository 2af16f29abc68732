/*
 * Workflow plugin that loads the record named by the execution's business key and entity number.
 * It sets yrpg_nextauditor to the text 无 (none) and saves the record.
 */
package yrpg.slm.ebgt.plugin.workflow;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class NextAuditorIWorkflowPlugin implements IWorkflowPlugin {


    @Override
    public void notify(AgentExecution execution) {
        String businessKey = execution.getBusinessKey();
        // The entity number comes from the execution, so this one plugin can serve any bill type
        // whose entity has a yrpg_nextauditor field.
        String entityNumber = execution.getEntityNumber();
        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);
        dataEntity.set("yrpg_nextauditor", "无");
        OperationServiceHelper.executeOperate("save", entityNumber, new DynamicObject[]{dataEntity}, OperateOption.create());

    }

}
