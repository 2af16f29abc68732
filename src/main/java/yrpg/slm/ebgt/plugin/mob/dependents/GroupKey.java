/*
 * Keeps four grouping values as mutable fields with no logic; item id is a boxed Long and tax rate
 * a BigDecimal, so either can be null until set.
 */
package yrpg.slm.ebgt.plugin.mob.dependents;

import java.math.BigDecimal;

/**
 * 发票明细归并为费用明细的合并依据：税收编码、发票类型、费用项目、税率
 */
public class GroupKey {
    private String goodCode;
    private String invoiceType;
    private Long itemId;
    /**
     * BigDecimal keeps scale, so 0.06 and 0.060 differ under equals but are equal under compareTo.
     */
    private BigDecimal taxRate;

    public void setGoodCode(String goodCode) {
        this.goodCode = goodCode;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Long getItemId() {
        return itemId;
    }

    public void setItemId(Long itemId) {
        this.itemId = itemId;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }
}
