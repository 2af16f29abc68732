// Stand-in for the Kingdee Cosmic platform: the status a bill is shown in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
