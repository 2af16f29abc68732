// Stand-in for the Kingdee Cosmic platform: the type of a bill.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {
    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return "billno";
    }

    public String getBillStatus() {
        return "billstatus";
    }
}
