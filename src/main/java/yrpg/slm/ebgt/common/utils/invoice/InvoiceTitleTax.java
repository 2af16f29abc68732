/*
 * Mutable holder that pairs a firm name with its tax registration number, set through the
 * constructor and changeable through setters. toString renders both in quotes, e.g.
 * InvoiceTitleTax{firmName='A', taxRegNum='B'}, and shows a null field as the text null inside the
 * quotes.
 */
package yrpg.slm.ebgt.common.utils.invoice;

public class InvoiceTitleTax {
    private String firmName;
    private String taxRegNum;

    public InvoiceTitleTax(String firmName, String taxRegNum) {
        this.firmName = firmName;
        this.taxRegNum = taxRegNum;
    }

    public String getFirmName() {
        return firmName;
    }

    public void setFirmName(String firmName) {
        this.firmName = firmName;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    @Override
    public String toString() {
        return "InvoiceTitleTax{" +
                "firmName='" + firmName + '\'' +
                ", taxRegNum='" + taxRegNum + '\'' +
                '}';
    }
}
