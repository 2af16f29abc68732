/*
 * Reads standard configuration values by key and turns them into typed settings with per-key
 * defaults. A lookup passes through three layers in order: a per-thread cache, the shared cache
 * region er_stdconfig, and finally the er_stdconfig table queried by key for its value column.
 * Missing or blank values are cached too, as a sentinel object in the thread cache and as the text
 * NULL in the shared cache, so repeated lookups of absent keys don't reach the table. Most
 * accessors call get once, map null or blank to a default, then read the text as a boolean, number
 * or URL part.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.StdConfigConstant;

/**
 * 缓存标准配置
 */
public class ErStdConfig {

    /**
     * Host and port parsed from the httpProxy setting by getHttpProxy.
     */
    public static class ProxyAddr {
        public final String hostname;
        public final int port;

        public ProxyAddr(String hostname, int port){
            this.hostname = hostname;
            this.port = port;
        }
    }

    /**
     * Immutable width and height for the import invoice page, with a default of 900 by 640.
     */
    public static class PageSize {
        private final int width;
        private final int height;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public PageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * 标准配置在缓存中的模块
     */
    private static final String REGION = "er_stdconfig";

    /**
     * Sentinel stored in ThreadCache to record that a key has no value, so a cached miss can be
     * told apart from a key not yet looked up.
     */
    private static final Object NULL_OBJECT = new Object();

    private static final Log log = LogFactory.getLog(ErStdConfig.class);
    public static final String REPAYMENTBILL_RELATE_CASRECBILL = "repaymentbill_relate_casrecbill";
    public static final PageSize DEFAULT_IMPORT_INVOICE_PAGESIZE = new PageSize(900, 640);

    /**
     * A blank value falls back to StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE; non-numeric text
     * makes Integer.parseInt throw NumberFormatException.
     */
    public static final Integer getExpenseDateValue() {
        String str = ErStdConfig.get("ExpenseDateValue");
        return StringUtils.isBlank(str) ? StdConfigConstant.EXPENSE_DATE_VALUE_INVOICE : Integer.parseInt(str);
    }

    /**
     * 获取标准配置
     * @param key
     * @return
     */
    public static String get(String key) {
        // 从ThreadCache中获取管理配置
        String threadCacheKey = String.format("kd.fi.er.business.utils.ErStdConfig.get(%s)", key);
        String value = null;
        // A hit in the thread cache returns without touching the shared cache or the table, and
        // the sentinel maps back to null.
        if (ThreadCache.exists(threadCacheKey)) {
            Object obj = ThreadCache.get(threadCacheKey);
            if (obj == NULL_OBJECT) {
                value = null;
            } else {
                value = (String) obj;
            }
        } else {
            // On the first lookup in this thread, the result of _get is cached whether or not it
            // is null, and the log records only whether a value was found.
            value = _get(key);
            if (value == null) {
                // 空值也需要缓存，否则获取一个不存在的标准配置会给系统带来一定压力
                ThreadCache.put(threadCacheKey, NULL_OBJECT);
            } else {
                ThreadCache.put(threadCacheKey, value);
            }
            log.info("ErStdConfig--" + "key:" + key + ",hasValue:" + (value != null));
        }

        return value;
    }

    /**
     * 获取标准配置
     *
     * @param key
     * @return
     */
    private static String _get(String key) {
        // 常规缓存中获取
        String value = ErCacheUtils.get(REGION, key, String.class);

        // The text NULL, in any case, is the marker written below for a key with no usable value,
        // so it ends the lookup without a table query.
        if (StringUtils.equalsIgnoreCase(value, "NULL")) {
            return null;
        }

        // A blank cached value falls through to the table query.
        if (StringUtils.isNotBlank(value)) {
            return value;
        }

        // 从表中获取
        DynamicObject dyo = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter[]{new QFilter("key", "=", key)});
        // A missing row is recorded as NULL with the default release time, so the table isn't
        // queried again for this key while that entry lasts.
        if (dyo == null) {
            ErCacheUtils.put(REGION, key, "NULL");
            return null;
        }

