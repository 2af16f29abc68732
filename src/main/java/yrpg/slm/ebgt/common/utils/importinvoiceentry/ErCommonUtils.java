/*
 * Provides static helpers for expense and invoice code: company-level parameter lookup, string and
 * collection utilities, money and date formatting, and form or model adjustments. Most parameter
 * accessors go through getEMParameter, which loads a company's whole parameter map once per thread
 * and keeps it in ThreadCache. Each accessor then reads one lower-cased key and applies its own
 * default when the key is absent. getFAParameter and getEMParameterUpdate skip the thread cache
 * and read the platform cache on every call. The remaining helpers hold no shared state apart from
 * the "er" AppCache region and the page caches passed in.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Month;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;

public class ErCommonUtils {

    private static final Log log = LogFactory.getLog(ErCommonUtils.class);

    /**
     * Sentinel put into ThreadCache when the platform returns no parameter map, so a later call
     * can tell "looked up, found nothing" apart from "never looked up" and does not query again.
     */
    private static final Object NULL_OBJECT = new Object();

    /**
     * Prefix of the per-thread cache key; getEMParameter appends ",companyId", so each company
     * gets its own cached parameter map within a thread.
     */
    private static final String THREAD_CACHE_KEY = "kd.fi.er.business.utils.ErCommonUtils.getEMParameter(long, String)";

    public static final int RESEND_COUNT = 1;

    /**
     * 是否是研发环境
     * @return
     */
    public static boolean isResearchEnvironment() {
        // Checks whether the tenant id occurs as text anywhere in the comma-joined list of names,
        // rather than comparing it against each name in turn.
        String tenantId = RequestContext.get().getTenantId();
        String researchEnvs = String.join(",",
                "tenant_devfi_dev",
                "tenant_devfi_test",
                "tenant_patchfi_dev",
                "tenant_feature_sit_fi_dev",
                "baseline_a",
                "baseline_b",
                "baseline_c");
        return researchEnvs.contains(tenantId);
    }

    public static Long genBillIdIfNotExist(IDataModel dataModel) {
        // Delegates to the DynamicObject overload using the model's root data entity.
        return genBillIdIfNotExist(dataModel.getDataEntity());
    }

    public static Long genBillIdIfNotExist(DynamicObject dataEntity) {
        // A pk of null or 0 means the bill has no id yet; only then is a new id generated by the
        // ORM for the entity's type and written to "id". Later calls see the stored id and return
        // it unchanged.
        Long billId = (Long) dataEntity.getPkValue();
        if (billId == null || Objects.equals(billId, 0L)) {
            billId = ORM.create().genLongId(dataEntity.getDataEntityType());
            dataEntity.set("id", billId);
        }
        return billId;
    }

    /**
     * 字符串连接. 顺序按照数组顺序进行拼接,加入指定分隔符
     *
     * @param arr
     * @param separator
     *            分隔符
     * @return
     */
    public static String join(String[] arr, String separator) {
        // Appends every element followed by the separator, then cuts the text at the last
        // separator. For {"a","b"} and "," this builds "a,b," and returns "a,b". An empty array
        // leaves the builder empty and returns null.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < arr.length; i++)
            sb.append(arr[i]).append(separator);
        return sb.length() > 0 ? sb.substring(0, sb.lastIndexOf(separator)) : null;
    }

    /**
     * 字符串连接. 顺序按照集合顺序进行拼接,加入指定分隔符
     *
     * @param arr
     * @param separator
     *            分隔符
     * @return
     */
    public static String join(Collection arr, String separator) {
        // Same cut-at-last-separator scheme as the array version; elements go through
        // StringBuilder.append, so a null element becomes "null". An empty collection returns
        // null.
        StringBuilder sb = new StringBuilder();
        for (Object obj : arr) {
            sb.append(obj).append(separator);
        }
        return sb.length() > 0 ? sb.substring(0, sb.lastIndexOf(separator)) : null;
    }

    /**
     * 字符串连接. 顺序按照数组顺序进行拼接,加入指定分隔符
     * 此方法不能修改参数中的任何内容
     *
     * @param separator
     *            分隔符
     * @param arr
     * @return
     */
    public static String join(String separator, String... arr) {
        // Clones the varargs array before delegating, so the caller's array is never handed to the
        // other join overload.
        String[] arrnew = arr.clone();
        return join(arrnew, separator);
    }

    public static Long getPk(Object entity) {
        // Accepts an entity, a Long or an Integer; an Integer is widened through its string form,
        // and any other type, including null, gives null.
        if (entity instanceof DynamicObject) {
            return (Long) ((DynamicObject) entity).getPkValue();
        } else if (entity instanceof Long) {
            return (Long) entity;
        } else if (entity instanceof Integer) {
            return Long.valueOf(entity.toString());
        } else {
            return null;
        }
    }

    /**
     * 把一个对象转换成json字符串
     *
     * @param obj—需要转换成json带转换的对象
     * @return 包好json内容的字符串
     */
    public static String pojo2Json(Object obj) {
        try {
            // A new mapper is built on each call. NON_NULL leaves properties whose value is null
            // out of the JSON, and any checked exception is rethrown wrapped in a
            // RuntimeException.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static <T> T json2Pojo(Class<T> type, String json) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // Parse failures are rethrown wrapped in a RuntimeException rather than returned as
            // null.
            return objectMapper.readValue(json, type);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 判断map是否为空
     *
     * @param map
     * @return
     */
    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    /**
     * 判断集合是否为空
     *
     * @param collection
     * @return
     */
    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.size() == 0;
    }

    /**
     * 判断数组是否为空
     *
     * @param arr
     * @return
     */
    public static boolean isEmpty(Object[] arr) {
        return arr == null || arr.length == 0;
    }

    public static Map key2Map(Collection collection) {
        // Builds a map whose keys and values are the same elements, so callers can test membership
        // with containsKey; duplicate elements collapse into one entry.
        Map map = Maps.newHashMapWithExpectedSize(collection.size());
        for (Object value : collection) {
            map.put(value, value);
        }
        return map;
    }

    public static Map key2Map(Object[] arr) {
        Map map = Maps.newHashMapWithExpectedSize(arr.length);
        for (Object value : arr) {
            map.put(value, value);
        }
        return map;
    }

    /**
     * 在list中剔除指定的元素
     *
     * @param filterList
     *            过滤list
     * @param list
     *            需要过滤的list
     * @return
     */
    public static List filter(List filterList, List list) {
        // Keeps the elements of list that are not in filterList, preserving their order and
        // duplicates. With filterList [2] and list [1,2,3,2] the result is [1,3].
        List retList = new ArrayList();
        Map filterMap = key2Map(filterList);
        for (Object obj : list) {
            if (!filterMap.containsKey(obj))
                retList.add(obj);
        }
        return retList;
    }

    /**
     * 在数组中剔除指定的元素
     *
     * @param filterArr
     *            过滤数组
     * @param arr
     *            需要过滤的数组
     * @return
     */
    public static Object[] filter(Object[] filterArr, Object[] arr) {
        List retList = new ArrayList();
        // Same as the list version, but it returns an Object array built from the kept elements.
        Map filterMap = key2Map(filterArr);
        for (Object obj : arr) {
            if (!filterMap.containsKey(obj))
                retList.add(obj);
        }
        return retList.toArray();
    }

    /**
     * 根据公司ID获取查账类型
     *
     * @param companyId
     * @return
     */
    public static Object getLoanCheckType(long companyId) {
        String defaultLoanCheckType = "2";
        // Reads parameter er010 for the company; when it is absent the fixed default "2" is
        // returned, otherwise the stored value's string form.
        Object loanCheckType = getEMParameter(companyId, "er010");
        return loanCheckType == null ? defaultLoanCheckType : loanCheckType.toString();
    }

    /**
     * 根据公司ID判断是否启用差旅标准
     * 该方法已废弃
     *
     * @param companyId
     * @return
     */
    @Deprecated
    public static boolean getEnableTripStandard(long companyId) {
        return SystemParamterUtil.isEnableTripStandard(companyId);
    }

    /**
     * 设置出差申请单中所有行的状态值
     * @param bill
     * @param billState
     */
    @Deprecated
    public static void updateBillEntryState(DynamicObject bill, String billState) {
        // Writes the same state value into every row of the tripentry collection; an empty
        // collection leaves the bill unchanged.
        DynamicObjectCollection tripenrtys = bill.getDynamicObjectCollection("tripentry");
        for (DynamicObject tripenrty : tripenrtys) {
            tripenrty.set("tripentrystatus", billState);
        }
    }

    /**
     * 根据公司ID获取补贴天数
     *
     * @param companyId
     * @return
     */
    @Deprecated
    public static int getSubsidiesDays(long companyId) {
        Object value = getEMParameter(companyId, "subsidiesdays");
        // An absent value gives 0; a present value must parse as an int, or Integer.parseInt
        // throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /**
     * 从缓存中移除
     *
     * @param key
     */
    public static void removeKeyFromAppCache(String key) {
        // All three AppCache helpers work on the same "er" region, so a key put here is visible to
        // getKeyValueFromAppCache and removed by removeKeyFromAppCache.
        AppCache.get("er").remove(key);
    }

    /**
     * 从缓存中添加
     *
     * @param key
     * @param value
     */
    public static void putKeyValueToAppCache(String key, Object value) {
        AppCache.get("er").put(key, value);
    }

    /**
     * 从缓存中获取
     *
     * @param key
     * @param clazz
     * @return
     */
    public static <T> T getKeyValueFromAppCache(final String key, final Class<T> clazz) {
        final T t = AppCache.get("er").get(key, clazz);
        return t;
    }

    /**
     * 根据org获取公司id
     *
     * @param orgId
     * @return
     */
    public static Long getCompanyIdByOrgId(Long orgId) {
        // Takes "id" from the company map the org service returns for the given org.
        return (Long) OrgUnitServiceHelper.getCompanyfromOrg(orgId).get("id");
    }

    /**
     * 是否在报销单之后报账，默认为是（1），配置在出差结束后可以添加报销单，
     * 否则出差结束之后不允许添加报销单,0:否, 1:是
     *
     * @param companyId
     * @return
     */
    public static int getEnableInvoiceAfterReimburse(long companyId) {
        Object emParameter = getEMParameter(companyId, "invoiceAfterReimburse");
        // Defaults to 1 when the parameter is absent; a stored value must be an integer string.
        return emParameter != null ? Integer.parseInt(emParameter.toString()) : 1;
    }

    /**
     * 是否报账完成后才能支付，默认为否(0)，即不能在出差结束或者报销单审批通过后才可以支付借款，
     * 则可以在出差单审批通过后支付借款,0:否, 1:是
     *
     * @param companyId
     * @return
     */
    public static int getEnablePayAfterInvoice(long companyId) {
        Object emParameter = getEMParameter(companyId, "payAfterInvoice");
        // Defaults to 0 when the parameter is absent.
        return emParameter != null ? Integer.parseInt(emParameter.toString()) : 0;
    }

    /**
     * 是否允许变更费用承担
     * 0:否,1:是
     * 该方法已废弃
     * @param companyId
     * @return
     */
    @Deprecated
    public static int getEnableAlterCostBear(long companyId) {
        Object emParameter = getEMParameter(companyId, "alterCostBear");
        // Defaults to 0 when the parameter is absent; getAlterCostBearFromPageCache treats only 1
        // as enabled.
        return emParameter != null ? Integer.parseInt(emParameter.toString()) : 0;
    }

    /**
     * 费用承担明细展示方式，默认为多人展示(1) 0：单人展示 1：多人展示
     *
     * @param companyId
     * @return
     */
    public static int getExpenseAssumeShowTypes(long companyId) {
        Object emParameter = getEMParameter(companyId, "expensesassumeshowtypes");
        // Defaults to 1, multi-person display, when the parameter is absent.
        return emParameter != null ? Integer.parseInt(emParameter.toString()) : 1;
    }

    /**
     * 根据公司是否开启了该参数返回true或false
     *
     * @param companyId
     * @param entityType
     * @return
     */
    public static boolean storageLimits(Long companyId, String entityType) {
        // The parameter holds a comma-separated list of entity names and is cast to String. The
        // result is true only when entityType equals one of the split items exactly; "a,b" with
        // "b" gives true, but "ab" does not match "a".
        String value = (String) getEMParameter(companyId, "storageLimits");
        if (value != null && StringUtils.isNotEmpty(value)) {
            List<String> billList = Arrays.asList(value.split(","));
            return billList.contains(entityType);
        }
        return false;
    }

    public static Object getEMParameter(long companyId, String parameterName) {
        // 首先从本地缓存获取
        String key = String.format("%s,%s", THREAD_CACHE_KEY, companyId);
        Object paramData = null;
        Object value = null;
        if (ThreadCache.exists(key)) {
            paramData = ThreadCache.get(key);
            log.info("费用获取参数>>>>缓存命中 key{}paramData{}", key, paramData);
            // Turns the sentinel back into null, so a company without parameters yields null for
            // every name without querying the platform again.
            if (paramData == NULL_OBJECT) {
                paramData = null;
            }
            if (paramData != null) {
                value = ((Map) paramData).get(parameterName.toLowerCase());
            }
            return value;
        } else {
            // 从平台返回缓存获取
            AppParam appParam1 = getAppParam(companyId);
            // Cache miss: loads the map from the platform parameter cache and stores it, or the
            // sentinel, in the thread cache before reading the value.
            paramData = SystemParamServiceHelper.loadAppParameterFromCache(appParam1);
            if (paramData == null) {
                ThreadCache.put(key, NULL_OBJECT);
            } else {
                ThreadCache.put(key, paramData);
            }
            if (paramData != null) {
                value = ((Map) paramData).get(parameterName.toLowerCase());
            }
            log.info("费用获取参数>>>> companyId: " + companyId + ", parameterName : " + parameterName + ", value : "
                    + (value == null ? "" : value));
            return value;
        }
    }

    /**
     * 获取固资参数，跟直接从平台获取相同参数的区别在于不存
     *
     * @param companyId
     * @param parameterName
     * @return
     */
    public static Object getFAParameter(long companyId, String parameterName) {
        // Uses a separate app id and does not touch ThreadCache, so each call queries the platform
        // parameter cache again.
        Object paramData = null;
        log.info("开始调用接口获取paramData>>>> companyId: " + companyId);
        // 从平台返回缓存获取
        AppParam appParam2 = getFaParam(companyId);
        paramData = SystemParamServiceHelper.loadAppParameterFromCache(appParam2);
        log.info("结束调用接口获取paramData>>>> companyId: " + companyId);
        Object value = null;
        if (paramData != null) {
            value = ((Map) paramData).get(parameterName.toLowerCase());
        }
        log.info("固定资产获取参数>>>> companyId: " + companyId + ", parameterName : " + parameterName + ", value : "
                + (value == null ? "" : value));
        return value;
    }

    /**
     * 是否需要影像上传
     * @param imageParam
     * @param company
     * @param isNoInvoice
     * @param isAllInvoice
     * @return
     */
    public static boolean isNeedImageScan(boolean imageParam, DynamicObject company, boolean isNoInvoice,String isAllInvoice) {
        // Paperless reporting is only checked when a company is given; without a company it counts
        // as off.
        boolean paperlessParam = false;
        if (company != null) {
            Long companyId = (Long) company.getPkValue();
            paperlessParam = SystemParamterUtil.isPaperlessReport(companyId);
        }
        // Returns false only when image scanning is on, paperless reporting is on, and the bill
        // has no invoice or isAllInvoice is "1" or "0". For example, (true, company with paperless
        // on, false, "1") gives false, while imageParam false always gives true.
        if (imageParam) {
            // 1.未启用无纸化, 则返回需要影像扫描
            if (!paperlessParam) {
                return true;
            }

            // 2.启用无纸化, 且单据无发票或部分/全部无发票时, 不需要影像上传
            if (paperlessParam && (isNoInvoice || StringUtils.equals(isAllInvoice, "1") || StringUtils.equals(isAllInvoice, "0"))) {
                return false;
            }
        }
        // 其他都需要影像上传
        return true;
    }

    /**
     * 是否需要影像上传
     * @param imageParam
     * @param company
     * @param isNoInvoice
     * @param isAllInvoice
     * @param needUploadInvoice
     * @return
     */
    public static boolean isNeedImageScan(boolean imageParam, DynamicObject company, boolean isNoInvoice,String isAllInvoice,boolean needUploadInvoice) {
        boolean paperlessParam = false;
        if (company != null) {
            Long companyId = (Long) company.getPkValue();
            paperlessParam = SystemParamterUtil.isPaperlessReport(companyId);
        }
        // Same decision as the four-argument version, except that the case which would return
        // false there returns needUploadInvoice instead.
        if (imageParam) {
            // 1.未启用无纸化, 则返回需要影像扫描
            if (!paperlessParam) {
                return true;
            }

            // 2.启用无纸化, 且单据无发票或部分/全部无发票时, 由needUploadInvoice决定
            if (paperlessParam && (isNoInvoice || StringUtils.equals(isAllInvoice, "1") || StringUtils.equals(isAllInvoice, "0"))) {
                return needUploadInvoice;
            }
        }
        // 其他都需要影像上传
        return true;
    }

    /**
     * 获取费用的最新的参数
     *
     * @param companyId
     * @param parameterName
     * @return
     */
    public static Object getEMParameterUpdate(Long companyId, String parameterName) {
        // Reads straight from the platform parameter cache and skips ThreadCache, so a value
        // cached earlier in the same thread is not used here.
        AppParam appParam1 = getAppParam(companyId);
        Map<String, Object> appParaCache = SystemParamServiceHelper.loadAppParameterFromCache(appParam1);
        return appParaCache.get(parameterName.toLowerCase());
    }

    public static void saveEMParameter(long companyId, String parameterName, Object value) {
        // 更新库中的参数
        AppParam appParam = getAppParam(companyId);
        // Updates the loaded map and saves the whole map back, so every other parameter of the
        // company is written again with its current value.
        Map<String, Object> paramCacheMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        paramCacheMap.put(parameterName, value);
        SystemParamServiceHelper.saveAppParameter(appParam.getAppId(), appParam.getViewType(), appParam.getOrgId(),
                appParam.getActBookId(), paramCacheMap);

        // 更新本地缓存中的参数
        String key = String.format("%s,%s,%s", THREAD_CACHE_KEY, companyId, parameterName);
        if (value == null)
            value = NULL_OBJECT;
        ThreadCache.put(key, value);
    }

    /**
     * 拼接AppParam对象
     * @param companyId
     * @return
     */
    private static AppParam getAppParam(long companyId) {
        // Builds the expense parameter scope: a fixed app id, view type "01", the company as the
        // org and account book 0. Calls with a primitive long resolve to this overload.
        String appId = "10MYBGBYHXDU";
        String viewType = "01";
        Long orgId = companyId;
        Long actBookId = 0L;
        AppParam appParam = new AppParam(appId, viewType, orgId, actBookId);
        return appParam;
    }

    /**
     * 拼接AppParam对象
     * @param companyId
     * @return
     */
    private static AppParam getAppParam(Long companyId) {
        // Boxed-Long overload with the same scope; calls with a Long, such as
        // getEMParameterUpdate, resolve here, and the org id is passed through as given.
        String appId = "10MYBGBYHXDU";
        String viewType = "01";
        Long actBookId = 0L;
        AppParam appParam = new AppParam(appId, viewType, companyId, actBookId);
        return appParam;
    }

    /**
     * 拼接AppParam对象
     * @param companyId
     * @return
     */
    private static AppParam getFaParam(long companyId) {
        // Same scope shape as getAppParam but with the fixed-asset app id, used only by
        // getFAParameter.
        String appId = "83bfebc800001aac";
        String viewType = "01";
        Long orgId = companyId;
        Long actBookId = 0L;
        AppParam appParam = new AppParam(appId, viewType, orgId, actBookId);
        return appParam;
    }

    public static LocalDate getLocalDateFromDate(Date date) {
        if (date == null) return null;
        // Converts through the JVM default time zone, so the calendar day depends on that zone;
        // null input returns null.
        Instant instant = date.toInstant();
        ZoneId zoneId = ZoneId.systemDefault();
        LocalDate localDate = instant.atZone(zoneId).toLocalDate();
        return localDate;
    }

    public static Date getDateFromLocalDate(LocalDate localDate) {
        if (localDate == null) return null;
        ZoneId zoneId = ZoneId.systemDefault();
        // Returns midnight at the start of the day in the JVM default zone; null input returns
        // null.
        Instant instant = localDate.atStartOfDay(zoneId).toInstant();
        return Date.from(instant);
    }

    /**
     * 将参数金额格式化
     *
     * @param amount
     * @param precision
     * @return
     */
    public static String getFormattedMoneyString(BigDecimal amount, int precision) {
        // A null amount is treated as zero. The value is rounded half-even to the precision before
        // formatting, so 2.345 with precision 2 becomes 2.34.
        amount = Objects.isNull(amount) ? BigDecimal.ZERO : amount;
        amount = amount.setScale(precision, RoundingMode.HALF_EVEN);
        // With precision 2 the pattern is ",##0.00": grouping every three digits and exactly two
        // decimals.
        String formatStr = ",##0." + StringUtils.repeat("0", precision);
        DecimalFormat decimalFormat = new DecimalFormat();
        String language = ResManager.getLanguage();
        String formattedAmount;
        // Chinese languages keep the JVM default symbols; every other language uses German
        // symbols. 1234567.89 prints as "1,234,567.89" in the first case, under a locale using
        // those symbols, and as "1.234.567,89" in the second.
        if ("zh_CN".equals(language) || "zh_TW".equals(language)) {
            //如果是中文环境的话则使用默认的格式样式
            decimalFormat = new DecimalFormat(formatStr);
        } else {
            // 其他语言环境使用德国的数字符号格式
            decimalFormat = new DecimalFormat(formatStr, new DecimalFormatSymbols(Locale.GERMANY));
        }
        // 使用设置好的 DecimalFormat 格式化 BigDecimal
        formattedAmount = decimalFormat.format(amount);
        return formattedAmount;
    }

    /**
     * 按照指定的数量级返回格式化后的文本及对应的单位
     *
     * @param amount
     * @param precision
     * @return
     */
    public static String[] getFormattedMoneyStringWithUnit(BigDecimal amount, int precision) {
        String[] moneyString = new String[2];
        // Each band picks a divisor and a unit label. The divide calls keep two decimals with
        // rounding mode 4, BigDecimal.ROUND_HALF_UP. Below 1000 the amount is shown as is, and
        // this includes negative amounts.
        if (amount.compareTo(new BigDecimal(1000)) < 0) {
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("元", "ErCommonUtils_1", "fi-er-business", new Object[0]);
        } else if (amount.compareTo(new BigDecimal(1000)) >= 0 && amount.compareTo(new BigDecimal(1000000)) < 0) {
            // Amounts from 1000 up to 999999 are divided by 10000 and labelled in ten-thousands,
            // so 5000 becomes "0.50" with the ten-thousand unit.
            amount = amount.divide(new BigDecimal(10000), 2, 4);
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("万元", "ErCommonUtils_2", "fi-er-business", new Object[0]);
        } else if (amount.compareTo(new BigDecimal(1000000)) >= 0 && amount.compareTo(new BigDecimal(100000000)) < 0) {
            // 2500000 becomes "2.50" with the million unit.
            amount = amount.divide(new BigDecimal(1000000), 2, 4);
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("百万元", "ErCommonUtils_3", "fi-er-business", new Object[0]);
        } else if (amount.compareTo(new BigDecimal(100000000)) >= 0 && amount.compareTo(new BigDecimal(1000000000)) < 0) {
            // 150000000 becomes "1.50" with the hundred-million unit.
            amount = amount.divide(new BigDecimal(100000000), 2, 4);
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("亿元", "ErCommonUtils_4", "fi-er-business", new Object[0]);
        } else {
            // Amounts of 1000000000 and above fall back to the plain unit without scaling.
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("元", "ErCommonUtils_1", "fi-er-business", new Object[0]);
        }
        return moneyString;
    }

    /**
     * 从缓存中获取是允许变更费用承担
     * 该方法已废弃
     * @param model
     * @return
     */
    @Deprecated
    public static boolean getAlterCostBearFromPageCache(IDataModel model) {
        // Reads values from the data model. The flag can be true only when a company is set and
        // sourcebillid is non-blank, and then only when the company parameter equals 1.
        DynamicObject company = (DynamicObject) model.getValue("company");
        String sourcebillId = (String) model.getValue("sourcebillid");
        int alterFlag = 0;
        if (company != null && StringUtils.isNotBlank(sourcebillId)) {
            long companyId = (Long) company.getPkValue();
            alterFlag = getEnableAlterCostBear(companyId);
        }
        return (alterFlag == 1);
    }

    public static Long getCompany(Long userId) {
        // Keeps only the user's entries whose ispartjob is false. The first such entry's
        // department decides the company, and a warning is logged when there are several. With
        // none, null is returned after a warning.
        DynamicObject userDO = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        List<DynamicObject> isNotPartEntrys = userDO.getDynamicObjectCollection("entryentity").stream()
                .filter(entry -> !entry.getBoolean("ispartjob")).collect(Collectors.toList());
        if (isNotPartEntrys == null || isNotPartEntrys.isEmpty()) {
            log.warn(String.format("数据错误: 用户(%s)未找到非兼职组织", SerializationUtils.toJsonString(userDO)));
            return null;
        }
        if (isNotPartEntrys.size() > 1) {
            log.warn(String.format("数据错误: 用户(%s)找到多个非兼职组织(%s), 随便取其中一个组织(%s)", SerializationUtils.toJsonString(userDO),
                    SerializationUtils.toJsonString(isNotPartEntrys),
                    SerializationUtils.toJsonString(isNotPartEntrys.get(0))));
        }
        Long deptId = (Long) isNotPartEntrys.get(0).getDynamicObject("dpt").getPkValue();
        Long companyId = ErCommonUtils.getCompanyIdByOrgId(deptId);
        return companyId;
    }

    /**
     * 获取对象对应的PkValue，若无PK则返回原值
     * @param entity
     * @return
     */
    public static Object getObjectValue(Object entity) {
        // Returns the pk of a DynamicObject, otherwise the value itself, including null.
        return (entity instanceof DynamicObject) ? (Long) ((DynamicObject) entity).getPkValue() : entity;
    }

    /**
     * 将IPageCache中"是否是Excel批量导入费用明细分录"设置为isBatch
     *
     * @param pageCache
     * @param isBatch
     */
    public static void setIsBatchExcelImportExpenseEnry(IPageCache pageCache, boolean isBatch) {
        // Stored as the string "true" or "false"; isBatchExcelImportExpenseEnry parses it back.
        pageCache.put("isBatchExcelImportExpenseEnry", Boolean.toString(isBatch));
    }

    /**
     * 是否进行的Excel批量导入费用明细分录的操作
     *
     * @param pageCache
     * @return
     */
    public static boolean isBatchExcelImportExpenseEnry(IPageCache pageCache) {
        String isBatchStr = pageCache.get("isBatchExcelImportExpenseEnry");
        // A missing or blank entry counts as false.
        return StringUtils.isBlank(isBatchStr) ? false : Boolean.parseBoolean(isBatchStr);
    }

    /**
     * 将QFilter序列化为String
     * @param qFilter
     * @return
     */
    public static String serializeQFilter(QFilter qFilter) {
        // A null filter serializes to an empty string rather than "null".
        return (qFilter == null) ? "" : qFilter.toString();
    }

    /**
     * 更新不为空的view字段。
     * <br />
     * 该方法用于规避字段存在不存在的问题。
     * @param view {@link IFormView}
     * @param rowIndex 行索引号，主要是明细使用
     * @param fields 字段名
     */
    public static void updateView(IFormView view, int rowIndex, String... fields) {
        // Fields without a control on this view are skipped. An IndexOutOfBoundsException for a
        // bad row index is logged and the loop moves on to the next field.
        for (String field : fields) {
            if (view.getControl(field) != null) {
                try {
                    view.updateView(field, rowIndex);
                } catch (IndexOutOfBoundsException e) {
                    log.error("在更新" + field + "字段时出错, rowIndex=" + rowIndex, e);
                }
            }
        }
    }

    /**
     * 更新不为空的view字段。用于明细中的明细。
     * <br />
     * 该方法用于规避字段存在不存在的问题。
     *
     * @param view           {@link IFormView}
     * @param rowIndex       子行索引号，主要是明细使用
     * @param parentRowIndex 父行索引号
     * @param fields         字段名
     */
    public static void updateView(IFormView view, int rowIndex, int parentRowIndex, String... fields) {
        // Same as the single-index version, but it addresses a row inside a parent entry row.
        for (String field : fields) {
            if (view.getControl(field) != null) {
                try {
                    view.updateView(field, rowIndex, parentRowIndex);
                } catch (IndexOutOfBoundsException e) {
                    log.error("在更新" + field + "字段时出错，rowIndex=" + rowIndex + "，parentRowIndex=" + parentRowIndex, e);
                }
            }
        }
    }

    /**
     * 判断是否允许手工修改税额和税率
     *
     * @param companyId
     * @return
     */
    public static boolean isAllowEditTaxAndTaxrate(Long companyId) {
        // Without a company, editing is allowed. Otherwise a blank parameter also allows it, and a
        // set parameter allows it only when it equals "1".
        if (companyId == null) {
            log.info("isAllowEditTaxAndTaxrate companyId is Null");
            return true;
        }
        String result = (String) getEMParameter(companyId, "itemamountedit");
        return StringUtils.isBlank(result) ? true : StringUtils.equals(result, "1");
    }

    /**
     * 获取用户头像的完整路径
     *
     * @param userId 用户id
     * @return 完整路径
     */
    public static String getUserImageFullPath(Long userId) {
        // Asks for the avatar of a single user; the boolean flag passed to the user service is
        // true. An empty result map returns null.
        List<Long> id = new ArrayList<>(1);
        id.add(userId);
        Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(id, true);
        return userAvatarPath.size() > 0 ? userAvatarPath.get(userId) : null;
    }

    /**
     * 获取出差地点的组织类型
     *
     * @return
     */
    public static String getTripAreaOrgType() {
        // Reads the org property configured on the tripArea field in entity metadata; when none is
        // set, "company" is returned.
        MainEntityType tripEntityType = EntityMetadataCache.getDataEntityType("er_tripentryedit");
        BasedataProp tripAreaProp = (BasedataProp) tripEntityType.getProperty("tripArea");
        String orgType = tripAreaProp.getOrgProp();
        return orgType == null ? "company" : orgType;
    }

    /**
     * 获取报销单表头控制组织字段名
     * @param companyId
     * @return
     */
    public static String getReimCtlDeptFieldName(Long companyId) {
        String COST_DEPT = "2";
        String controlOrgName = (String) ErCommonUtils.getEMParameter(companyId, "reimcontrolorgname");
        // Parameter value "2" selects the entry cost-department field; anything else, including
        // absent, selects "org".
        return StringUtils.equals(controlOrgName, COST_DEPT) ? "entrycostdept": "org";
    }

    /**
     * 判断智能费用项目是否启用
     *
     * @param companyId
     * @return
     */
    public static boolean isEnableIntelligentExpenseItem(Long companyId) {
        String enableIntelligent = (String) getEMParameter(companyId, "intelligentexpenseitem");
        //仅判断启用状态
        return StringUtils.equals(enableIntelligent, "1");
    }

    /**
     * 获取数据模型中的存放的值
     * 主要用于对于服务端的模型值的获取
     * @param model 数据模型
     * @param propName 字段名
     * @param entityName 实体名
     * @param rowIndex 当前明细行号
     * @param parentEntityName 父实体
     * @param parentRowIndex 父明细行号
     * @return
     */
    public static Object getValueInModel(IDataModel model, String propName, String entityName, int rowIndex, String parentEntityName, int parentRowIndex) {
        // Finds the parent entry row first, then indexes its sub-entry collection; an out-of-range
        // index on either level throws.
        DynamicObject parentRow = model.getEntryRowEntity(parentEntityName, parentRowIndex);
        DynamicObjectCollection subRows = parentRow.getDynamicObjectCollection(entityName);
        return subRows.get(rowIndex).get(propName);
    }

    /**
     * 获取指定季度的起止日期
     * @param year 年份
     * @param quarter 季度1,2,3,4
     * @return
     */
    public static Map<String, LocalDate> getQuarterPeriod(int year, int quarter) {
        // The quarter's last month is quarter × 3. Quarter 2 gives June, whose quarter starts in
        // April, so the result runs from April 1 to June 30 of the year. A quarter outside 1–4
        // makes withMonth throw DateTimeException.
        LocalDate localDate = LocalDate.of(year, 1, 1);
        LocalDate quarterEndDate = localDate.withMonth(quarter * 3);
        Month firstMonthOfQuarter = quarterEndDate.getMonth().firstMonthOfQuarter();
        Month endMonthOfQuarter = quarterEndDate.getMonth();
        LocalDate start = LocalDate.of(localDate.getYear(), firstMonthOfQuarter, 1);
        LocalDate end = LocalDate.of(localDate.getYear(), endMonthOfQuarter, endMonthOfQuarter.length(localDate.isLeapYear()));
        Map<String, LocalDate> quarterPeriod = new HashMap<>(2);
        quarterPeriod.put("start", start);
        quarterPeriod.put("end", end);
        return quarterPeriod;
    }

    /**
     * 获取月份对应的季度起止日期
     * @param yearMonth
     * @return
     */
    public static Map<String, LocalDate> getQuarterPeriod(YearMonth yearMonth) {
        // Maps the month to its quarter number: August has first quarter-month July (7), and (7 +
        // 2) / 3 = 3.
        int quarter = (yearMonth.getMonth().firstMonthOfQuarter().getValue() + 2) / 3;
        return getQuarterPeriod(yearMonth.getYear(), quarter);
    }

    /**
     * 设置是否实体属性数据改变，影响详情页的修改状态
     *
     * @param dyo       DynamicObject
     * @param propName  entity中的属性Name
     * @param isChanged 实体属性是否改变
     */
    private static void setBizChanged(DynamicObject dyo, String propName, boolean isChanged) {
        // Null objects and blank names are ignored. Otherwise the property's ordinal is used to
        // set the business-changed flag in the entity's state.
        if (Objects.isNull(dyo) || StringUtils.isBlank(propName)) {
            return;
        }
        DynamicProperty property = dyo.getDynamicObjectType().getProperty(propName);
        dyo.getDataEntityState().setBizChanged(property.getOrdinal(), isChanged);
    }

    /**
     * 设置未在实际DB库中的字段，防止假改变，该字段标记为临时字段，一般是为了增加单据体界面的交互性
     *
     * @param model
     * @param propertyName
     * @param value
     */
    public static void setValueWithoutDBField(IDataModel model, String propertyName, Object value) {
        // Sets the value and then clears the changed flag for that property, so the assignment
        // alone does not mark the data entity as modified.
        model.setValue(propertyName, value);
        setBizChanged(model.getDataEntity(), propertyName, false);
    }

    /**
     * 设置往来单位和报销主体
     * @param view
     * @param unitId
     */
    public static void setDealUnit(IFormView view, Long unitId) {
        String formId = view.getEntityId();
        // For public reimbursement and prepayment bills a non-null, non-zero unit is set as
        // billpayerid between beginInit and endInit, and the accountentry control is refreshed.
        // For all other forms the id goes to the page cache as "headUnit", where null is stored as
        // "null".
        if (ErEntityTypeUtils.isPublicReimburseBill(formId) || ErEntityTypeUtils.isPrePayBill(formId)) {
            if (unitId != null && unitId != 0){
                view.getModel().beginInit();
                view.getModel().setValue("billpayerid", unitId);
                view.getModel().endInit();
                view.updateView("accountentry");
            }
        } else {
            view.getPageCache().put("headUnit", String.valueOf(unitId));
        }
    }

    /**
     * 获取成本域组织数应用模式
     * @param companyId
     * @return
     */
    public static String getCostOrgUseMode(Long companyId) {
        String useMode = (String) getEMParameter(companyId, "costorgusemode");
        // Defaults to "0" when the parameter is absent.
        return useMode == null ? "0" : useMode;
    }

    /**
     * 成本中心成员选择范围
     * @param companyId
     * @return
     */
    public static int getCostCenterSelect(Long companyId) {
        Object emParameter = getEMParameter(companyId, "costcenterselectrange");
        // Defaults to 1 when the parameter is absent; a stored value must parse as an int.
        return emParameter != null ? Integer.parseInt(emParameter.toString()) : 1;
    }

    /**
     * 获取行程日期过滤规则
     *
     * @param companyId 公司id
     * @return 过滤规则
     */
    public static String getTripDateSelectRange(Long companyId) {
        String range = (String) getEMParameter(companyId, "tripdateselectrange");
        // Defaults to "0" when the parameter is absent.
        return range == null ? "0" : range;
    }

    public static boolean isXkModeType(){
        // True only when the license service reports mode type 4.
        return  LicenseServiceHelper.getModeType() == 4;
    }

    public static boolean costcompanyonlyleaf() {
        // True only outside that license mode and when the costcompanyonlyleaf config value is not
        // "2"; an absent config value also counts as not "2".
        return !isXkModeType() && !"2".equals(ErStdConfig.get("costcompanyonlyleaf"));
    }
}
