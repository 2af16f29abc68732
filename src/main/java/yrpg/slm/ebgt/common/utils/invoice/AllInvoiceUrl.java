/*
 * Builds the full invoice cloud request URLs. Each public method reads a relative path from
 * ErStdConfig under an invoicecloud.* key and passes it through buildUrl; some methods fall back
 * to a built-in path when the key is blank. buildUrl asks getBaseBuilder for a URIBuilder and
 * renders it to a string. That builder's scheme comes from the http/https config key, its host is
 * the invoice cloud API domain, and it carries an optional access_token and a fresh reqid.
 * userKeyAction and getEditInvoiceUrlPc join strings directly instead, so their URLs carry no
 * reqid. Everything is static and keeps no state apart from the shared logger and random
 * generator.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.Random;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.client.utils.URIBuilder;

/**
 * @desc:  发票云接口地址URL
 **/
public class AllInvoiceUrl {
    /**
     * Shared by finalUrl and buildUrl, which log each URL they build at info level and a
     * URISyntaxException at error level.
     */
    private static Log logger = LogFactory.getLog(AllInvoiceUrl.class);

    /**
     * 发票查验url
     */
    private static final String KEY_QUERY_INVOICE = "invoicecloud.queryInvoice";

    /**
     * 删除影像附件接口
     */
    private static final String KEY_DEL_ACTION = "invoicecloud.delAction";

    /**
     * 选取已经关联的影像附件，保留相关信息
     */
    private static final String KEY_SELECT_INVOICE_ACTION = "invoicecloud.selectInvoiceAction";

    /**
     * 获取token接口
     */
    private static final String KEY_TOKEN_ACTION = "invoicecloud.tokenAction";

    /**
     * 修改发票状态接口
     */
    private static final String KEY_UPDATE_INVOICE_STATUS = "invoicecloud.updateInvoiceStatus";

    /**
     * userKey接口
     */
    private static final String KEY_USERKEY_ACTION = "invoicecloud.userKeyAction";

    /**
     * userkey校验接口
     */
    private static final String KEY_VALIDATE = "invoicecloud.validate";

    /**
     * 获取公共userKey
     */
    private static final String KEY_GET_COMMON_USERKEY = "invoicecloud.getCommonUserKey";

    /**
     * 获取发票云编辑发票PC版url
     */
    private static final String KEY_GET_EDIT_INVOICE_URL_PC = "invoicecloud.pc_editinvoice";

    /**
     * Config key for the event code path read by eventCodeUrl; like the other keys it holds only a
     * relative path, and the host is added later.
     */
    private static final String KEY_EVENT_CODE_URL = "invoicecloud.eventCodeUrl";

    /**
     * 从配置中获取是否https或http，默认是https
     */
    private static final String KEY_HTTP_OF_PC = "invoicecloud.httpOfPC";

    /**
     * 影像上传接口
     */
    private static final String KEY_UP_LOAD = "invoicecloud.uploadImage";

    /**
     * 保存影像
     */
    private static final String KEY_SAVE_VOUCHER = "invoicecloud.saveVoucher";

    /**
     * 删除影像url
     */
    private static final String KEY_DELETE_VOUCHER = "invoicecloud.deleteVoucher";

    /**
     * 查询发票
     */
    private static final String KEY_QUERY_INVOICE_BY_USER = "invoicecloud.queryInvoiceByuser";

    /**
     * 影像扫描-删除-PC版
     */
    private static final String KEY_DELETE_ATTACH_PAGE_PC = "invoicecloud.deleteattachpagepc";

    /**
     * 影像扫描-删除-MOB版
     */
    private static final String KEY_DELETE_ATTACH_PAGE_MOB = "invoicecloud.deleteattachpagemob";

    /**
     * 影像查询
     */
    private static final String KEY_QUERY_ATTACH = "invoicecloud.queryattach";

    /**
     * 随机数
     */
    private static final Random random = new SecureRandom();


    /**
     * 前缀+发票校验URL
     * @param token
     * @return
     */
    public static String queryInvoice(String token){
        // The configured path is used as is; unlike the voucher and attachment methods, no default
        // path is applied here.
        String path = ErStdConfig.get(KEY_QUERY_INVOICE);
        return buildUrl(path, token);
    }

