/*
 * Extension point for after invoice rows are created. Both hooks receive the BO and row index and
 * do nothing by default, so a subclass overrides only what it needs.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 发票信息生成后置服务（二开扩展点），默认不做处理
 */
public class IAfterCreateInvoiceInfoService {

    public void afterCreateInvoiceEntry(InvoiceContextProxy context, AfterDataModelProxy model, InvoiceEntryBO invoiceEntryBO, int rowIndex) {
    }

    public void afterCreateInvoiceItemEntry(InvoiceContextProxy context, AfterDataModelProxy model, InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
    }
}
