package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.AbstractImportInvoiceNonautoMobBillPlugin;

/**
 * 移动端补充发票：为选中的费用明细补录发票
 */
public abstract class AbstractImportInvoiceSupplementMobBillPlugin extends AbstractImportInvoiceNonautoMobBillPlugin {
}
