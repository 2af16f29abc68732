/*
 * Holds one invoice detail line as mutable state, together with links to the invoice it belongs
 * to, the expense item mapped to it and the expense detail produced from it. All fields are plain
 * getter/setter pairs with no validation, so any combination of nulls is possible; customFields is
 * the only field initialised, and it has no setter.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import yrpg.slm.ebgt.common.utils.invoice.ItemEnum;

/**
 * 发票明细分录BO：一行发票明细，及其所属发票、映射的费用项目和生成的费用明细
 */
public class InvoiceItemEntryBO {

    private Long entryId;
    private String gootsName;
    private String goodsCode;
    /**
     * Held next to the textual goodsCode; nothing here keeps the two consistent.
     */
    private Long goodsCodeId;
    private String specModel;
    private String unit;
    /**
     * Quantity and money values are BigDecimal and stay null until set, so callers must check for
     * null before doing arithmetic on them.
     */
    private BigDecimal num;
    private BigDecimal unitPrice;
    private BigDecimal taxRate;
    private BigDecimal excludedTaxAmount;
    private BigDecimal taxAmount;
    private BigDecimal totalAmount;
    private String vehPlate;
    private String zeroTaxRateFlag;
    /**
     * Unlike customFields this map is not created here, so getThirdPartFieldMap returns null until
     * the setter is called.
     */
    private Map<String, Object> thirdPartFieldMap;
    private Long expenseItemId;
    private ItemEnum itemEnum;
    /**
     * Both offset flags are primitives and default to false; the getter for this one is
     * getIsOffset, not the usual is-prefixed form for a boolean.
     */
    private boolean isOffset;
    private boolean invoiceCloudOffset;
    private BigDecimal offsetAmount;
    /**
     * Both links are stored as the object references passed in, so a change made through the
     * invoice or expense object is seen from this line as well.
     */
    private InvoiceEntryBO invoiceEntryBO;
    private ExpenseEntryBO expenseEntryBO;
    /**
     * Created once per instance and never replaced, so every caller of getCustomFields sees and
     * edits the same map.
     */
    private Map<String, Object> customFields = new HashMap<>();

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getGootsName() {
        return gootsName;
    }

    public void setGootsName(String gootsName) {
        this.gootsName = gootsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public Long getGoodsCodeId() {
        return goodsCodeId;
    }

    public void setGoodsCodeId(Long goodsCodeId) {
        this.goodsCodeId = goodsCodeId;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public BigDecimal getNum() {
        return num;
    }

    public void setNum(BigDecimal num) {
        this.num = num;
    }

    public BigDecimal getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(BigDecimal unitPrice) {
        this.unitPrice = unitPrice;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getExcludedTaxAmount() {
        return excludedTaxAmount;
    }

    public void setExcludedTaxAmount(BigDecimal excludedTaxAmount) {
        this.excludedTaxAmount = excludedTaxAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    public String getZeroTaxRateFlag() {
        return zeroTaxRateFlag;
    }

    public void setZeroTaxRateFlag(String zeroTaxRateFlag) {
        this.zeroTaxRateFlag = zeroTaxRateFlag;
    }

    public Map<String, Object> getThirdPartFieldMap() {
        return thirdPartFieldMap;
    }

    public void setThirdPartFieldMap(Map<String, Object> thirdPartFieldMap) {
        this.thirdPartFieldMap = thirdPartFieldMap;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public ItemEnum getItemEnum() {
        return itemEnum;
    }

    public void setItemEnum(ItemEnum itemEnum) {
        this.itemEnum = itemEnum;
    }

    public boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(boolean isOffset) {
        this.isOffset = isOffset;
    }

    public boolean getInvoiceCloudOffset() {
        return invoiceCloudOffset;
    }

    public void setInvoiceCloudOffset(boolean invoiceCloudOffset) {
        this.invoiceCloudOffset = invoiceCloudOffset;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    public InvoiceEntryBO getInvoiceEntryBO() {
        return invoiceEntryBO;
    }

    public void setInvoiceEntryBO(InvoiceEntryBO invoiceEntryBO) {
        this.invoiceEntryBO = invoiceEntryBO;
    }

    public ExpenseEntryBO getExpenseEntryBO() {
        return expenseEntryBO;
    }

    public void setExpenseEntryBO(ExpenseEntryBO expenseEntryBO) {
        this.expenseEntryBO = expenseEntryBO;
    }

    /**
     * Returns the live map rather than a copy; callers add custom values by putting into it.
     */
    public Map<String, Object> getCustomFields() {
        return customFields;
    }

}
