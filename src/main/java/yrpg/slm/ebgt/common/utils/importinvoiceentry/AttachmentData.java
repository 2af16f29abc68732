/*
 * Mutable bean for one file on an attachment panel: its uid, name, type, url, size, upload status,
 * source client, the owning entity and bill key, and two long timestamps. It carries no logic, and
 * every field has a plain getter and setter.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 上传到附件面板的附件
 */
public class AttachmentData {

    private String uid;
    private String name;
    private String type;
    private String url;
    /**
     * Kept as an int; the code attaches no unit to the size.
     */
    private int size;
    private String status;
    private String client;
    private String entityNum;
    /**
     * The bill key is held as a string, not as a number.
     */
    private String billPkId;
    /**
     * Both timestamps are plain long values, and the code applies no unit or time zone to them.
     */
    private long createdate;
    private long lastModified;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public long getCreatedate() {
        return createdate;
    }

    public void setCreatedate(long createdate) {
        this.createdate = createdate;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
