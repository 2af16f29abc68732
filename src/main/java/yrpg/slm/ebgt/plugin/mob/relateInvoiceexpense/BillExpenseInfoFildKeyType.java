/*
 * Maps each reimbursement bill kind to the field keys its expense rows use, along with an Item
 * value. The keys cover the expense item, expense entry, company, cost company, special-invoice
 * flag, approved amount, amount and tax-free amount. Each constant also knows how to reach its
 * expense rows from either a data entity or a data model. Trip bills nest their expense rows under
 * the tripentry row chosen by parentIndex, while the other kinds read a top-level entry and ignore
 * parentIndex.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

public enum BillExpenseInfoFildKeyType {
    //费用项目Key、费用分录Key、公司Key、费用承担公司Key、专票标识Key、核定金额Key、业务项目、金额Key、无税金额Key
    PublicReimburse("expenseitem","expenseentryentity","company","costcompany", "is_special_invoice", "expeapproveamount", Item.ExpenseItem,"expenseamount", "orientryamount") {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            return dataEntity.getDynamicObjectCollection("expenseentryentity");
        }
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return dataModel.getEntryEntity("expenseentryentity");
        }
    },
    TripReimburse("expenseitem", "entryentity", "company","costcompany","isvactax", "orientryappamount", Item.TripItem,"orientryamount", "notaxamount") {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            DynamicObjectCollection tripEntry = dataEntity.getDynamicObjectCollection("tripentry");
            // parentIndex selects the trip row. A missing tripentry or an index at or past its
            // size yields a new empty collection, so two trip rows with parentIndex 2 give an
            // empty result.
            return tripEntry != null && tripEntry.size() > parentIndex ?
                    tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity") :
                    new DynamicObjectCollection();
        }
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            DynamicObjectCollection tripEntry =  dataModel.getEntryEntity("tripentry");
            return tripEntry != null && tripEntry.size() > parentIndex ?
                    tripEntry.get(parentIndex).getDynamicObjectCollection("entryentity") :
                    new DynamicObjectCollection();
        }
    },
    /**
     * DailyReimburse uses yrpg_costcompany for both the company and the cost company key.
     */
    DailyReimburse("yrpg_ebgt_expprj","yrpg_ebgt_authenticity","yrpg_costcompany","yrpg_costcompany","is_special_invoice", "expeapproveamount", Item.ExpenseItem,"yrpg_ebgt_realexattot", "orientryamount") {
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex) {
            return dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");
        }
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {
            return dataModel.getEntryEntity("yrpg_ebgt_authenticity");
        }
    }
    ;
    /**
     * Parameter order differs from field order: approveAmountKey comes before item here, so
     * argument positions must follow this signature.
     */
    private BillExpenseInfoFildKeyType(String itemKey, String expenseEntityKey,String companyKey,String costCompanyKey,String specialKey,String approveAmountKey,Item item,String amountKey,String noTaxAmountKey){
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
    public abstract DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int parentIndex);

    /**
     * The default data-model lookup returns an empty collection; all three constants override it.
     */
    public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int parentIndex) {

        return new DynamicObjectCollection();
    }

    private String itemKey;
    private String expenseEntityKey;
    private String companyKey;

    private String costCompanyKey;
    private String specialKey;
    private Item item;
    private String approveAmountKey;
    private String amountKey;
    private String noTaxAmountKey;

    public Item getItem() {
        return item;
    }
    public String getSpecialKey() {
        return specialKey;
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

    public String getItemKey() {
        return itemKey;
    }
}
