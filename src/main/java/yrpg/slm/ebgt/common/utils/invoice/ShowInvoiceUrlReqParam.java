/*
 * Holds the parameters for opening the invoice cloud's invoice list page as a plain mutable bean
 * with no checks and no defaults. The bill is named by billId and billNumber, and the invoices to
 * show by their serial numbers. The bean also carries the organisation, tax registration number,
 * operation mode and a related expense id, and each field stays null until its setter is called.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.util.List;

/**
 * 打开发票云发票列表页面的请求参数
 */
public class ShowInvoiceUrlReqParam {

    private String billId;
    private String billNumber;
    private String optMode;
    /**
     * Boxed Long, so an organisation that was never set reads as null rather than 0.
     */
    private Long orgId;
    private String relevanceExpenseId;
    private List<String> serialNos;
    private String taxRegNum;

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getOptMode() {
        return optMode;
    }

    public void setOptMode(String optMode) {
        this.optMode = optMode;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getRelevanceExpenseId() {
        return relevanceExpenseId;
    }

    public void setRelevanceExpenseId(String relevanceExpenseId) {
        this.relevanceExpenseId = relevanceExpenseId;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        // The caller's list itself is stored, not a copy, so later changes to that list show
        // through getSerialNos.
        this.serialNos = serialNos;
    }

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }
}
