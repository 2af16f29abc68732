// Stand-in for the Kingdee Cosmic platform: the push report of one source bill.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final String billNo;
    private final String failMessage;

    public SourceBillReport(String billNo, String failMessage) {
        this.billNo = billNo;
        this.failMessage = failMessage;
    }

    public String getBillNo() {
        return billNo;
    }

    public boolean isSuccess() {
        return failMessage == null;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
