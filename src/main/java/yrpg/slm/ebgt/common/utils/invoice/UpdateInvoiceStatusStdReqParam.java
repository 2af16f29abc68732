/*
 * Plain request body for the invoice status update. It carries the bill's number and id, the
 * target invoice status, identifying parameters, the reimbursing person's details, an optional
 * cover image, and the related invoice rows and attachment ids. Every field is set and read
 * through a getter and setter pair with no validation, so whoever builds the request is
 * responsible for filling the fields it needs.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.util.List;

public class UpdateInvoiceStatusStdReqParam {
    //单据编号
    private String billNumber;
    //发票状态：30是已提交、60是已审核
    private String invoiceStatus;
    //标识参数
    private String ticketParam;
    //星瀚费用的产品标识-定长
    private String bxd_key;
    //报销人ID
    private String creatorId;
    //报销人昵称
    private String creatorName;
    //报销人手机号
    private String creatorPhone;
    //报销人邮箱
    private String creatorEmail;
    //你的产品标识-自定义
    private String resource;
    // base64生成的封面图片
    private String coverBase64;
    //封面图片文件类型
    private String coverFileType;
    //封面图片PDF上的Number键值
    private String coverNumber;
    //单据id
    private String reimbursingId;

    /**
     * Invoice rows sent with the request. The getter and setter hand over the list reference
     * itself, so changes made to it outside this object are visible here as well.
     */
    private List<AWSInvoiceData> invoiceData;

    //附件id串
    private  String attachmentFids;

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    /**
     * Kept as text; the codes line up with InvoiceStatusEnum, e.g.
     * String.valueOf(InvoiceStatusEnum.submitted.getValue()) gives "30" and audited gives "60".
     */
    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public List<AWSInvoiceData> getInvoiceData() {
        return invoiceData;
    }

    public void setInvoiceData(List<AWSInvoiceData> invoiceData) {
        this.invoiceData = invoiceData;
    }

    public String getTicketParam() {
        return ticketParam;
    }

    public void setTicketParam(String ticketParam) {
        this.ticketParam = ticketParam;
    }

    public String getBxd_key() {
        return bxd_key;
    }

    public void setBxd_key(String bxd_key) {
        this.bxd_key = bxd_key;
    }

    public String getCoverBase64() {
        return coverBase64;
    }

    /**
     * Holds the image as Base64 text, which is roughly four thirds the size of the raw file bytes.
     */
    public void setCoverBase64(String coverBase64) {
        this.coverBase64 = coverBase64;
    }

    public String getCoverFileType() {
        return coverFileType;
    }

    public void setCoverFileType(String coverFileType) {
        this.coverFileType = coverFileType;
    }

    public String getCoverNumber() {
        return coverNumber;
    }

    public void setCoverNumber(String coverNumber) {
        this.coverNumber = coverNumber;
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

    public String getCreatorPhone() {
        return creatorPhone;
    }

    public void setCreatorPhone(String creatorPhone) {
        this.creatorPhone = creatorPhone;
    }

    public String getCreatorEmail() {
        return creatorEmail;
    }

    public void setCreatorEmail(String creatorEmail) {
        this.creatorEmail = creatorEmail;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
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

    /**
     * Stored as a single string rather than a list, so splitting it into individual ids is up to
     * the code that reads it.
     */
    public void setAttachmentFids(String attachmentFids) {
        this.attachmentFids = attachmentFids;
    }
}
