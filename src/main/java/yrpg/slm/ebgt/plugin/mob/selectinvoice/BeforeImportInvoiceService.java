/*
 * Base for per-bill-type steps that run before invoices are imported; each subclass receives the
 * shared InvoiceContext and supplies process.
 */
package yrpg.slm.ebgt.plugin.mob.selectinvoice;

import kd.bos.form.IFormView;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.AbstractInvoiceService;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceContext;

/**
 * 导入发票前需要处理数据的抽象接口，每个类型的单据做自己的处理
 */

public abstract class BeforeImportInvoiceService extends AbstractInvoiceService {

    protected IFormView view;

    public BeforeImportInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
}
