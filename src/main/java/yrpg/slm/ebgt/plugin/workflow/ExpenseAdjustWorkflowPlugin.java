/*
 * Workflow plugin that writes the names of the current approvers into yrpg_nextauditor of the
 * yrpg_ebgt_expenseajust record named by the execution's business key, then saves it. With no
 * current approver, the record is loaded but neither changed nor saved.
 */
package yrpg.slm.ebgt.plugin.workflow;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class ExpenseAdjustWorkflowPlugin implements IWorkflowPlugin {


    @Override
    public void notify(AgentExecution execution) {
        String businessKey = execution.getBusinessKey();
        String entityNumber = "yrpg_ebgt_expenseajust";

        DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber);


        List<Long> currentApproverIds = execution.getCurrentApprover();
        //存在当前处理人时才更新下一审核人
        if (currentApproverIds != null && !currentApproverIds.isEmpty()) {
            // Names are joined in the order this lookup returns them. Example: approvers named A
            // and B give "A,B", and a single approver gives the name alone.
            List<Map<String, Object>> userInfoList = UserServiceHelper.get(currentApproverIds);
            StringBuilder userNames = new StringBuilder();
            // 多个处理人时用逗号拼接姓名
            for (Map<String, Object> userInfo : userInfoList) {
                if (userNames.length() > 0) {
                    userNames.append(",");
                }
                userNames.append(userInfo.get("name"));
            }
            dataEntity.set("yrpg_nextauditor", userNames.toString());

            // Saves through the standard save operation on the same entity number used to load the
            // record.
            OperationServiceHelper.executeOperate("save", entityNumber, new DynamicObject[]{dataEntity}, OperateOption.create());
        }

    }
}
