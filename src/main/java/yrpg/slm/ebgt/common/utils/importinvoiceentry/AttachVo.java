/*
 * Carries attachment data as plain fields with getters and setters, with no validation or copying.
 * gatherTime is stored and returned as the same Date object, so changes made through one reference
 * show in the other. rotationAngle is kept as text.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.Date;

public class  AttachVo {
	private String  serialNo;
	private String attachNo; //		附件编号
	private String attachUrl; // 	附件地址
	private String  attachType; //	附件类型
	private String  attachName;
	private String  remark;
	private Date 	gatherTime;
	private String originalName;
	private String rotationAngle;
	public String getSerialNo() {
		return serialNo;
	}
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
	public String getAttachNo() {
		return attachNo;
	}
	public void setAttachNo(String attachNo) {
		this.attachNo = attachNo;
	}
	public String getAttachUrl() {
		return attachUrl;
	}
	public void setAttachUrl(String attachUrl) {
		this.attachUrl = attachUrl;
	}
	public String getAttachType() {
		return attachType;
	}
	public void setAttachType(String attachType) {
		this.attachType = attachType;
	}
	public String getAttachName() {
		return attachName;
	}
	public void setAttachName(String attachName) {
		this.attachName = attachName;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public Date getGatherTime() {
		return gatherTime;
	}
	public void setGatherTime(Date gatherTime) {
		this.gatherTime = gatherTime;
	}
	public String getOriginalName() {
		return originalName;
	}
	public void setOriginalName(String originalName) {
		this.originalName = originalName;
	}
	public String getRotationAngle() {
		return rotationAngle;
	}
	public void setRotationAngle(String rotationAngle) {
		this.rotationAngle = rotationAngle;
	}
	
}
