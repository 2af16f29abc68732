/*
 * Codes for where an invoice came from; equalsFrom compares a stored code string with a constant.
 */
package yrpg.slm.ebgt.plugin.mob.selectinvoice;

/**
 * 发票来源
 *
 **/
public enum InvoiceFrom {
    /**
     * 来源
     */
    ManualAdd("0"),
    InvoiceCloud("1"),
    ORC("2"),
    TripBusiness("3"),
    PurReceipt("5"),
    ;

    InvoiceFrom(String value) {
        this.value = value;
    }
    private String value;

    public String getValue() {
        return value;
    }

    /**
     * A null argument returns false, since equals is called on the constant's own value.
     */
    public boolean equalsFrom(String invoiceFromStr) {
        return value.equals(invoiceFromStr);
    }

}
