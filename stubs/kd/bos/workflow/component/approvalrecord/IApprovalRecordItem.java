// Stand-in for the Kingdee Cosmic platform: one approver's record in an approval step.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordItem {
    String getMessage();
}
