/*
 * Describes, for each reimbursement bill type, which field keys hold the expense item, the expense
 * entry, the company and cost company, the special-invoice flag, and the approved, gross and
 * tax-free amounts. Shared code can then read different bills through one set of getters. Each
 * constant also supplies how to reach its expense entry rows, both from a loaded DynamicObject and
 * from an IDataModel. Trip bills nest those rows under a trip entry chosen by parentIndex, while
 * the other types either read a top-level entry or yield an empty collection. An Item, which gives
 * the offset-flag key, is attached only to the trip, daily and public bill types.
 */
package yrpg.slm.ebgt.plugin.form.daily.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public enum BillExpenseInfoFildKeyType {
    TripReimburse("expenseitem", "entryentity",
            "company", "costcompany",
            "isvactax", "orientryappamount",
            Item.TripItem, "orientryamount", "notaxamount") {
        // Looks up the trip entry row at parentIndex and returns its nested entryentity rows. With
        // no trip entry, or with an index past the end (for example parentIndex 2 on two trip
        // rows), a new empty collection is returned instead.
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, final int parentIndex) {
            //行程报销单有一个行程的分录，一级分录是行程分录，二级分录才是费用分录，这里避免异常直接判空
            DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
            return tripEntry != null && tripEntry.size() > parentIndex
                    ? tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity")
                    : new DynamicObjectCollection();
        }

        // Same lookup as the DynamicObject overload, but the trip rows come from the data model.
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, final int parentIndex) {
            //行程报销单有一个行程的分录，一级分录是行程分录，二级分录才是费用分录，这里避免异常直接判空
            DynamicObjectCollection tripEntry = dataModel.getEntryEntity("tripentry");
            return tripEntry != null && tripEntry.size() > parentIndex
                    ? tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity")
                    : new DynamicObjectCollection();
        }
    },
    DailyReimburse("expenseitem", "expenseentryentity",
            "company", "costcompany",
            "is_special_invoice", "expeapproveamount",
            Item.ExpenseItem, "expenseamount", "orientryamount") {
        // Expense rows sit directly on the bill, so parentIndex is ignored.
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity,
                                                               final int parentIndex) {
            return dataEntity.getDynamicObjectCollection("expenseentryentity");
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel,
                                                               final int parentIndex) {
            return dataModel.getEntryEntity("expenseentryentity");
        }
    },
    PublicReimburse("expenseitem", "expenseentryentity",
            "company", "costcompany",
            "is_special_invoice", "expeapproveamount",
            Item.ExpenseItem, "expenseamount", "orientryamount") {
        // Behaves like the daily bill: one top-level expense entry, and parentIndex is unused.
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity,
                                                               final int parentIndex) {
            return dataEntity.getDynamicObjectCollection("expenseentryentity");
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel,
                                                               final int parentIndex) {
            return dataModel.getEntryEntity("expenseentryentity");
        }
    },
    /**
     * Uses empty strings for the item, special and approved-amount keys and a null Item, so
     * callers of those getters must cope with blank keys and null.
     */
    CheckingPayBill("", "entryentity",
            "appliercompany", "appliercompany",
            "", "", null, "actentryamount", "notaxoriamount") {
        // Always returns a new empty collection, whatever the inputs.
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, final int parentIndex) {
            return new DynamicObjectCollection();
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, final int parentIndex) {
            return new DynamicObjectCollection();
        }
    },
    /**
     * Carries a null Item, so getItem returns null here, and both entry lookups return a new empty
     * collection.
     */
    WithholdingBill("expenseitem", "expenseentryentity",
            "company", "costcompany",
            "isvactax", "expeapproveamount",
            null, "expenseamount", "orientryamount") {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, final int parentIndex) {
            return new DynamicObjectCollection();
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, final int parentIndex) {
            return new DynamicObjectCollection();
        }
    },
    /**
     * Has no special-invoice key and a null Item; like the withholding bill, its entry lookups
     * give a new empty collection.
     */
    CostEstimateBill("expenseitem", "expenseentryentity", "company", "costcompany",
            "", "expeapproveamount", null, "expenseamount", "orientryamount") {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, final int parentIndex) {
            return new DynamicObjectCollection();
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, final int parentIndex) {
            return new DynamicObjectCollection();
        }
    };


    private String itemKey;
    private String expenseEntityKey;
    private String companyKey;
    private String costCompanyKey;
    private String specialKey;
    private Item item;
    private String approveAmountKey;
    private String amountKey;
    private String noTaxAmountKey;

    /**
     * Argument order differs from field order: approveAmountKey comes before item, and the last
     * two strings are the amount key and the tax-free amount key.
     */
    BillExpenseInfoFildKeyType(String itemKey,
                               String expenseEntityKey,
                               String companyKey,
                               String costCompanyKey,
                               String specialKey,
                               String approveAmountKey,
                               Item item,
                               String amountKey, String noTaxAmountKey) {
        this.itemKey = itemKey;
        this.expenseEntityKey = expenseEntityKey;
        this.companyKey = companyKey;
        this.costCompanyKey = costCompanyKey;
        this.specialKey = specialKey;
        this.item = item;
        this.approveAmountKey = approveAmountKey;
        this.amountKey = amountKey;
        this.noTaxAmountKey = noTaxAmountKey;
    }


    /**
     * Returns the expense rows of the bill held in dataEntity. parentIndex only matters where rows
     * are nested under another entry, as for the trip bill.
     */
    public abstract DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity,
                                                                    final int parentIndex);


    /**
     * Counterpart that reads the rows through an IDataModel instead of a DynamicObject, with the
     * same meaning for parentIndex.
     */
    public abstract DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel,
                                                                    final int parentIndex);

    public String getItemKey() {
        return itemKey;
    }

    public String getExpenseEntityKey() {
        return expenseEntityKey;
    }

    public String getSpecialKey() {
        return specialKey;
    }

    /**
     * Null for the checking-pay, withholding and cost-estimate bills.
     */
    public Item getItem() {
        return item;
    }

    public String getApproveAmountKey() {
        return approveAmountKey;
    }

    public String getAmountKey() {
        return amountKey;
    }

    public String getNoTaxAmountKey() {
        return noTaxAmountKey;
    }

    public String getCostCompanyKey() {
        return costCompanyKey;
    }

    public String getCompanyKey() {
        return companyKey;
    }
}
