package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import yrpg.slm.ebgt.plugin.mob.selectinvoice.AbstractImportInvoiceForReimBillPlugin;

/**
 * 费用池PC端：多张发票导入到一条费用明细
 */
public abstract class ImportInvoiceForPoolPCInOneExpenseItem extends AbstractImportInvoiceForReimBillPlugin
        implements InvoicePcClientInterface {
}
