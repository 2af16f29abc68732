/*
 * Holds three independent lists: invoices, invoice attachment records and attachment data. None
 * has an initial value, so each getter returns null until set, and nothing here ties entries in
 * one list to entries in another.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.List;

/**
 * 快速报销时传入的已选发票信息
 */
public class SelectedInvoiceInfoBO {

    private List<InvoiceVO> invoiceVOs;

    public List<InvoiceVO> getInvoiceVOs() {
        return invoiceVOs;
    }

    public void setInvoiceVOs(List<InvoiceVO> invoiceVOs) {
        this.invoiceVOs = invoiceVOs;
    }

    private List<InvoiceAttachmentVo> attachmentVOs;

    private List<AttachData> attachData;

    public List<InvoiceAttachmentVo> getAttachmentVOs() {
        return attachmentVOs;
    }

    public void setAttachmentVOs(List<InvoiceAttachmentVo> attachmentVOs) {
        this.attachmentVOs = attachmentVOs;
    }

    public List<AttachData> getAttachData() {
        return attachData;
    }

    public void setAttachData(List<AttachData> attachData) {
        this.attachData = attachData;
    }
}
