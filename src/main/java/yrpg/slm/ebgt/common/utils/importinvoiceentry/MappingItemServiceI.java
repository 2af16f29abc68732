/*
 * Abstract AbstractInvoiceService subtype whose constructor only forwards the InvoiceContext.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

public abstract class MappingItemServiceI extends AbstractInvoiceService {

    public MappingItemServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
}
