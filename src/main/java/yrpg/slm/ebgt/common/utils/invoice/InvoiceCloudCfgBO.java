/*
 * Holds one resolved invoice-cloud configuration for an invoice organisation: the source record,
 * client credentials, buyer titles and tax numbers, five check-level flags and taxpayer offset
 * settings. InvoiceConfigPattern fills it through the setters, and genTicketParam turns the five
 * flags into a compact string. Apart from trimming in the three credential getters, the accessors
 * return exactly what was set.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.util.List;

public class InvoiceCloudCfgBO {
    /**
     * The check-level value that marks a flag as strictly controlled; genTicketParam compares each
     * flag to it, ignoring case.
     */
    public static final String STRICTCONTROL = CheckLevel.StrictControl.getValue();
    /**
     * Separator the group pattern uses to join several tax numbers or firm names into one string,
     * so taxRegnum and firmname may each hold a list such as "A=B".
     */
    public static final String SPLIT = "=";
    private long id;
    private String entityName;
    private String clientId;
    private String clientSecret;
    private String encryptKey;
    private String firmname;
    /**
     * One firm-name and tax-number pair per matched configuration; in group mode it is built from
     * the same records as the joined firmname and taxRegnum strings.
     */
    private List<InvoiceTitleTax> titleTaxList;
    private String taxRegnum;
    private String  reimedCi;//允许重复报销
    private String nameNotMatchCi;//抬头不一致
    private String taxNumNotMatchCi;//税号不一致
    private String checkNotPassCi;//查验不通过
    private String buyerNameLessEqual5Ci;//个人开票
    /**
     * Set to the org id that was requested, which in group mode may differ from the creating
     * organisation of the chosen record.
     */
    private Long invoiceOrgId;

    private String deductibleoftaxpayer;
    private String nonOffsetComputOutAount;
    private String nonOffsetImportTaxAmout;
    private String offsetOnlyFromInvoice;

    public String getTaxRegnum() {
        return taxRegnum;
    }

    public void setTaxRegnum(String taxRegnum) {
        this.taxRegnum = taxRegnum;
    }

    /**
     * The three credential getters trim surrounding whitespace while the setters store the raw
     * value, so a value entered with a trailing space still comes out clean; null stays null.
     */
    public String getClientId() {
        return clientId != null ? clientId.trim() : null;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret != null ? clientSecret.trim() : null;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getEncryptKey() {
        return encryptKey != null ? encryptKey.trim() : null;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }



    public String getReimedCi() {
        return reimedCi;
    }

    public void setReimedCi(String reimedCi) {
        this.reimedCi = reimedCi;
    }

    public String getNameNotMatchCi() {
        return nameNotMatchCi;
    }

    public void setNameNotMatchCi(String nameNotMatchCi) {
        this.nameNotMatchCi = nameNotMatchCi;
    }

    public String getTaxNumNotMatchCi() {
        return taxNumNotMatchCi;
    }

    public void setTaxNumNotMatchCi(String taxNumNotMatchCi) {
        this.taxNumNotMatchCi = taxNumNotMatchCi;
    }

    public String getCheckNotPassCi() {
        return checkNotPassCi;
    }

    public void setCheckNotPassCi(String checkNotPassCi) {
        this.checkNotPassCi = checkNotPassCi;
    }

    public String getBuyerNameLessEqual5Ci() {
        return buyerNameLessEqual5Ci;
    }

    public void setBuyerNameLessEqual5Ci(String buyerNameLessEqual5Ci) {
        this.buyerNameLessEqual5Ci = buyerNameLessEqual5Ci;
    }

    public String getFirmname() {
        return firmname;
    }

    public void setFirmname(String firmname) {
        this.firmname = firmname;
    }

    public Long getInvoiceOrgId() {
        return invoiceOrgId;
    }

    public void setInvoiceOrgId(Long invoiceOrgId) {
        this.invoiceOrgId = invoiceOrgId;
    }

    /**
     * Emits one character per flag in the fixed order reimed, name mismatch, tax number mismatch,
     * check failure, individual buyer: "0" when the flag equals STRICTCONTROL ignoring case,
     * otherwise "1". For example, if only nameNotMatchCi is strict, the result is "10111". All
     * five flags must be set before calling, since each one is dereferenced.
     */
    public String genTicketParam() {
        return (getReimedCi().equalsIgnoreCase(STRICTCONTROL) ? "0" : "1") +
                (getNameNotMatchCi().equalsIgnoreCase(STRICTCONTROL) ? "0" : "1") +
                (getTaxNumNotMatchCi().equalsIgnoreCase(STRICTCONTROL) ? "0" : "1") +
                (getCheckNotPassCi().equalsIgnoreCase(STRICTCONTROL) ? "0" : "1") +
                (getBuyerNameLessEqual5Ci().equalsIgnoreCase(STRICTCONTROL) ? "0" : "1");
    }

    public String getDeductibleoftaxpayer() {
        return deductibleoftaxpayer;
    }

    public void setDeductibleoftaxpayer(String deductibleoftaxpayer) {
        this.deductibleoftaxpayer = deductibleoftaxpayer;
    }

    public String getNonOffsetComputOutAount() {
        return nonOffsetComputOutAount;
    }

    public void setNonOffsetComputOutAount(String nonOffsetComputOutAount) {
        this.nonOffsetComputOutAount = nonOffsetComputOutAount;
    }

    public String getNonOffsetImportTaxAmout() {
        return nonOffsetImportTaxAmout;
    }

    public void setNonOffsetImportTaxAmout(String nonOffsetImportTaxAmout) {
        this.nonOffsetImportTaxAmout = nonOffsetImportTaxAmout;
    }

    public String getOffsetOnlyFromInvoice() {
        return offsetOnlyFromInvoice;
    }

    public void setOffsetOnlyFromInvoice(String offsetOnlyFromInvoice) {
        this.offsetOnlyFromInvoice = offsetOnlyFromInvoice;
    }

    public List<InvoiceTitleTax> getTitleTaxList() {
        return titleTaxList;
    }

    public void setTitleTaxList(List<InvoiceTitleTax> titleTaxList) {
        this.titleTaxList = titleTaxList;
    }

    @Override
    public String toString() {
        // Lists identity, titles, tax numbers, the five flags and the taxpayer type; the client
        // id, secret, encryption key and the three offset fields are left out of the text.
        return "InvoiceCloudCfgBO{" +
                "id=" + id +
                ", entityName='" + entityName + '\'' +
                ", invoiceOrgId=" + invoiceOrgId +
                ", 抬头firmname='" + firmname + '\'' +
                ", 税号taxRegnum='" + taxRegnum + '\'' +
                ", 抬头税号数组titleTaxList=" + titleTaxList +
                ", 允许重复报销reimedCi=" + reimedCi +
                ", 允许抬头不一致nameNotMatchCi=" + nameNotMatchCi +
                ", 允许税号不一致taxNumNotMatchCi=" + taxNumNotMatchCi +
                ", 允许查验不通过checkNotPassCi=" + checkNotPassCi +
                ", 允许个人发票buyerNameLessEqual5Ci=" + buyerNameLessEqual5Ci +
                ", 纳税人类型deductibleoftaxpayer='" + deductibleoftaxpayer + '\'' +
                '}';
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }
}
