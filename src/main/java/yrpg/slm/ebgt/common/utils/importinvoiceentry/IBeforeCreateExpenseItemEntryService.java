/*
 * Extension point with three empty hooks run before an expense row is filled: one for a trip entry
 * with its parent index, one for a plain expense row, and one for the expense pool, which gets no
 * row index.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 费用明细生成前置服务（二开扩展点），默认不做处理
 */
public class IBeforeCreateExpenseItemEntryService {

    public void beforeCreateExpenseItemEntryForTrip(InvoiceContextProxy context, DataModelProxy model, DynamicObject tripEntry, ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
    }

    public void beforeCreateExpenseItemEntry(InvoiceContextProxy context, DataModelProxy model, ExpenseEntryBO expenseEntryBO, int rowIndex) {
    }

    public void beforeCreateExpenseItemEntryForExpensePool(InvoiceContextProxy context, DataModelProxy model, ExpenseEntryBO expenseEntryBO) {
    }
}
