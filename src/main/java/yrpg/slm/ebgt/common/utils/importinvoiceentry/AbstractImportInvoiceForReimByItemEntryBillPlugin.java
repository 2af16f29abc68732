/*
 * Base form plugin that imports invoices into the expense detail row the user selected.
 * processInvoiceVO registers one chain of processing services, and the merge step is followed by
 * an incremental service built over the form's data model. The selected row is identified by its
 * entry id, which is cached in the page cache on first use, so later calls reuse that id even if
 * the current row index has changed.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import yrpg.slm.ebgt.plugin.mob.selectinvoice.AbstractImportInvoiceForReimBillPlugin;
import yrpg.slm.ebgt.plugin.mob.selectinvoice.OffsetAmountInvoiceServiceImpl;

/**
 * 按选中的费用明细导入发票：发票导入到选中的那一行费用明细
 */
public abstract class AbstractImportInvoiceForReimByItemEntryBillPlugin extends AbstractImportInvoiceForReimBillPlugin {

    /**
     * Page-cache key that stores the selected row's entry id as a decimal string.
     */
    protected static final String SELECTED_EXPENSE_ENTRY_ID = "selectedexpenseentryid";

    /**
     * 导入处理链：合并发票后，与选中的费用明细增量合并，再生成发票分录和费用明细
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        MergeInvoiceService mergeInvoiceService = getMergeInvoiceService(invoiceContext);
        // The merge service is configured before it is queued. Services are listed in chain order:
        // duplicate removal and pre-handling come before the copy into invoice-entry BOs, and
        // merging comes before the incremental step and before invoice and expense rows are
        // created.
        mergeInvoiceService.setUseExpenseDate(isUseExpenseDate());
        addProcessServices(getRemoveDuplicateInvoiceServiceImpl(invoiceContext),
                getPreHandleInvoiceServiceImpl(invoiceContext),
                getBeforeImportInvoiceServiceImpl(invoiceContext),
                new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, getView().getEntityId()),
                getMappingItemImpl(invoiceContext),
                new OffsetAmountInvoiceServiceImpl(invoiceContext),
                mergeInvoiceService,
                getIncrementalService(invoiceContext, getCurrentIndex()),
                getBeforeCreateItemServiceImpl(invoiceContext),
                getCreateInvoiceService(invoiceContext),
                getCreateExpenseOrTripItemService(invoiceContext),
                getAfterCreateExpenseOrTripItemService(invoiceContext));
    }

    /**
     * 增量合并：新导入发票生成的费用明细与选中的费用明细合并
     */
    public IncrementalServiceI getIncrementalService(InvoiceContext invoiceContext, int currIndex) {
        return new IncrementalMergeExpenseOrTripItemInvoiceServiceImp(invoiceContext, getModel());
    }

    /**
     * 当前选中的费用明细行号
     */
    protected int getCurrentIndex() {
        return getModel().getEntryCurrentRowIndex(getItemEntryEntityKey());
    }

    /**
     * 选中的费用明细行id：已缓存的取缓存，否则取当前选中行并缓存
     */
    protected Long getOrSetSelectedExpenseEntryId() {
        String cached = getPageCache().get(SELECTED_EXPENSE_ENTRY_ID);
        if (cached != null) {
            // Once an id is cached it takes precedence over the current selection, so moving the
            // row focus later does not change the target row.
            return Long.parseLong(cached);
        }
        int row = getCurrentIndex();
        DynamicObjectCollection rows = getModel().getEntryEntity(getItemEntryEntityKey());
        // An index outside the rows, such as -1 when nothing is selected, gives id 0. That 0 is
        // cached as well, so later calls do not fall back to the current row.
        long id = row >= 0 && row < rows.size() ? rows.get(row).getLong("id") : 0L;
        getPageCache().put(SELECTED_EXPENSE_ENTRY_ID, String.valueOf(id));
        return id;
    }

    /**
     * 选中的费用明细行
     */
    protected DynamicObject getSelectedItem() {
        long id = getOrSetSelectedExpenseEntryId();
        // Rows are matched by id, not by index. When no row carries the cached id, for example 0,
        // the method returns null.
        for (DynamicObject row : getModel().getEntryEntity(getItemEntryEntityKey())) {
            if (row.getLong("id") == id) {
                return row;
            }
        }
        return null;
    }
}