    /**
     * 发票校验的相对路径
     * @return 相对路径
     */
    public static String getQueryInvoiceRelativeUrl(){
        // Returns the raw configured path with no scheme, host, token or reqid, for callers that
        // build the address themselves.
        String path = ErStdConfig.get(KEY_QUERY_INVOICE);
        return path;
    }


    /**
     * 前缀+删除影像附件URL
     * @param token
     * @return
     */
    public static String delAction(String token){
        String path = ErStdConfig.get(KEY_DEL_ACTION);
        return buildUrl(path, token);
    }


    /**
     * 前缀+选取已经关联的影像附件，保留相关信息URL
     * @param token
     * @return
     */
    public static String selectInvoiceAction(String token){
        String path = ErStdConfig.get(KEY_SELECT_INVOICE_ACTION);
        return buildUrl(path, token);
    }

    /**
     * 发票查询
     * @param token
     * @return
     */
    public static String selectInvoiceActionByUser(String token){
        String path = ErStdConfig.get(KEY_QUERY_INVOICE_BY_USER);
        return buildUrl(path, token);
    }

    /**
     * 修改发票状态接口
     * @param token
     * @return
     */
    public static String updateInvoiceStatus(String token){
        String path = ErStdConfig.get(KEY_UPDATE_INVOICE_STATUS);
        return buildUrl(path, token);
    }

    public static String userKeyAction(String token){
        String path = ErStdConfig.get(KEY_USERKEY_ACTION);
        // Built by string concatenation: finalUrl gives scheme, host and path, and concatToken
        // appends ?access_token= with the token verbatim, so this URL gets no reqid and skips
        // URIBuilder.
        return finalUrl(path)+concatToken(token);
    }

    public static String validate(String token){
        String path = ErStdConfig.get(KEY_VALIDATE);
        return buildUrl(path, token);
    }

    public static String getCommonUserKey(){
        String path = ErStdConfig.get(KEY_GET_COMMON_USERKEY);
        // No token here: buildUrl(path) passes an empty token, so reqid is the only query
        // parameter.
        return buildUrl(path);
    }

    public static String upload(){
        String path = ErStdConfig.get(KEY_UP_LOAD);
        return buildUrl(path);
    }

    public static String getEditInvoiceUrlPc(){
        String domainUrl = ErStdConfig.getInvoiceCloudApiDomain();
        // Plain concatenation: the protocol comes from getInvoiceIframeUrlProtocal rather than the
        // http/https key, and domain and path are joined with no slash handling or reqid, so the
        // configured values must carry their own separators.
        return ErStdConfig.getInvoiceIframeUrlProtocal()+ domainUrl + ErStdConfig.get(KEY_GET_EDIT_INVOICE_URL_PC);
    }

    public static String tokenAction() {
        String path = ErStdConfig.get(KEY_TOKEN_ACTION);
        return buildUrl(path);
    }

    public static String eventCodeUrl() {
        String path = ErStdConfig.get(KEY_EVENT_CODE_URL);
        return buildUrl(path);
    }

    /**
     * 从配置中获取是否https或http，默认是https
     * @return 如果用户配置中有http，返回http://，否则返回https://
     */
    public static String httpOrHttps(){
        String httpOfPC = ErStdConfig.get(KEY_HTTP_OF_PC);
        if(StringUtils.isBlank(httpOfPC) || !StringUtils.equals("http://",httpOfPC)) {
            httpOfPC = "https://";
        }
        return httpOfPC;
    }

    /**
     * 拼接完整URL
     * @param path 相对路径
     * @return https://host+相对路径的完整URL
     */
    public static String finalUrl(String path){
        String ip = ErStdConfig.getInvoiceCloudApiDomain();

        StringBuilder finalUrl = new StringBuilder();
        finalUrl.append(httpOrHttps());

        while (ip.endsWith("/")){
            ip = ip.substring(0, ip.length() - 1);
        }

        finalUrl.append(ip);
        if((!path.startsWith("/"))){
            finalUrl.append("/");
        }
        finalUrl.append(path);
        logger.info("发票云url："+finalUrl);
        return finalUrl.toString();
    }

    /**
     * 拼接token
     * @param token 令牌
     * @return
     */
    public static String concatToken(String token){
        // The result starts with '?', so it must follow a URL that has no query string yet.
        return "?access_token=" + token;
    }

