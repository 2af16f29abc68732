/*
 * Carries two lists, invoice records and attachment data, through plain getters and setters that
 * store and return the given list references without checks.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.List;

public class SimpleXhInvoiceVO {

    private List<InvoiceVO> invoiceData;


    private List<AttachData> attachData;

    public void setInvoiceData(List<InvoiceVO> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public List<InvoiceVO> getInvoiceData() {
        return invoiceData;
    }

    public void setAttachData(List<AttachData> attachData) {
        this.attachData = attachData;
    }

    public List<AttachData> getAttachData() {
        return attachData;
    }
}