        value = dyo.getString("value");
        // A value of only whitespace is treated like a missing row.
        if (value != null && !value.trim().equals("")) {
            ErCacheUtils.put(REGION, key, value);
            return value;
        } else {
            ErCacheUtils.put(REGION, key, "NULL");
            return null;
        }
    }

    /**
     * 设置标准配置，同时写数据库和缓存，仅在单元测试环境下生效
     *
     * @param key
     * @param value
     */
    public static void set(String key, String value) {
        // Does nothing outside unit test runs or when no row exists for the key. Only the first
        // loaded row is updated and the shared cache refreshed; this thread's cached entry for the
        // key is left as it is.
        if (ErStdConfig.isUnitTest()) {
            DynamicObject[] entities = BusinessDataServiceHelper.load("er_stdconfig", "value", new QFilter("key", "=", key).toArray());
            if (entities.length > 0) {
                entities[0].set("value", value);
                SaveServiceHelper.save(entities);
                ErCacheUtils.put(REGION, key, value);
            }
        }
    }

    /**
     * 获取标准配置并转换为布尔类型
     *
     * @param key
     * @return
     */
    public static boolean getBoolean(String key) {
        String value = ErStdConfig.get(key);
        // Boolean.parseBoolean is true only for the text true in any case, so values such as 1 or
        // yes give false.
        return value == null ? false : Boolean.parseBoolean(value);
    }

    /**
     * 判断是否为开发环境
     * @return
     */
    public static boolean isDev() {
        return getBoolean("intranet");
    }

    /**
     * 是否输出日志
     * @return
     */
    public static boolean isExportLog() {
        return getBoolean("isexportlog");
    }

    /**
     * 是否处于单元测试环境
     * @return
     */
    public static boolean isUnitTest() {
        // Both conditions must hold: the call stack must start in the unit test framework, and
        // disableUnitTest must not be true.
        return _isUnitTest() && !ErStdConfig.getBoolean("disableUnitTest");
    }

