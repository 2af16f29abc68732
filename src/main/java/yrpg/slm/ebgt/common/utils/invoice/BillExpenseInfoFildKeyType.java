/*
 * Describes, per bill type, which entity and field keys hold expense data and how to pull the
 * expense entry rows from a bill DynamicObject or a form IDataModel. The keys cover item, expense
 * entry, bearing company, cost company, approved amount, paid amount and the amount excluding tax.
 * Each constant passes its keys through the constructor and overrides the two abstract lookup
 * methods, and callers read the keys through the getters.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * @desc:  单据费用字段KEY作父类
 **/
public enum BillExpenseInfoFildKeyType {
    /**
     * CheckingPayBill reads expense rows from "entryentity", companies from "appliercompany" and
     * "yrpg_costcompany", and amounts from "actentryamount" and "notaxoriamount"; its item,
     * special and approved-amount keys are empty and its item is null.
     */
    CheckingPayBill("", "entryentity", "appliercompany","yrpg_costcompany", "", "", null, "actentryamount", "notaxoriamount")
    {
        /**
         * 获取费用信息分录实体，子类负责转为对应的费用分录实体
         * @param dataEntity 单据体数据
         * @param rowIndex 行索引
         * @return
         */
        @Override
        public DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int rowIndex){
            // Returns a new empty collection whatever entity or row is given, so callers iterating
            // the result do nothing for this bill type.
            return new DynamicObjectCollection();
        }

        @Override
        public DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int rowIndex) {
            return new DynamicObjectCollection();
        }
    },
/**
 * The lone semicolon closes the constant list; new bill types go before it as constants, and each
 * must override both abstract methods.
 */
;

    /**
     * 费用项目分录KEY
     */
    private String itemKey;

    /**
     * 费用分录实体key
     */
    private String expenseEntityKey;

    /**
     * 费用承担公司分录key
     */
    private String companyKey;

    /**
     * 成本承担公司分录key
     */
    private String costCompanyKey;

    /**
     * 业务系统单据 特有的字段 特殊的KEY（比如特殊的用户字段）
     */
    private String specialKey;

    /**
     * 费用项目分录
     */
    private Item item;

    /**
     * 报销金额字段
     */
    private String approveAmountKey;

    /**
     * 申请付款单 实付金额
     */
    private String amountKey;

    /**
     * 不含税金额
     */
    private String noTaxAmountKey;

    /**
     * The parameter order differs from the field order: approveAmountKey comes before item, so new
     * constants must follow this signature, not the field listing.
     */
    BillExpenseInfoFildKeyType(String itemKey, String expenseEntityKey, String companyKey,String costCompanyKey, String specialKey,
                               String approveAmountKey, Item item, String amountKey, String noTaxAmountKey) {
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
     * 获取费用信息分录实体，子类负责转为对应的费用分录实体
     * @param dataEntity 单据体数据
     * @param rowIndex 行索引
     * @return
     */
    public abstract DynamicObjectCollection getExpenseEntryEntities(DynamicObject dataEntity, int rowIndex);

    /**
     * 获取费用信息分录实体，子类负责转为对应的费用分录实体
     * @param dataModel
     * @param rowIndex 行索引
     * @return
     */
    public abstract DynamicObjectCollection getExpenseEntryEntities(IDataModel dataModel, int rowIndex);

    public String getItemKey() {
        return itemKey;
    }

    public String getExpenseEntityKey() {
        return expenseEntityKey;
    }

    public String getSpecialKey() {
        return specialKey;
    }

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
