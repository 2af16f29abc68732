/*
 * Holds attachment fields as received and maps them to an AttachVo. toAttachVO copies the six
 * shared fields and leaves gatherTime, originalName and rotationAngle unset. toAttachVo_1 then
 * swaps in the alternate attach number when one is present.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

public class  AttachData {
	private String  attachType;
	private String  attachUrl;
	private String  attachName;
	private String  attachNo;
	private String  attachNo_1;
	private String  remark;
	private String  serialNo;
	

	public String getAttachNo_1() {
		return attachNo_1;
	}
	public void setAttachNo_1(String attachNo_1) {
		this.attachNo_1 = attachNo_1;
	}
	public void setAttachType(String attachType){
		this.attachType=attachType;
	}
	public String  getAttachType(){
		return this.attachType;
	}
	
	public void setAttachUrl(String attachUrl){
		this.attachUrl=attachUrl;
	}
	public String  getAttachUrl(){
		return this.attachUrl;
	}
	
	public void setAttachName(String attachName){
		this.attachName=attachName;
	}
	public String  getAttachName(){
		return this.attachName;
	}
	
	public void setAttachNo(String attachNo){
		this.attachNo=attachNo;
	}
	public String  getAttachNo(){
		return this.attachNo;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	public  AttachVo toAttachVO() {
		AttachVo vo = new AttachVo();
		vo.setAttachNo(this.getAttachNo());
		vo.setAttachName(this.getAttachName());
		vo.setAttachType(this.getAttachType());
		vo.setAttachUrl(this.getAttachUrl());
		vo.setRemark(this.getRemark());
		vo.setSerialNo(this.getSerialNo());
		return vo;
	}
	
	public  AttachVo toAttachVo_1() {
		AttachVo vo = this.toAttachVO();
		// Only a null value falls back to attachNo. An empty string in attachNo_1 still replaces
		// it.
		if(this.getAttachNo_1()!=null) {
			// 如果该字段有值优先使用
			vo.setAttachNo(this.getAttachNo_1());
		}
		return vo;
	}
	
	public String getSerialNo() {
		return serialNo;
	}
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
}
