/*
 * Carries one request to change invoice status in the invoice cloud as a mutable bean. It names
 * the organisation and the bill, and the invoices either by serial number or as full invoice data.
 * It also holds the target status, plus the creator, cover and attachment details sent along.
 * Nothing is checked or defaulted here: every reference field starts null and each setter simply
 * replaces the value.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.util.List;

/**
 * 修改发票状态的请求参数
 */
public class UpdateInvoiceStatusReqParam {

    /**
     * Boxed, so an organisation that was never set is null, not 0.
     */
    private Long orgId;
    private String billId;
    private String billNumber;
    private String taxRegNum;
    /**
     * Invoices can be named here by serial number or inside invoiceData below; the bean does not
     * require either one or check that the two agree.
     */
    private List<String> serialNos;
    /**
     * Typed as InvoiceStatusEnum, so the status can only be one of that enum's constants or null,
     * never a free string.
     */
    private InvoiceStatusEnum invoiceStatus;
    private String ticketParam;
    /**
     * Each AWSInvoiceData element describes one invoice.
     */
    private List<AWSInvoiceData> invoiceData;
    private String coverNumber;
    private String coverFileType;
    private String coverBase64;
    private String creatorId;
    private String creatorName;
    private String creatorEmail;
    private String creatorPhone;
    private String reimbursingId;
    private String attachmentFids;
    private BillOperationInfo billOperationInfo;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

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

    public String getTaxRegNum() {
        return taxRegNum;
    }

    public void setTaxRegNum(String taxRegNum) {
        this.taxRegNum = taxRegNum;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public void setSerialNos(List<String> serialNos) {
        // Stores the caller's list by reference, so changes the caller makes afterwards are seen
        // by whoever reads this request.
        this.serialNos = serialNos;
    }

    public InvoiceStatusEnum getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(InvoiceStatusEnum invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }

    public List<AWSInvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<AWSInvoiceData> invoiceData) {
        // Also kept by reference, like serialNos.
        this.invoiceData = invoiceData;
    }

    public String getCoverNumber() {
        return coverNumber;
    }

    public void setCoverNumber(String coverNumber) {
        this.coverNumber = coverNumber;
    }

    public String getCoverFileType() {
        return coverFileType;
    }

    public void setCoverFileType(String coverFileType) {
        this.coverFileType = coverFileType;
    }

    public String getCoverBase64() {
        return coverBase64;
    }

    public void setCoverBase64(String coverBase64) {
        this.coverBase64 = coverBase64;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorEmail() {
        return creatorEmail;
    }

    public void setCreatorEmail(String creatorEmail) {
        this.creatorEmail = creatorEmail;
    }

    public String getCreatorPhone() {
        return creatorPhone;
    }

    public void setCreatorPhone(String creatorPhone) {
        this.creatorPhone = creatorPhone;
    }

    public String getReimbursingId() {
        return reimbursingId;
    }

    public void setReimbursingId(String reimbursingId) {
        this.reimbursingId = reimbursingId;
    }

    public String getAttachmentFids() {
        return attachmentFids;
    }

    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }

    public BillOperationInfo getBillOperationInfo() {
        return billOperationInfo;
    }

}
