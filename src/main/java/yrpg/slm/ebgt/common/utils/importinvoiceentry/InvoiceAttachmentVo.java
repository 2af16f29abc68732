/*
 * Holds one invoice attachment's fields as strings and converts them to an AttachVo. toAttachVO
 * copies the serial number, name, original file name, type, local URL and rotation angle as they
 * are, and parses gatherTime into a date. Remark and snapshotUrl stay on this object and appear
 * only in toString. All fields start null, and the setters store values as given.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang.builder.ToStringBuilder;

public class InvoiceAttachmentVo {
    /**
     * Shared logger, used here only to record a gatherTime that fails to parse.
     */
    private static final Log log = LogFactory.getLog(InvoiceAttachmentVo.class);

    /**
     * Becomes the attach number of the AttachVo built by toAttachVO.
     */
    private String serialNo;

    private String attachmentName;

    /**
     * 源文件名-原始文件名
     */
    private String originalFileName;
    /**
     * JPG/PNG/XML及其他
     */
    private String attachmentType;
    /**
     * 采集时间
     */
    private String gatherTime;
    /**
     * 本地url
     */
    private String localUrl;
    /**
     * 备注
     */
    private String remark;
    /**
     * 图片旋转角度
     */
    private String rotationAngle;
    /**
     * 云快照地址
     */
    private String snapshotUrl;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }

    public String getAttachmentType() {
        return attachmentType;
    }

    public void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public String getGatherTime() {
        return gatherTime;
    }

    public void setGatherTime(String gatherTime) {
        this.gatherTime = gatherTime;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(String rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public void setOriginalFileName(String originalFileName){
        this.originalFileName = originalFileName;
    }

    public String getOriginalFileName(){
        return this.originalFileName;
    }

    /**
     * Builds a new AttachVo on each call and leaves this object unchanged.
     */
    public AttachVo toAttachVO(){
        AttachVo attachVo = new AttachVo();
        attachVo.setAttachNo(this.getSerialNo());
        attachVo.setAttachName(this.getAttachmentName());
        attachVo.setOriginalName(this.getOriginalFileName());
        attachVo.setAttachType(this.getAttachmentType());
        attachVo.setAttachUrl(this.getLocalUrl());
        // The pattern reads year, month and day only. DateFormat.parse(String) starts at the
        // beginning of the text and need not use all of it, so trailing text such as a time part
        // is not read.
        final String attachGatherTimeFormat = "yyyy-MM-dd";
        SimpleDateFormat simpleDateFormat = new  SimpleDateFormat(attachGatherTimeFormat);
        try {
            // A null gatherTime leaves the AttachVo's gather time unset, and no parse is
            // attempted.
            if (this.getGatherTime() != null) {
                attachVo.setGatherTime(simpleDateFormat.parse(this.getGatherTime()));
            }
        } catch (ParseException e) {
            // An unparseable gatherTime is only logged. Conversion carries on and the result
            // simply has no gather time, so callers never see the failure.
            log.error(e);
        }
        attachVo.setRotationAngle(this.getRotationAngle());
        return attachVo;
    }

    @Override
    public String toString() {
        // Lists every field, including remark and snapshotUrl, which toAttachVO does not copy.
        return new ToStringBuilder(this)
                .append("serialNo", serialNo)
                .append("attachmentName", attachmentName)
                .append("originalFileName", originalFileName)
                .append("attachmentType", attachmentType)
                .append("gatherTime", gatherTime)
                .append("localUrl", localUrl)
                .append("remark", remark)
                .append("rotationAngle", rotationAngle)
                .append("snapshotUrl", snapshotUrl)
                .toString();
    }
}
