/*
 * Describes, per bill kind, where invoice-related expense rows live: the entry name, expense item
 * key, VAT flag field and Item value. getExpenseEntryEntities returns Object because its shape
 * differs by kind, so callers must check the type before use.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public enum BillOfInvoice {

    TripReimburseBill("yrpg_ebgt_authenticity", "yrpg_ebgt_expprj", "isvactax", Item.TripItem) {
        @Override
        public Map<Integer, DynamicObjectCollection> getExpenseEntryEntities(DynamicObject dataEntity) {
            DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");

            // With no trip rows the shared immutable empty map is returned, so callers cannot add
            // to it. Otherwise each trip index maps to that row's entryentity, so three trip rows
            // give keys 0, 1 and 2.
            if (tripEntry == null || tripEntry.isEmpty()) {
                return Collections.EMPTY_MAP;
            }
            Map<Integer, DynamicObjectCollection> result = new HashMap<>(tripEntry.size());
            for (int tripIndex = 0; tripIndex < tripEntry.size(); tripIndex++) {
                result.put(tripIndex, tripEntry.get(tripIndex).getDynamicObjectCollection("entryentity"));
            }
            return result;
        }
    },
    DailyReimburseBill("yrpg_ebgt_authenticity", "yrpg_ebgt_expprj", "is_special_invoice",
            Item.ExpenseItem) {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity) {
            return dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");
        }
    },
    /**
     * CheckingPayBill has no Item, so getItem returns null for it.
     */
    CheckingPayBill("yrpg_ebgt_authenticity", "", "", null) {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity) {
            return dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");
        }
    },
    ;

    private final String expenseEntryEntityName;
    private final String expenseItemKey;

    private final String isVacTaxName;
    private final Item item;

    BillOfInvoice(String expenseEntryEntityName, String expenseItemKey, String isVacTaxName,
            Item item) {
        this.expenseEntryEntityName = expenseEntryEntityName;
        this.expenseItemKey = expenseItemKey;
        this.isVacTaxName = isVacTaxName;
        this.item = item;
    }

    /**
     * Returns a Map of trip index to rows for TripReimburseBill and a DynamicObjectCollection for
     * the other two kinds.
     */
    public abstract Object getExpenseEntryEntities(DynamicObject dataEntity);

    public String getExpenseEntryEntityName() {
        return expenseEntryEntityName;
    }

    public String getExpenseItemKey() {
        return expenseItemKey;
    }
    public String getIsVacTaxName() {
        return isVacTaxName;
    }
    public Item getItem() {
        return item;
    }
}
