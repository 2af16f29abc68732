/*
 * Carries one detail line of an invoice as returned by the invoice cloud, with setters only and no
 * defaults or checks. PreHandleInvoiceServiceImpl also builds one from invoice header values when
 * an invoice has no lines, setting only detailAmount, taxAmount and taxRate, so every other field
 * may be null.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 发票云返回的发票明细
 */
public class InvoiceItemVO {

    private String goodsName;
    private String goodsCode;
    private String specModel;
    private String unit;
    private BigDecimal num;
    private BigDecimal unitPrice;
    /**
     * Amount of the line; on a line built from the invoice header it is the invoice's amount.
     */
    private BigDecimal detailAmount;
    private BigDecimal taxRate;
    private BigDecimal taxAmount;
    private String vehPlate;
    private String zeroTaxRateFlag;
    /**
     * Start and end dates are kept as raw strings; no parsing or format check happens in this
     * class.
     */
    private String startDate;
    private String endDate;
    /**
     * Spelled with a lowercase p, unlike thirdPartFieldMap in InvoiceItemEntryBO, so copying
     * between the two must use each class's own accessor names.
     */
    private Map<String, Object> thirdpartFieldMap;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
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

    public BigDecimal getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(BigDecimal detailAmount) {
        this.detailAmount = detailAmount;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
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

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public Map<String, Object> getThirdpartFieldMap() {
        return thirdpartFieldMap;
    }

    public void setThirdpartFieldMap(Map<String, Object> thirdpartFieldMap) {
        this.thirdpartFieldMap = thirdpartFieldMap;
    }
}
