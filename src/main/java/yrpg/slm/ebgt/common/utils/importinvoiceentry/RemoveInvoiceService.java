/*
 * Abstract base for steps that remove invoices from the shared context before import.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 去除发票的服务
 */
public abstract class RemoveInvoiceService extends AbstractInvoiceService {

    public RemoveInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
}
