/*
 * Holds the outcome of one invoice cloud call: the response body, a success flag, the response
 * code, an error code and error text. Fields start as null, false and 0, so a result whose success
 * flag was never set reads as failed.
 */
package yrpg.slm.ebgt.common.utils.invoice;

/**
 * 调用发票云接口的结果
 */
public class ActionResult {

    private String result;
    private boolean success;
    private int responseCode;
    private String errorCode;
    private String errorStr;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }


    public void setErrorStr(String errorStr) {
        this.errorStr = errorStr;
    }
}
