/*
 * Abstract base that only passes its InvoiceContext up to AbstractInvoiceService.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

public abstract class PreHandleInvoiceService extends AbstractInvoiceService {
    public PreHandleInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
}
