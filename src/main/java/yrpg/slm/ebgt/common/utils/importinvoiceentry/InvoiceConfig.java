/*
 * Carries the switches and entry keys that steer an invoice import, each with a default set at
 * construction. The five boolean options start true, useExpenseDate starts false,
 * invoiceCurrencyId starts null, and the expense-date value starts at the StdConfigConstant
 * invoice setting. InvoiceContext creates one of these by default, and InvoiceCurrencyValidator
 * reads the currency id from it.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 导入配置
 */
public class InvoiceConfig {
    /**
     * 是否校验组织抵账
     */
    private boolean isOrgOffset = true;
    /**
     * 是否导入不可抵扣税额
     */
    private boolean isImportNonDeductionTaxAmout = true;
    /**
     * 不进行抵销的的金额是否重新计算外币金额
     */
    private boolean nonOffsetComputOutAount = true;
    /**
     * 税额仅支持发票上的
     */
    private boolean offsetOnlyFromInvoice = true;

    /**
     * 发票包含红字发票
     */
    private boolean invoicesCredits = true;

    /**
     * 费用发生日期值
     */
    private Integer ExpenseDateValue = StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE;

    /**
     * 使用费用发生日期
     */
    private boolean useExpenseDate;

    /**
     * 发票上的币种ID
     */
    private Long invoiceCurrencyId;

    /**
     * Entry key for invoice header rows. It defaults to "invoiceentry" and can be replaced through
     * the setter.
     */
    private String invoiceHeadKey = "invoiceentry";

    /**
     * Entry key for invoice item rows, defaulting to "invoiceitementry".
     */
    private String invoiceItemKey = "invoiceitementry";

    public Integer getExpenseDateValue() {
        return ExpenseDateValue;
    }

    /**
     * The backing field's name begins with a capital E, so this plain assignment reaches the field
     * without a this qualifier.
     */
    public void setExpenseDateValue(Integer expenseDateValue) {
        ExpenseDateValue = expenseDateValue;
    }

    public boolean isOrgOffset() {
        return isOrgOffset;
    }

    public void setOrgOffset(boolean orgOffset) {
        isOrgOffset = orgOffset;
    }

    public boolean isInvoicesCredits() {
        return invoicesCredits;
    }

    public void setInvoicesCredits(boolean invoicesCredits) {
        this.invoicesCredits = invoicesCredits;
    }

    public boolean isImportNonDeductionTaxAmout() {
        return isImportNonDeductionTaxAmout;
    }

    public void setImportNonDeductionTaxAmout(boolean importNonDeductionTaxAmout) {
        isImportNonDeductionTaxAmout = importNonDeductionTaxAmout;
    }

    public String getInvoiceHeadKey() {
        return invoiceHeadKey;
    }

    public void setInvoiceHeadKey(String invoiceHeadKey) {
        this.invoiceHeadKey = invoiceHeadKey;
    }

    public String getInvoiceItemKey() {
        return invoiceItemKey;
    }

    public void setInvoiceItemKey(String invoiceItemKey) {
        this.invoiceItemKey = invoiceItemKey;
    }

    public boolean isNonOffsetComputOutAount() {
        return nonOffsetComputOutAount;
    }

    public void setNonOffsetComputOutAount(boolean nonOffsetComputOutAount) {
        this.nonOffsetComputOutAount = nonOffsetComputOutAount;
    }

    public boolean isOffsetOnlyFromInvoice() {
        return offsetOnlyFromInvoice;
    }

    public void setOffsetOnlyFromInvoice(boolean offsetOnlyFromInvoice) {
        this.offsetOnlyFromInvoice = offsetOnlyFromInvoice;
    }

    /**
     * Unlike the other boolean switches, this one defaults to false.
     */
    public boolean isUseExpenseDate() {
        return useExpenseDate;
    }

    public void setUseExpenseDate(boolean useExpenseDate) {
        this.useExpenseDate = useExpenseDate;
    }

    public Long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    /**
     * InvoiceCurrencyValidator adds this id to its currency set whenever an imported invoice's
     * type is not "30".
     */
    public void setInvoiceCurrencyId(Long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }
}
