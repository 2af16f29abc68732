/*
 * Declares two hook methods, one for an invoice row and one for an invoice line row, each given
 * the context proxy, data model proxy, row object and row index; both bodies are empty, so calling
 * them changes nothing.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 发票导入扩展服务（二开扩展点），默认不做处理
 */
public class IBeforeCreateInvoiceInfoService {

    public void beforeCreateInvoiceEntry(InvoiceContextProxy context, DataModelProxy model, InvoiceEntryBO invoiceEntryBO, int rowIndex) {
    }

    public void beforeCreateInvoiceItemEntry(InvoiceContextProxy context, DataModelProxy model, InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
    }
}
