package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import yrpg.slm.ebgt.plugin.mob.selectinvoice.AbstractImportInvoiceForReimBillPlugin;

/**
 * 按选中的费用明细导入发票：发票导入到选中的那一行费用明细
 */
public abstract class AbstractImportInvoiceForReimByItemEntryBillPlugin extends AbstractImportInvoiceForReimBillPlugin {

    protected static final String SELECTED_EXPENSE_ENTRY_ID = "selectedexpenseentryid";

    /**
     * 选中的费用明细行id：已缓存的取缓存，否则取当前选中行并缓存
     */
    protected long getOrSetSelectedExpenseEntryId() {
        String cached = getPageCache().get(SELECTED_EXPENSE_ENTRY_ID);
        if (cached != null) {
            return Long.parseLong(cached);
        }
        int row = getModel().getEntryCurrentRowIndex(getItemEntryEntityKey());
        DynamicObjectCollection rows = getModel().getEntryEntity(getItemEntryEntityKey());
        long id = row >= 0 && row < rows.size() ? rows.get(row).getLong("id") : 0L;
        getPageCache().put(SELECTED_EXPENSE_ENTRY_ID, String.valueOf(id));
        return id;
    }

    /**
     * 选中的费用明细行
     */
    public DynamicObject getSelectedItem() {
        long id = getOrSetSelectedExpenseEntryId();
        for (DynamicObject row : getModel().getEntryEntity(getItemEntryEntityKey())) {
            if (row.getLong("id") == id) {
                return row;
            }
        }
        return null;
    }
}
