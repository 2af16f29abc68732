// Stand-in for the Kingdee Cosmic platform: the view of a mobile bill.
package kd.bos.mvc.bill;

import kd.bos.bill.BillOperationStatus;
import kd.bos.mvc.form.MobileFormView;

public class MobileBillView extends MobileFormView {
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public MobileBillView(String entityId) {
        super(entityId);
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        record("setBillStatus " + billStatus);
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }
}
