/*
 * Plain bean of request parameters for opening the invoice cloud import page. It has no logic or
 * defaults, so every field is null until set.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 打开发票云导入页面的请求参数
 */
public class ImportInvoiceIframeUrlReqParam {

    private String billId;
    private String entityName;
    /**
     * A boxed Long, so it can be null, while the bill id is held as a string.
     */
    private Long invoiceCompanyId;
    private String taxRegNum;
    private String serialNo;
    /**
     * Stored as free text; the code places no check on its value.
     */
    private String optMode;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getInvoiceCompanyId() {
        return invoiceCompanyId;
    }

    public void setInvoiceCompanyId(Long invoiceCompanyId) {
        this.invoiceCompanyId = invoiceCompanyId;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getOptMode() {
        return optMode;
    }

    public void setOptMode(String optMode) {
        this.optMode = optMode;
    }
}
