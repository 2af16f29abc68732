// Stand-in for the Kingdee Cosmic platform: the workflow's approval records of a bill. They are held in the store as
// wf_approvalrecord records (entitynumber, businesskey, decisiontype, entry items with each approver's message).
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

import host.Store;

public class WorkflowServiceHelper {
    public static List<IApprovalRecordGroup> getApprovalRecords(String entityNumber, String businessKey, boolean onlyCurrent) {
        List<IApprovalRecordGroup> groups = new ArrayList<>();
        QFilter filter = new QFilter("entitynumber", "=", entityNumber).and(new QFilter("businesskey", "=", businessKey));
        for (DynamicObject record : Store.load("wf_approvalrecord", new QFilter[]{filter}, null)) {
            List<IApprovalRecordItem> items = new ArrayList<>();
            for (DynamicObject item : record.getDynamicObjectCollection("items")) {
                items.add(() -> item.getString("message"));
            }
            groups.add(new IApprovalRecordGroup() {
                public String getGroupDecisionType() {
                    return record.getString("decisiontype");
                }

                public List<IApprovalRecordItem> getChildren() {
                    return items;
                }
            });
        }
        return groups;
    }
}