    private static boolean _isUnitTest() {
        // The last stack element is the outermost frame of the current thread, and its text must
        // begin with kd.bos.unittest; a thread rooted anywhere else gives false.
        StackTraceElement[] stackElements = Thread.currentThread().getStackTrace();
        String rootTrace = stackElements[stackElements.length - 1].toString();

        if (rootTrace.indexOf("kd.bos.unittest") == 0) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    /**
     * 是否为生产环境
     * @return
     */
    public static boolean isProduct() {
        // A blank or missing invoicecloud.not_prod means production; only a value that parses as
        // true switches to test.
        String not_prod = get("invoicecloud.not_prod");
        if (StringUtils.isBlank(not_prod)) {
            return true;
        } else {
            return !Boolean.parseBoolean(not_prod);
        }
    }

    /**
     * 获取发票云页面的参数
     * @return
     */
    public static String gridParam() {
        String defaultGridParam = "1100" ;
        String result = get("invoicecloud.gridParam");
        // A present value is trimmed. Only a missing key gives the default, because _get already
        // turns blank values into null.
        return result != null ? result.trim() : defaultGridParam;
    }

    /**
     * 混票专票是否需要合并
     * @return
     */
    public static boolean isMergedWhenSpecialInvoice() {
        String isMerged = get("invoicecloud.specialinvoicemerge");
        // Blank means merge; a set value merges only if it parses as true. The two merge settings
        // below follow the same rule.
        return StringUtils.isBlank(isMerged)? true : Boolean.parseBoolean(isMerged);
    }

    /**
     * (负数发票)余额扣减是否需要合并相同的报销项目
     * @return
     */
    public static boolean isMergeNegtiveInvoiceItem() {
        String isMergeNegtiveItem = get("invoicecloud.mergenegtiveinvoiceitem");
        return StringUtils.isBlank(isMergeNegtiveItem)? true : Boolean.parseBoolean(isMergeNegtiveItem);
    }

    /**
     * 机票发票是否需要合并
     * @return
     */
    public static boolean isMergedWhenAirplaneInvoice() {
        String isMerged = get("invoicecloud.airplaneinvoicemerge");
        return StringUtils.isBlank(isMerged)? true : Boolean.parseBoolean(isMerged);
    }

    /**
     * 获取标准配置 ，多人报销单
     * @return
     */
    public static boolean isCompanyMultiReimburser() {
        // Defaults to false; isValueTrue accepts only 0 and 1 as explicit values.
        return isValueTrue("scope_of_multi_reimburser", false);
    }

    /**
     * 根据key获取标准配置的值,不存在或没配置值取默认值
     * @param key

     * @return

     */
    public static boolean isValueTrue(String key, boolean defVal) {
        // Only 0 and 1 are recognized; blank and any other text fall back to defVal, e.g. a value
        // of true with defVal false gives false.
        String value = ErStdConfig.get(key);
        if(StringUtils.isBlank(value)){
            return defVal;
        }
        if ("0".equalsIgnoreCase(value)) {
            return false;
        }
        if ("1".equalsIgnoreCase(value)) {
            return true;
        }
        return defVal; // 其他情况返回默认值
    }

    /**
     * 从标准配置获取整型，标准配置不存在或没有配置值取默认值
     * @param key              标准配置key
     * @param defaultIntValue  默认值
     * @return

     */
    public static int getIntValue(String key, int defaultIntValue) {
        String intValue = ErStdConfig.get(key);
        // Non-blank text that isn't an integer throws NumberFormatException instead of using the
        // default.
        return StringUtils.isBlank(intValue) ? defaultIntValue : Integer.parseInt(intValue);
    }

    /**
     * 是否启动对账单影像消息通信
     * @return
     */
    public static boolean isImageNotify() {
        String imageNotify = get("invoicecloud.imageNotify");
        // Requires the exact lowercase text true; TRUE or a missing key gives false.
        return StringUtils.equals("true",imageNotify);
    }

    /**
     * 获取云之家H5页面访问协议http/https
     * @return
     */
    public static String isHttpOfPC() {
        String http = get("invoicecloud.httpOfPC");
        if (StringUtils.isBlank(http) || !StringUtils.equals(http, "http://")) {
            http = "https://";
        }

        return http;
    }

    /**
     * 影像云虚拟条码 随机码信息查询web接口
     * @return
     */
    public static String queryInvoic() {
        return get("invoicecloud.queryInvoice");
    }
    /**
     * 是否在H5页面中展示发票
     * @return
     */
    public static boolean isShowInvoiceInH5() {
        String isShowInvoiceInH5Str = get("invoicecloud.isShowInvoiceInH5");
        return StringUtils.isBlank(isShowInvoiceInH5Str)? false : Boolean.parseBoolean(isShowInvoiceInH5Str);
    }

    /**
     * 获取发票云的API接口地址的域名（精确到http/https://以后部分）
     * @return
     */
    public static String getInvoiceCloudApiDomain() {
        // The production flag picks between the _prod and _test domain keys; the other isProduct
        // switches below choose keys the same way.
        return isProduct() ? get("invoicecloud.domain_prod") : get("invoicecloud.domain_test");
    }

    /**
     * 获取影像云H5通用平台的域名
     * @return
     */
    public static String getInvoiceMobH5Domain() {
        return isProduct() ? get("invoicecloud.prod.mobh5.domain") : get("invoicecloud.test.mobh5.domain");
    }

    /**
     * 获取单据关联发票进行展示页面
     * @return
     */
    public static String getShowInvoiceListInMobH5Url() {
        String domain = getInvoiceMobH5Domain();
        String relativeUrl = get("invoicecloud.mobh5.invoicelisturl");
        // The URL is protocol + domain + relative path joined directly, so the stored parts must
        // carry their own separators; a missing part appears as the text null.
        return getInvoiceIframeUrlProtocal() + domain + relativeUrl;
    }

    /**
     * 获取展示全部发票进行展示页面
     * @return
     */
    public static String getShowAllInvoiceListInMobH4Url() {
        String domain = getInvoiceMobH5Domain();
        String relativeUrl = get("invoicecloud.mobh5.allinvoicelisturl");
        return getInvoiceIframeUrlProtocal() + domain + relativeUrl;
    }

    /**
     * 获取预算返回前端的额外属性
     * @return
     */
    public static String getBudgetPropExt() {
        String strval = get("budget_prop_ext");
        return StringUtils.isBlank(strval) ? "" : strval;
    }

    /**
     * 获取发票云的解绑token
     * @return
     */
    public static String getInvoiceUnbindAuthCode() {
        return isProduct() ? get("invoicecloud_auth_code") : get("invoicecloud_auth_code_test");
    }

    /**
     * 获取发票云的解绑src
     * @return
     */
    public static String getInvoiceUnbind() {
        return isProduct() ? get("invoicecloud_unbind_src") : get("invoicecloud_unbind_src_test");
    }

    /**
     * 获取是否抵扣
     * @return
     */
    public static boolean getInvoiceCloudDeductible() {
        String  deductible = get("invoicecloud.Deductible");
        return StringUtils.equals(deductible,"true");
    }

    /**
     * Returns the id of the first enabled record whose number field, as named by itemEnum, equals
     * the configured value; a blank value, the text false or no match gives null.
     */
    public static Long getInvoiceCloudOtherCharges(ItemEnum itemEnum) {
        String otherChargesNumber = get("invoicecloud.othercharges");
        if(StringUtils.isNotBlank(otherChargesNumber)){
            if(!StringUtils.equals(otherChargesNumber,"false")){
                QFilter qf1 = new QFilter(itemEnum.getNumberName(), "=", otherChargesNumber);
                // Only records whose enable field is 1 are matched.
                QFilter qf2 = new QFilter("enable","=","1");
                DynamicObjectCollection dc = QueryServiceHelper.query(itemEnum.getEntityName(),"id", new QFilter[]{qf1,qf2});
                if(dc.size()>0){
                    DynamicObject dobj = dc.get(0);
                    return dobj.getLong("id");
                }
            }
        }
        return null;
    }

    /**
     * 获取应用来源
     * @return
     */
    public static String getApp() {
        return StringUtils.defaultIfBlank(get("invoicecloud.app"), "yunzhijia");
    }

    /**
     * 获取影像云导入页面的url
     * @return
     */
    public static String getImportInvoiceUrlInMobH5() {
        String domain = getInvoiceMobH5Domain();
        return getInvoiceIframeUrlProtocal() + domain + get("invoicecloud.mobh5.importinvoice");
    }

    /**
     * 获取影像云从发票包导入页面的url
     * @return
     */
    public static String getImportInvoiceFromInvoicePackage() {
        String domain = getInvoiceMobH5Domain();
        return getInvoiceIframeUrlProtocal() + domain + get("invoicecloud.mobh5.invoicePackage");
    }

    /**
     * 占账额度控制是否包含下级组织
     * @return
     */
    public static boolean getIncludeSubCompanyForReimburseAmount() {
        String isMerged = get("er_reimburseamount.includeSubCompany");
        return StringUtils.isBlank(isMerged)? false : Boolean.parseBoolean(isMerged);
    }

    /**
     * 从标准配置表获取发票批量校验接口的URL
     * @return
     */
    @Deprecated
    public static String getInvoiceValidateUrl() {
        String domain = getInvoiceCloudApiDomain() ;
        return "https://" + domain + get("invoicecloud.validate.url");
    }

    public static PageSize getImportInvoicePageSize() {
        String pageSize = get("invoicecloud.importinvoice.pagesize");

        // A configured value must be width,height, e.g. 1024, 768 gives 1024 by 768 after each
        // part is trimmed; fewer than two parts or non-numeric parts throw.
        if (StringUtils.isBlank(pageSize)) {
            return DEFAULT_IMPORT_INVOICE_PAGESIZE;
        } else if (pageSize == null) {
            return new PageSize(0, 0);
        } else {
            String[] pageSizeParam = pageSize.split(",");
            return new PageSize(Integer.parseInt(pageSizeParam[0].trim()), Integer.parseInt(pageSizeParam[1].trim()));
        }
    }

    /**
     * 获取标准配置，导入发票是否必填报销项目
     * @return
     */
    public static boolean getInvoiceMustWithExpense(){
        String getInvoiceMustWithExpense = ErStdConfig.get("invoiceinfo.without.expenseitem.must");
        // Anything but the exact text false, including a missing key, makes the expense item
        // required.
        return !StringUtils.equals(getInvoiceMustWithExpense,"false");
    }

    public static String getInvoiceRelationItemFactor() {
        return ErStdConfig.get("invoice.relation.item.factor");
    }

    public static ProxyAddr getHttpProxy() {
        String httpProxy = get("httpProxy");
        // No proxy is set when the value is missing or blank.
        if (httpProxy == null || httpProxy.trim().equals("")) {
            return null;
        }

        String[] values = httpProxy.trim().split(":");
        // Exactly one colon is required: host:8080 gives host and port 8080, while a value with a
        // second colon is rejected.
        if (values.length != 2) {
            throw new RuntimeException(ResManager.loadKDString("er_stdconfig后台表中，httpProxy参数格式不对，应当为：hostname:port。",
                    "ErStdConfig_0", "fi-er-business",new Object[0]));
        }

        // A non-numeric port throws NumberFormatException.
        ProxyAddr proxyAddr = new ProxyAddr(values[0], Integer.parseInt(values[1]));
        return proxyAddr;
    }

    /**
     * 获取标准配置，导入发票的发票，是否必须保证与关联发票是同一张类型
     * @return
     */
    public static boolean isMustSameInvoiceTypeInRelatingInvoice() {
        String isMustSameTypeStr = get("invoicecloud.isMustSameInvoiceTypeInRelatingInvoice");
        return StringUtils.isBlank(isMustSameTypeStr)? false : Boolean.parseBoolean(isMustSameTypeStr);
    }

    /**
     * 获取单据锁的应用id列表（逗号分隔）
     * @return
     */
    public static List<String> getBillLockAppId() {

        List<String> appIds = new ArrayList<>(2);
        String billlockappid = get("billlockappid");
        // Blank gives an empty list. Otherwise the value is split on the ASCII comma or the
        // full-width comma, e.g. a, b，c gives a, b and c; adjacent commas leave an empty string in
        // the list.
        if(!StringUtils.isNotBlank(billlockappid)){
            return appIds;
        }
        String [] appIdStrs = billlockappid.split(",|，");
        for(String appIdStr:appIdStrs){
            appIds.add(appIdStr.trim());
        }
        return appIds;
    }

    /**
     * 额度为0时是否管控
     * @return
     */
    public static boolean quotaZeroIsCtrl() {
        String isMustSameTypeStr = get("reimctl.quotaIsZero.noCtrl");
        // True only when reimctl.quotaIsZero.noCtrl is exactly false; a missing key gives false.
        boolean result =  StringUtils.equals(isMustSameTypeStr, "false");
        return result;
    }


    /**
     * 是否启用历史发票数据【未结算】自动变为【未使用】
     * @return
     */
    public static boolean isSetInvoiceStatusUnusedWhenUnsubmit() {
        String isSetStr = get("invoicecloud.isSetInvoiceStatusUnusedWhenUnsubmit");
        // Defaults to true when blank.
        return StringUtils.isNotBlank(isSetStr)? Boolean.parseBoolean(isSetStr) : true;
    }

    /**
     * 导入发票分摊误差清除标准
     */
    public static BigDecimal taxDifferenceClear() {
        String isTaxDifferenceValidate = get("invoice.tax.difference.clear");
        // Blank gives zero; other text is trimmed and parsed, and anything that isn't a decimal
        // throws NumberFormatException.
        BigDecimal bigDecimal = StringUtils.isBlank(isTaxDifferenceValidate) ? BigDecimal.ZERO : new BigDecimal(isTaxDifferenceValidate.trim());
        return bigDecimal;
    }
    /**
     * 导入发票分摊误差验证标准
     */
    public static boolean isTaxDifferenceValidate() {
        String isTaxDifferenceValidate = get("invoice.tax.difference");
        return StringUtils.equals("true",isTaxDifferenceValidate);
    }

    /**
     * 导入发票税额分摊方式
     */
    public static String taxShareType() {
        String taxShareType = get("invoicecloud.tax.distribution");
        // Blank falls back to 1.
        return StringUtils.isBlank(taxShareType)?"1":taxShareType;
    }

    /**
     * 获取标准额度查询配置
     */
    public static boolean standardQuotaQuery(){
        String isStandardQuotaQuery = get("Standardquotaquery");
        return !StringUtils.equals("false",isStandardQuotaQuery);
    }

    /**
     * 获取影像云H5对接模式
     */
    public static String getDockingMode(){
        String dockingMode = get("invoicecloud.mobh5.dockingMode");
        // isBlank also covers null: blank gives the text false, otherwise the trimmed value is
        // returned.
        return (dockingMode == null || StringUtils.isBlank(dockingMode))? "false": dockingMode.trim();
    }

    /**
     * 影像云H5导入影像云微信卡券
     * @return import
     * false不导入，true导入
     */
    public static String includeWechatCardInInvoicePackage(){
        String includeWechatCard = get("invoicecloud.mobh5.wechatCard");
        return includeWechatCard != null && StringUtils.isNotBlank(includeWechatCard)? includeWechatCard.trim(): "false";
    }

    /**
     * 影像云池子过滤规则
     * @return import
     */
    public static String getRecordPoolDrawFilter(){
        String value = get("record.pool.draw.filter");
       // Only 1 and 2 pass through; anything else, including a missing key, becomes 0.
       return !StringUtils.equals(value,"1") && !StringUtils.equals(value,"2")?"0": value;
    }

    /**
     * 影像云内嵌iframe url 协议 默认https，兼容http
     * @return
     */
    public static String getInvoiceIframeUrlProtocal() {
        String protocol = get("invoicecloud.httpOfIframUrl");
        protocol = StringUtils.defaultIfBlank(protocol, "https://").trim();

        return protocol;
    }

    /**
     * 报销单导入发票，是否调起影像云小程序
     * @return
     */
    public static Boolean isInvokeMiniProgramInImportInvoice(){
        String invokeMiniStr = get("invokeMiniProgram");
        // Missing or blank means invoke; otherwise Boolean.valueOf of the trimmed text is used, so
        // only true in any case turns it on.
        return (invokeMiniStr == null || StringUtils.isBlank(invokeMiniStr))? true : Boolean.valueOf(invokeMiniStr.trim());
    }
    /**
     * 默认为差旅报销单，可配置差标版本的报销单formid
     * @return
     */
    public static String getExtTripReimFormId(String formId) {
        // The form id itself is the lookup key; with no mapping, the form id is returned
        // unchanged.
        String extFormId = get(formId);
        return StringUtils.isBlank(extFormId) ? formId : extFormId;
    }

    public static String getDeductibleOfTaxPayerType() {
        String deductibleOfTaxPayerType = get("deductible.of.tax.payer.type");
        // Blank falls back to all.
        return StringUtils.isBlank(deductibleOfTaxPayerType) ? "all" : deductibleOfTaxPayerType;
    }

    /**
     * 明细和预提单分录借方金额差异标准
     * @return
     */
    public static BigDecimal getAccentryDiffRange(){
        String getAccentryDiffRange = get("accentryDiffRange");
        // Blank gives zero; non-decimal text throws NumberFormatException.
        return StringUtils.isBlank(getAccentryDiffRange) ? BigDecimal.ZERO : new BigDecimal(getAccentryDiffRange.trim());
    }

    /**
     * 影像云生单时回传计算类型
     * @return
     */
    public static Integer getPostBackTeype(){
        String postBackTeype = ErStdConfig.get("invoice.postback.offsetamount");
        // Only 1 and 3 are parsed; any other value, including a missing key, becomes 2.
        return  !StringUtils.equals(postBackTeype,"3") && !StringUtils.equals(postBackTeype,"1") ? 2: Integer.parseInt(postBackTeype);
    }

    /**
     * 获取增值税公式拆分计算方式
     * @return
     */
    public static String getApproveTaxFormulaType() {
        return ErStdConfig.get("approvetax.formula");
    }

    /**
     * 导入发票0金额税种生单配置
     * @return
     */
    public static String getInvoiceZeroAmountCreateItem() {
        String invoiceZeroAmountCreateItem = ErStdConfig.get("invoice.zeroamount.createitem");
        // Only 1 passes through; anything else gives 0.
        return StringUtils.equals(invoiceZeroAmountCreateItem,"1")?invoiceZeroAmountCreateItem:"0";
    }

    /**
     * 是否显示模拟生成发票进行导入,PC端
     * @return
     */
    public static boolean getShowImportInvoiceDataSimulatorPC() {
        String invoiceShowSimulator = get("invoice.show.simulator.pc");
        return StringUtils.equals("true",invoiceShowSimulator);
    }

    /**
     * 是否显示模拟生成发票进行导入,移动端
     * @return
     */
    public static boolean getShowImportInvoiceDataSimulatorMOB() {
        String invoiceShowSimulator = get("invoice.show.simulator.mob");
        return StringUtils.equals("true",invoiceShowSimulator);
    }

    /**
     * 获取标准配置，占账额度表加入控制逻辑
     * @return
     */
    public static boolean getIsCoverAuditForReimburseAmount() {
        String iscover = get("er_reimburseamount.iscover");
        // Blank gives false; other text counts only if it parses as true.
        return StringUtils.isBlank(iscover)? false : Boolean.parseBoolean(iscover);
    }

    /**
     * 复制业务分录的数量，未配置时为1
     * @return
     */
    public static int getNumCopyAccountEntry() {
        String copyNum = get("iscopyaccountentry");
        // Blank gives 1; non-numeric text throws NumberFormatException.
        return StringUtils.isBlank(copyNum)? 1 : Integer.parseInt(copyNum);
    }

    /**
     * 获取票据信息贷方金额是否显示，默认显示
     * @return
     */
    public static final boolean getInvoicesCredits() {
        String invoicesCredits = ErStdConfig.get("Invoices.credits");
        return StringUtils.isBlank(invoicesCredits)? true : Boolean.parseBoolean(invoicesCredits);
    }

    /**
     * 拉单时，是否生成项目立项单关联信息，默认生成
     * @return
     */
    public static String getApplyprojectbillRelated() {
        String value = get("ApplyprojectbillRelated");
        // Only a missing key gives 1, since _get returns null for blank values; a present value is
        // trimmed.
        return value!= null ?  value.trim() : "1";
    }

    /**
     * 授权控制日期字段
     * @return
     */
    public static String getQuotaDateField() {
        String quotaDateField = "expenseentryentity.happendate";
        // Only the value 2 switches to bizdate; anything else keeps the expense entry happendate.
        if("2".equals(ErStdConfig.get("quotaDateField"))){
            quotaDateField = "bizdate";
        }
        return quotaDateField;
    }
    /**
     * 框架合同是否推送
     * @return
     */
    public static boolean getFrameworkcontractpushtopub() {

        String value = ErStdConfig.get("frameworkcontractpushtopub");
        // Requires the exact lowercase text true, so TRUE gives false here, unlike with
        // getBoolean.
        return StringUtils.equals(value,"true");
    }

    /**
     * 合同是否启用截止日期控制
     * @return
     */
    public static boolean getContractDeadlineControl() {

        String value = ErStdConfig.get("contractdeadlinecontrol");
        return StringUtils.equals(value,"true");
    }

    /**
     * 采购合同是否保留费用合同字段
     * @return
     */
    public static boolean getPurcontractIscErcontract() {

        String value = ErStdConfig.get("isreserveiscclounm_contract");
        return StringUtils.equals(value,"true");
    }

    /**
     * 是否保存调用影像，默认开启
     */
    public static boolean isSaveInvokeImage(){
        String value = ErStdConfig.get("saveInvokeImage");
        // On unless the value is exactly false.
        return !StringUtils.equals(value,"false");

    }


    /**
     * 是否展示绑定发票，默认开启
     */
    public static boolean isShowBindingInvoice(){
        String value = ErStdConfig.get("showBindingInvoice");
        // On unless the value is exactly false, including when the key is missing.
        return !StringUtils.equals(value,"false");

    }
}
