// Stand-in for the Kingdee Cosmic platform: opening a basedata or bill record.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {
    private Object pkId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        setCustomParam("pkId", pkId);
    }

    public Object getPkId() {
        return pkId;
    }

    private kd.bos.bill.BillOperationStatus billStatus;

    public void setBillStatus(kd.bos.bill.BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    public kd.bos.bill.BillOperationStatus getBillStatus() {
        return billStatus;
    }
}
