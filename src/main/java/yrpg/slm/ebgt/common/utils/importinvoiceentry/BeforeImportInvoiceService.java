/*
 * Abstract base for pre-import invoice services, adding a form view field beside the shared
 * invoice context.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import kd.bos.form.IFormView;

public abstract class BeforeImportInvoiceService  extends AbstractInvoiceService {
    /**
     * The View.
     */
    protected IFormView view;


    public BeforeImportInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }


}
