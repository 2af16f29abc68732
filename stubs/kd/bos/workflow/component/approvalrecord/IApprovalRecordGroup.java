// Stand-in for the Kingdee Cosmic platform: one approval step of a bill: its decision and the approvers' records.
package kd.bos.workflow.component.approvalrecord;

import java.util.List;

public interface IApprovalRecordGroup {
    String getGroupDecisionType();

    List<IApprovalRecordItem> getChildren();
}