    /**
     * 保存影像
     * @param token
     * @return
     */
    public static String getSaveVoucherUrl(String token) {
        // A blank or missing config value falls back to the built-in path, so this URL can be
        // built without any configuration.
        String path = org.apache.commons.lang3.StringUtils.defaultIfBlank(ErStdConfig.get(KEY_SAVE_VOUCHER), "/m4/bill/expense/additionalInformation/collect");
        return buildUrl(path, token);
    }

    public static String getDeleteVoucherUrl(String token) {
        String path = org.apache.commons.lang3.StringUtils.defaultIfBlank(ErStdConfig.get(KEY_DELETE_VOUCHER), "/m4/bill/expense/voucher/del");
        return buildUrl(path, token);
    }

    public static String getDeleteAttachPCPageUrl(){
        String path = StringUtils.defaultIfBlank(ErStdConfig.get(KEY_DELETE_ATTACH_PAGE_PC), "/m4/fpzs/web/bill-attaches/v3");
        return buildUrl(path);
    }

    public static String getQueryAttachUrl(){
        String path = StringUtils.defaultIfBlank(ErStdConfig.get(KEY_QUERY_ATTACH), "/m4/fpzs/bill-attaches");
        return buildUrl(path);
    }

    /**
     * 影像删除-移动端页面地址，host使用移动端H5域名
     * @return
     */
    public static String getDeleteAttachMOBPageUrl(){
        String path = StringUtils.defaultIfBlank(ErStdConfig.get(KEY_DELETE_ATTACH_PAGE_MOB), "/m4-web/fpzs/bill-attachments");
        // Starts from the normal base builder, so scheme and reqid follow the usual rules, and
        // then replaces only the host with the mobile H5 domain.
        URIBuilder builder = getBaseBuilder(path, "");
        builder.setHost(ErStdConfig.getInvoiceMobH5Domain());
        return buildUrl(builder, path, "");
    }

    /**
     * 构造基础QueryBuilder
     * @param path 相对路径
     * @param token 令牌，为空时不拼接
     * @return
     */
    public static URIBuilder getBaseBuilder(String path, String token){
        URIBuilder uriBuilder = new URIBuilder();

        // 用户可通过配置否是https或者http
        String httpOfPC = ErStdConfig.get(KEY_HTTP_OF_PC);
        // Same rule as httpOrHttps, but URIBuilder takes the bare scheme name without "://".
        if (StringUtils.isBlank(httpOfPC) || !StringUtils.equals("http://", httpOfPC)) {
            uriBuilder.setScheme("https");
        } else {
            uriBuilder.setScheme("http");
        }
        uriBuilder.setHost(ErStdConfig.getInvoiceCloudApiDomain());
        uriBuilder.setPath(path);
        // 有token时才拼接access_token参数
        if(!StringUtils.isBlank(token)){
            // access_token is added only for a non-blank token, while reqid below is added on
            // every call, so two builds of the same path differ.
            uriBuilder.addParameter("access_token", token);
        }

        uriBuilder.addParameter("reqid", getRequestId());
        return uriBuilder;
    }


    public static String buildUrl(String path){
        // An empty token means the URL carries reqid only.
        return buildUrl(path,"");
    }

    public static String buildUrl(String path, String token) {
        // 获取base的QueryBuilder
        URIBuilder uriBuilder = getBaseBuilder(path, token);
        return buildUrl(uriBuilder, path, token);
    }

    public static String buildUrl(URIBuilder uriBuilder, String path, String token) {
        String reqUrl = "";
        try {
            // On a URISyntaxException the error is logged and an empty string is returned instead
            // of throwing, so callers must treat "" as a failed build.
            reqUrl = uriBuilder.build().toString();
        } catch (URISyntaxException e) {
            logger.error(e);
        }
        logger.info(String.format("发票云请求 url：%s", reqUrl));
        return reqUrl;
    }

    public static String getRequestId(){
        // nextInt(900) + 100 yields 100 to 999, always three digits, appended after the
        // millisecond time: time 12345 and random 678 give "12345678".
        int rand = random.nextInt(900) + 100;
        String reqId = String.format("%d%d",System.currentTimeMillis(),rand);
        return reqId;
    }


}
