/*
 * Holder for the data part of the invoice cloud PC response, with the returned invoices stored as
 * given.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.List;

/**
 * 发票云PC端返回数据的data部分
 */
public class DataVO {

    private List<InvoiceDataVO> invoiceData;

    public List<InvoiceDataVO> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<InvoiceDataVO> invoiceData) {
        this.invoiceData = invoiceData;
    }
}
