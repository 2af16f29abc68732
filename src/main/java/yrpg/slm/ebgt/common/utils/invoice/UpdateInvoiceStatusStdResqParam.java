/*
 * Maps the invoice cloud's reply to a status update onto an error code, a description and a
 * numeric response code, as a bean with no logic.
 */
package yrpg.slm.ebgt.common.utils.invoice;

/**
 * 发票云修改发票状态接口的返回
 */
public class UpdateInvoiceStatusStdResqParam {

    private String errcode;
    private String description;
    /**
     * Primitive int, so a reply with no response code reads as 0, not null.
     */
    private int responseCode;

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

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
