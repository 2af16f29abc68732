/*
 * Contract for invoice cloud calls: execute returns the raw response, desc names the action, and
 * the default doPost methods send a JSON body. The cloud config decides whether the HTTP post
 * checks certificates or is unverified.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.util.HashMap;
import java.util.Map;

/**
 * @description: 动作接口
 **/
public interface Action {

    /**
     * 执行动作
     *
     * @return 返回结果
     */
    public String execute();

    /**
     * 动作描述
     *
     * @return
     */
    String desc();

    /**
     * 执行post请求，是否走验证
     *
     * @param url
     * @param params
     * @return
     */
    default String doPost(String url, Map params) {
        String response;
        // The Map form serializes params with Er.objToJson and otherwise behaves like the String
        // form below.
        if (KingdeeInvoiceCloudConfig.checkHttpsCertificate()) {
            response = HttpServiceHelper.doPost_returnOriginResponse(url, Er.objToJson(params));
        } else {
            // The unverified path passes desc() as a label and null as the third argument.
            response = HttpServiceHelper.doPost_noVerify(this.desc(), url, null, Er.objToJson(params));
        }
        return response;
    }


    default String doPost(String url, String paramsStr) {
        String response;
        if (KingdeeInvoiceCloudConfig.checkHttpsCertificate()) {
            response = HttpServiceHelper.doPost_returnOriginResponse(url, paramsStr);
        } else {
            response = HttpServiceHelper.doPost_noVerify(this.desc(), url, null, paramsStr);
        }
        return response;
    }

    /**
     * 构建发票云日志对象
     *
     * @param url
     * @param param
     * @param response
     * @return
     */
    default String buildInvoiceLog(String url, String param, String response) {
        // The output comes from HashMap.toString, so the order of url, param and response in the
        // text is not fixed.
        Map logMap = new HashMap();
        logMap.put("url", url);
        logMap.put("param", param);
        logMap.put("response", response);

        return logMap.toString();
    }

}
