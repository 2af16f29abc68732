/*
 * Holds one result as a plain bean: a status code and description, plus three lists of invoice
 * records, attachment entries and cover entries. Each part is read and written through accessors
 * with no checks, copying or defaults.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.List;

public class InvoiceDetailRetrunVO {


    private String errcode;

    private String description;

    /**
     * The explicit null matches the default of the two lists below. A result with no invoices set
     * returns null from getData rather than an empty list, so callers must check for null.
     */
    private List<InvoiceVO> data = null;

    private List<AttachData> attachment;

    private List<XHCoverData> coverData;

    public List<AttachData> getAttachment() {
        return attachment;
    }

    public void setAttachment(List<AttachData> attachment) {
        this.attachment = attachment;
    }

    public List<XHCoverData> getCoverData() {
        return coverData;
    }

    public void setCoverData(List<XHCoverData> coverData) {
        this.coverData = coverData;
    }

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<InvoiceVO> getData() {
        return data;
    }

    public void setData(List<InvoiceVO> data) {
        this.data = data;
    }

    /**
     * A static nested type for one cover entry, made of three strings kept with no validation.
     * Each string reads null until set. An instance has no tie to an enclosing result object.
     */
    public static class XHCoverData {

        private String coverNo;

        private String fileType;

        private String localUrl;

        public String getCoverNo() {
            return coverNo;
        }

        public void setCoverNo(String coverNo) {
            this.coverNo = coverNo;
        }

        public String getFileType() {
            return fileType;
        }

        public void setFileType(String fileType) {
            this.fileType = fileType;
        }

        public String getLocalUrl() {
            return localUrl;
        }

        public void setLocalUrl(String localUrl) {
            this.localUrl = localUrl;
        }
    }
}
