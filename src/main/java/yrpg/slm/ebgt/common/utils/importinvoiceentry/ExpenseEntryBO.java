/*
 * Mutable carrier for one expense detail row built while merging invoices. It holds the target
 * entry id, invoice type, date, expense item and currency, amount and tax figures, offset flags,
 * joined invoice codes and numbers, trip data such as cities, dates, passengers and seat grades,
 * and the invoice item BOs merged into it. It has no logic: services in the import chain fill it,
 * and CreateExpenseItemEntryServiceImpl copies it onto a form row.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 费用明细BO：合并发票明细后生成的一行费用明细
 */
public class ExpenseEntryBO {

    /**
     * Written onto the created row as its id, so this value becomes the key of the generated entry
     * row.
     */
    private Long entryId;
    private String invoiceType;
    private Date happenDate;
    private Long expenseItemId;
    /**
     * A primitive long, so an unset currency reads as 0, not null.
     */
    private long entryCurrencyId;
    /**
     * The amounts start at zero rather than null, so totals can be added onto them directly. A
     * setter can still store null, and rows whose total is null or zero are skipped when entries
     * are created.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;
    private BigDecimal notIncludeTaxAmount = BigDecimal.ZERO;
    private BigDecimal taxAmount = BigDecimal.ZERO;
    /**
     * Held as a fraction. The expense row shows it multiplied by 100, so 0.06 appears as 6.
     */
    private BigDecimal taxRate = BigDecimal.ZERO;
    /**
     * Copied to the row's deductible tax whether or not the organisation allows offset.
     */
    private BigDecimal offsetAmount = BigDecimal.ZERO;
    private BigDecimal itemInOutAmount;
    private BigDecimal airportConstructionFee;
    /**
     * Defaults to false. The row's offset flag is this value AND the organisation setting, and
     * unboxing it there requires it to be non-null.
     */
    private Boolean isOffset = false;
    /**
     * Boxed with no default, so it stays null until it is set, unlike isOffset.
     */
    private Boolean invoiceIsOffset;
    /**
     * A primitive, so it reads false until it is set.
     */
    private boolean expenseItemIsOffset;
    /**
     * Starts as false.
     */
    private Boolean isSpecialInvoice = false;
    private Long taxClassCodeId;
    private String invoiceCodeUnion;
    /**
     * Passed through InvoiceUtils.getLimitedInvoiceNo before it reaches the row's invoice number
     * field.
     */
    private String invoiceNoUnion;
    private String goodName;
    private String remark;
    private String startCity;
    private String endCity;
    private Date startDate;
    private Date endDate;
    /**
     * Left null until set; no empty list is created.
     */
    private List<String> passengers;
    /**
     * Also null until set; each key maps to a set of grade strings.
     */
    private Map<String, Set<String>> seatGrades;
    /**
     * Starts as an empty list, so items can be added without a null check. The setter replaces the
     * list object itself.
     */
    private List<InvoiceItemEntryBO> invoiceItemEntryVOs = new ArrayList<>();

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public Date getHappenDate() {
        return happenDate;
    }

    public void setHappenDate(Date happenDate) {
        this.happenDate = happenDate;
    }

    public Long getExpenseItemId() {
        return expenseItemId;
    }

    public void setExpenseItemId(Long expenseItemId) {
        this.expenseItemId = expenseItemId;
    }

    public long getEntryCurrencyId() {
        return entryCurrencyId;
    }

    public void setEntryCurrencyId(long entryCurrencyId) {
        this.entryCurrencyId = entryCurrencyId;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getNotIncludeTaxAmount() {
        return notIncludeTaxAmount;
    }

    public void setNotIncludeTaxAmount(BigDecimal notIncludeTaxAmount) {
        this.notIncludeTaxAmount = notIncludeTaxAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }


    public void setItemInOutAmount(BigDecimal itemInOutAmount) {
        this.itemInOutAmount = itemInOutAmount;
    }

    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    /**
     * Boxed Boolean; callers that unbox it need a non-null value here.
     */
    public Boolean getIsOffset() {
        return isOffset;
    }

    public void setIsOffset(Boolean isOffset) {
        this.isOffset = isOffset;
    }

    public Boolean getInvoiceIsOffset() {
        return invoiceIsOffset;
    }

    public void setInvoiceIsOffset(Boolean invoiceIsOffset) {
        this.invoiceIsOffset = invoiceIsOffset;
    }

    /**
     * Primitive counterpart of the boxed flags, so it never returns null.
     */
    public boolean getExpenseItemIsOffset() {
        return expenseItemIsOffset;
    }

    public void setExpenseItemIsOffset(boolean expenseItemIsOffset) {
        this.expenseItemIsOffset = expenseItemIsOffset;
    }

    public Boolean getIsSpecialInvoice() {
        return isSpecialInvoice;
    }

    public void setIsSpecialInvoice(Boolean isSpecialInvoice) {
        this.isSpecialInvoice = isSpecialInvoice;
    }

    public Long getTaxClassCodeId() {
        return taxClassCodeId;
    }

    public void setTaxClassCodeId(Long taxClassCodeId) {
        this.taxClassCodeId = taxClassCodeId;
    }

    public String getInvoiceCodeUnion() {
        return invoiceCodeUnion;
    }

    public void setInvoiceCodeUnion(String invoiceCodeUnion) {
        this.invoiceCodeUnion = invoiceCodeUnion;
    }

    public String getInvoiceNoUnion() {
        return invoiceNoUnion;
    }

    public void setInvoiceNoUnion(String invoiceNoUnion) {
        this.invoiceNoUnion = invoiceNoUnion;
    }

    public String getGoodName() {
        return goodName;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getStartCity() {
        return startCity;
    }

    public void setStartCity(String startCity) {
        this.startCity = startCity;
    }


    public void setEndCity(String endCity) {
        this.endCity = endCity;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }


    public void setPassengers(List<String> passengers) {
        this.passengers = passengers;
    }

    public Map<String, Set<String>> getSeatGrades() {
        return seatGrades;
    }

    public void setSeatGrades(Map<String, Set<String>> seatGrades) {
        this.seatGrades = seatGrades;
    }

    public List<InvoiceItemEntryBO> getInvoiceItemEntryVOs() {
        return invoiceItemEntryVOs;
    }

    public void setInvoiceItemEntryVOs(List<InvoiceItemEntryBO> invoiceItemEntryVOs) {
        this.invoiceItemEntryVOs = invoiceItemEntryVOs;
    }

    /**
     * Primitive, so it stays false until its setter is called.
     */
    private boolean isPriceAndTaxSeperated;

    public void setIsPriceAndTaxSeperated(boolean isPriceAndTaxSeperated) {
        this.isPriceAndTaxSeperated = isPriceAndTaxSeperated;
    }
}
