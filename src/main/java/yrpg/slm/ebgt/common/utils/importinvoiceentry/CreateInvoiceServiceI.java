/*
 * Abstract pipeline step for building invoice rows. Subclasses fill one invoice header row and one
 * invoice item row at a given index, and may override initRelation, whose default does nothing.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 生成发票分录的服务
 */
public abstract class CreateInvoiceServiceI extends AbstractInvoiceService {

    public CreateInvoiceServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    /**
     * 初始化发票关系对象（默认无需处理）
     */
    protected void initRelation() {
    }

    /**
     * 生成一行发票分录
     */
    protected abstract void createInvoiceHeadEntry(InvoiceEntryBO invoiceEntryBO, int rowIndex);

    /**
     * 生成一行发票明细分录
     */
    protected abstract void createInvoiceItemEntry(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex);
}
