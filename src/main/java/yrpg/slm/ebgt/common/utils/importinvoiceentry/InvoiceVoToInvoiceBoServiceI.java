/*
 * Abstract subtype of AbstractInvoiceService that adds no members. It only forwards its
 * InvoiceContext to the superclass constructor.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 发票VO转发票BO服务
 */
public abstract class InvoiceVoToInvoiceBoServiceI extends AbstractInvoiceService {


    public InvoiceVoToInvoiceBoServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }


}
