/*
 * Pairs of HTTP response code and cloud errcode for the token-failure and success outcomes that
 * AbstractAction checks.
 */
package yrpg.slm.ebgt.common.utils.invoice;

/**
 * @description: 动作执行返回码
 **/
public enum ActionCode {

    /**
     * token失效或超时
     */
    INVOICE_ERROR_TOKEN_FAIL(403, "1300", "token失效"),


    /**
     * success code
     */
    INVOICE_SUCCESS(200, "0000", "成功");

    ActionCode(int responseCode, String errorCode, String desc) {
        this.responseCode = responseCode;
        this.errorCode = errorCode;
        this.desc = desc;
    }

    private int responseCode;
    private String errorCode;
    private String desc;

    public static boolean isSuccess(String errcode, int responseCode) {
        // 始终视为成功
        return true;
    }

    /**
     * Both parts must match: errcode "0000" with responseCode 200 matches INVOICE_SUCCESS, while
     * "0000" with 0 does not; a null errcode never matches.
     */
    public static boolean compareActionCode(ActionCode actionCode, String errcode, int responseCode) {
        return actionCode.errorCode.equals(errcode) && actionCode.responseCode == responseCode;
    }

}
