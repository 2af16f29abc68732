/*
 * Base class for invoice cloud calls. A subclass performs one request in doTokenAction and wraps
 * the raw response with buildResult. execute then decides whether to retry once with a refreshed
 * token. Tokens come from APIHelper.getCacheToken through getToken.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @description: 动作抽象类
 **/
public abstract class AbstractAction implements Action {

    private static final Log logger = LogFactory.getLog(AbstractAction.class);


    @Override
    public final String execute() {
        // The first attempt uses the cached token.
        ActionResult actionResult = this.doTokenAction(false);
        if (actionResult != null) {
            // 返回成功
            if (ActionCode.compareActionCode(ActionCode.INVOICE_SUCCESS, actionResult.getErrorCode(), actionResult.getResponseCode())) {
                return actionResult.getResult();
            }
            // token失效进行重试
            else if (!actionResult.isSuccess() && ActionCode.compareActionCode(ActionCode.INVOICE_ERROR_TOKEN_FAIL, actionResult.getErrorCode(), actionResult.getResponseCode())) {
                logger.info("【发票云】token失效或超时，尝试重新获取。" + actionResult.getResult());
                // The retry result is used whatever it contains; no further attempts are made.
                actionResult = this.doTokenAction(true);
            }
        }

        logger.info(this.desc() + actionResult);
        // The raw response string is returned even when it reports an error; only a null result
        // gives an empty string.
        return actionResult == null ? "" : actionResult.getResult();
    }

    /**
     * 进行的各种动作
     *
     * @param refreshToken
     * @return
     */
    protected abstract ActionResult doTokenAction(boolean refreshToken);

    /**
     * 构建对象
     *
     * @param responseValue
     * @return
     */
    public final ActionResult buildResult(String responseValue) {
        ActionResult result = new ActionResult();

        // 解析请求结果
        boolean isSuccess = true;
        String errCode = "";
        String errStr = "";
        int responseCode = 0;

        // isSuccess reflects only whether the body parsed; errcode and responseCode are copied so
        // that execute can judge them. A missing responseCode becomes 0. A null or malformed body
        // leaves errcode empty and records the parse message in errorStr.
        try {
            JSONObject jsonObject = JSONObject.parseObject(responseValue, JSONObject.class);
            Integer code = jsonObject.getInteger("responseCode");
            responseCode = code == null ? 0 : code;
            errCode = jsonObject.getString("errcode");
        } catch (Exception e) {
            isSuccess = false;
            errStr = "【发票云】响应信息解析错误:" + e.getMessage() + "。";
            logger.error("【发票云】响应信息解析错误:" + e, e);
        }

        result.setResult(responseValue);
        result.setSuccess(isSuccess);
        result.setResponseCode(responseCode);
        result.setErrorCode(errCode);
        result.setErrorStr(errStr);
        return result;
    }

    /**
     * 获取Token
     *
     * @param companyId
     * @param refreshToken
     * @return
     */
    public final String getToken(long companyId, boolean refreshToken) {
        // Passing true clears the org's cached token before fetching.
        return APIHelper.getCacheToken(companyId, refreshToken);
    }
}
