/*
 * Static helpers for the expense plugin forms: join, filter and JSON helpers, bill id generation,
 * date and quarter arithmetic, and money formatting, plus lookups of per-company parameters. Most
 * parameter getters go through getEMParameter. It loads the company's parameter map once per
 * thread, caches it in ThreadCache under a key built from THREAD_CACHE_KEY and the company id, and
 * returns the entry under the lowercased parameter name. Each getter then supplies its own default
 * when the entry is absent. A small set of AppCache helpers under the "er" region hold keyed
 * values and a retry counter. The form helpers read or write an IDataModel, IFormView or
 * IPageCache supplied by the caller.
 */
package yrpg.slm.ebgt.plugin.form.daily.utils;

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
import kd.bos.exception.KDException;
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

import yrpg.slm.ebgt.common.utils.importinvoiceentry.ErEntityTypeUtils;
import yrpg.slm.ebgt.plugin.form.daily.service.CurrencyBO;

public class ErCommonUtils {
    private static final Log log = LogFactory.getLog(ErCommonUtils.class);
    /**
     * Sentinel put into ThreadCache when a company's parameter map loads as null. An existing key
     * then means "already loaded" even when there is nothing to read, so the load is not repeated
     * within the thread.
     */
    private static final Object NULL_OBJECT = new Object();
    /**
     * Prefix for the thread-cache keys. getEMParameter appends ",companyId" and saveEMParameter
     * appends ",companyId,parameterName".
     */
    private static final String THREAD_CACHE_KEY = "ErCommonUtils.getEMParameter(long, String)";
    /**
     * Threshold in getResendCountFromAppCache: when the pre-call count reaches this value, the key
     * is removed instead of incremented.
     */
    public static final int RESEND_COUNT = 1;
    public ErCommonUtils() {
    }

    /**
     * 是否研发环境
     */
    public static boolean isResearchEnvironment() {
        // Matches when the tenant id appears anywhere in the comma-separated text below, using a
        // plain substring check rather than a per-entry comparison.
        String tenantId = RequestContext.get().getTenantId();
        String envs = "tenant_devfi_dev,tenant_devfi_test,tenant_patchfi_dev,tenant_feature_sit_fi_dev,baseline_a,baseline_b,baseline_c";
        String researchEnvs = String.join(",", envs);
        return researchEnvs.contains(tenantId);
    }

    public static Long genBillIdIfNotExist(IDataModel dataModel) {
        return genBillIdIfNotExist(dataModel.getDataEntity());
    }

    public static Long genBillIdIfNotExist(DynamicObject dataEntity) {
        // The cast assumes the entity's primary key is a Long. Both null and 0 count as "no id
        // yet".
        Long billId = (Long) dataEntity.getPkValue();
        if (billId == null || Objects.equals(billId, 0L)) {
            // Generates a new id for this entity type and writes it to the "id" property, so later
            // calls on the same entity return that id instead of generating another.
            billId = ORM.create().genLongId(dataEntity.getDataEntityType());
            dataEntity.set("id", billId);
        }
        return billId;
    }

    public static String join(String[] arr, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            sb.append(arr[i]).append(separator);
        }
        // Every element is followed by the separator, so the text is cut at the last separator to
        // drop the trailing one. For example, ["a","b"] with "," builds "a,b," and returns "a,b".
        // An empty array leaves the builder empty and returns null, not "".
        return sb.length() > 0 ? sb.substring(0, sb.lastIndexOf(separator)) : null;
    }

    public static String join(Collection arr, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : arr) {
            sb.append(obj).append(separator);
        }
        // Same trimming as the array overload, with each element appended through its
        // String.valueOf form. An empty collection returns null.
        return sb.length() > 0 ? sb.substring(0, sb.lastIndexOf(separator)) : null;
    }

    public static String join(String separator, String... arr) {
        // Varargs overload with the separator first. It delegates to the array version, so it also
        // returns null when no strings are given.
        String[] arrnew = arr.clone();
        return join(arrnew, separator);
    }

    /**
     * Normalises an id-like value to Long: a DynamicObject yields its primary key, Long passes
     * through and Integer is widened. Any other type, null included, yields null.
     */
    public static Long getPk(Object entity) {
        if (entity instanceof DynamicObject) {
            return (Long) ((DynamicObject) entity).getPkValue();
        } else if (entity instanceof Long) {
            return (Long) entity;
        } else {
            return (entity instanceof Integer) ? Long.valueOf(entity.toString()) : null;
        }
    }

    public static String pojo2Json(Object obj) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            // NON_NULL drops properties whose value is null from the JSON output. Any
            // serialization failure is rethrown as KDException carrying the original exception's
            // text.
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            return objectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            throw new KDException(String.valueOf(e));
        }
    }

    public static <T> T json2Pojo(Class<T> type, String json) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // Any parse or mapping failure is rethrown as KDException carrying the original
            // exception's text.
            return objectMapper.readValue(json, type);
        } catch (Exception e) {
            throw new KDException(String.valueOf(e));
        }
    }

    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.size() == 0;
    }

    public static boolean isEmpty(Object[] arr) {
        return arr == null || arr.length == 0;
    }


    public static Map key2Map(Collection collection) {
        // Builds a map whose keys and values are the same elements, used as a hash lookup set.
        // Duplicate elements collapse into one entry, and a null collection fails on size().
        Map map = Maps.newHashMapWithExpectedSize(collection.size());
        for (Object value : collection) {
            map.put(value, value);
        }
        return map;
    }

    public static Map key2Map(Object[] arr) {
        // Array counterpart of the collection version above: each element maps to itself, and
        // duplicates collapse.
        Map map = Maps.newHashMapWithExpectedSize(arr.length);
        for (Object value : arr) {
            map.put(value, value);
        }
        return map;
    }

    public static List filter(List filterList, List list) {
        List retList = new ArrayList();
        // Returns the elements of list that are not in filterList, kept in their original order.
        // Duplicates in list survive, and lookups use equals/hashCode through the map.
        Map filterMap = key2Map((Collection) filterList);
        for (Object obj : list) {
            if (!filterMap.containsKey(obj)) {
                retList.add(obj);
            }
        }
        return retList;
    }

    public static Object[] filter(Object[] filterArr, Object[] arr) {
        List retList = new ArrayList();
        // Array form of the difference above. The result is always a new Object[], even when
        // nothing is removed.
        Map filterMap = key2Map(filterArr);
        for (Object obj : arr) {
            if (!filterMap.containsKey(obj)) {
                retList.add(obj);
            }
        }
        return retList.toArray();
    }

    public static Object getLoanCheckType(long companyId) {
        // Reads parameter "er010" through the thread-cached lookup. An absent value yields "2",
        // and a present one is returned as its toString text.
        Object loanCheckType = getEMParameter(companyId, "er010");
        return loanCheckType == null ? "2" : loanCheckType.toString();
    }


    @Deprecated
    public static boolean getEnableTripStandard(long companyId) {
        //这个方法已废弃，请不要再次调用！
        return SystemParamterUtil.isEnableTripStandard(companyId);
    }


    @Deprecated
    public static void updateBillEntryState(DynamicObject bill, String billState) {
        //这个方法已废弃，请不要再次调用！
        DynamicObjectCollection tripenrtys = bill.getDynamicObjectCollection("tripentry");
        for (DynamicObject tripenrty : tripenrtys) {
            tripenrty.set("tripentrystatus", billState);
        }
    }


    @Deprecated
    public static int getSubsidiesDays(long companyId) {
        //这个方法已废弃，请不要再次调用！
        Object value = getEMParameter(companyId, "subsidiesdays");
        // Deprecated. An absent value yields 0, and a non-numeric value throws
        // NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }


    /**
     * 获取key在缓存中记录的调用次数，并累加计数
     *
     * @param key
     * @return 本次调用前的计数，达到RESEND_COUNT时从缓存中移除
     */
    public static int getResendCountFromAppCache(String key) {
        // Counter stored in the "er" AppCache region. A missing key counts as 0, the pre-increment
        // value is returned, and the incremented value is stored.
        Integer count = AppCache.get("er").get(key, Integer.class);
        int countFlag = 0;
        int result = 0;
        if (null != count) {
            countFlag = count;
            // Post-increment: result keeps the cached count and countFlag becomes count + 1.
            result = countFlag++;
        } else {
            result = countFlag++;
        }
        // 第二次直接将缓存中数据删除
        if (result == RESEND_COUNT) {
            AppCache.get("er").remove(key);
            return result;
        }
        AppCache.get("er").put(key, countFlag);
        return result;
    }

    /**
     * 从缓存中remove数据
     *
     * @param key
     */
    public static void removeKeyFromAppCache(String key) {
        AppCache.get("er").remove(key);
    }

    /**
     * 将key:value 放到AppCache中
     *
     * @param key
     * @param value
     */
    public static void putKeyValueToAppCache(String key, Object value) {
        AppCache.get("er").put(key, value);
    }

    /**
     * 从AppCache中获取数据
     *
     * @param key
     * @param clazz 想要获取的数据类型
     * @param <T>
     * @return
     */
    public static <T> T getKeyValueFromAppCache(String key, Class<T> clazz) {
        T t = AppCache.get("er").get(key, clazz);
        return t;
    }

    /**
     * 根据orgId 获取 companyId
     *
     * @param orgId
     * @return
     */
    public static Long getCompanyIdByOrgId(Long orgId) {
        // Assumes the org resolves to a company map containing "id". The returned value is cast to
        // Long.
        return ((Long) OrgUnitServiceHelper.getCompanyfromOrg(orgId).get("id"));
    }


    public static int getEnableInvoiceAfterReimburse(long companyId) {
        Object emParameter = getEMParameter(companyId, "invoiceAfterReimburse");
        // Absent value defaults to 1. A present value must parse as an int.
        return (emParameter != null) ? Integer.parseInt(emParameter.toString()) : 1;
    }


    public static int getEnablePayAfterInvoice(long companyId) {
        Object emParameter = getEMParameter(companyId, "payAfterInvoice");
        // Absent value defaults to 0. A present value must parse as an int.
        return (emParameter != null) ? Integer.parseInt(emParameter.toString()) : 0;
    }


    @Deprecated
    public static int getEnableAlterCostBear(long companyId) {
        //这个方法已废弃，请不要再次调用！
        Object emParameter = getEMParameter(companyId, "alterCostBear");
        // Deprecated. An absent value defaults to 0, and only getAlterCostBearFromPageCache below
        // reads it.
        return (emParameter != null) ? Integer.parseInt(emParameter.toString()) : 0;
    }


    public static int getExpenseAssumeShowTypes(long companyId) {
        Object emParameter = getEMParameter(companyId, "expensesassumeshowtypes");
        // Absent value defaults to 1. A present value must parse as an int.
        return (emParameter != null) ? Integer.parseInt(emParameter.toString()) : 1;
    }

    public static boolean storageLimits(Long companyId, String entityType) {
        // The parameter holds a comma-separated list of entity type ids. The cast assumes a String
        // value.
        String value = (String) getEMParameter(companyId, "storageLimits");
        if (value != null && StringUtils.isNotEmpty(value)) {
            // The split pieces are compared as-is, with no trimming, so the entity type must match
            // an entry exactly.
            List<String> billList = Arrays.asList(value.split(","));
            return billList.contains(entityType);
        }
        // 获取单据为空
        return false;
    }

    /**
     * The per-thread cache holds the whole parameter map per company, so different parameter names
     * for the same company share one load.
     */
    public static Object getEMParameter(long companyId, String parameterName) {
        String key = String.format("%s,%s", THREAD_CACHE_KEY, companyId);
        Object paramData = null;
        Object value = null;
        // Cache hit: a stored NULL_OBJECT means the map was loaded and found absent, so every
        // parameter reads as null without another load.
        if (ThreadCache.exists(key)) {
            paramData = ThreadCache.get(key);
            log.info("费用获取参数>>>>缓存命中 key{}paramData{}" , key,paramData);
            if(paramData==NULL_OBJECT){
                paramData=null;
            }
            if (paramData != null) {
                // 参数名称改成全小写返回
                value = ((Map<String, Object>) paramData).get(parameterName.toLowerCase());
            }
            return value;
        } else {
            // Cache miss: the map is loaded through the application parameter service, and the
            // result, or the sentinel if it is null, is stored before the lookup below.
            AppParam appParam = getAppParam(companyId);
            paramData = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
            if(paramData==null) {
                ThreadCache.put(key, NULL_OBJECT);
            }
            else {
                ThreadCache.put(key, paramData);
            }
        }
        if (paramData != null) {
            // 参数名称改成全小写返回
            value = ((Map<String, Object>) paramData).get(parameterName.toLowerCase());
        }
        log.info("费用获取参数>>>> companyId: " + companyId + ", parameterName : " + parameterName + ", value : " + (value == null ? "" : value));
        return value;
    }


    /**
     * Reads from a separate application's parameter set built by getFaParam. This path does not
     * use ThreadCache, so every call loads the map again.
     */
    public static Object getFAParameter(long companyId, String parameterName) {
        Object paramData = null;

        log.info("开始调用接口获取paramData>>>> companyId: " + companyId);
        AppParam appParam = getFaParam(companyId);
        paramData = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        log.info("结束调用接口获取paramData>>>> companyId: " + companyId);

        Object value = null;
        if (paramData != null) {
            // 参数名称改成全小写返回
            value = ((Map<String, Object>) paramData).get(parameterName.toLowerCase());
        }
        log.info("固定资产获取参数>>>> companyId: " + companyId + ", parameterName : " + parameterName + ", value : " + (value == null ? "" : value));
        return value;

    }


    /**
     * Returns false only when imageParam is on, the company has paperless reporting, and the bill
     * has no invoice or isAllInvoice is "1" or "0". Every other case, including a null company,
     * returns true.
     */
    public static boolean isNeedImageScan(boolean imageParam, DynamicObject company, boolean isNoInvoice, String isAllInvoice) {
        boolean paperlessParam = false;
        if (company != null) {
            Long companyId = (Long) company.getPkValue();
            paperlessParam = SystemParamterUtil.isPaperlessReport(companyId);
        }
        if (imageParam) {
            if (!paperlessParam) {
                return true;
            }
            if (paperlessParam) {
                if (isNoInvoice || StringUtils.equals(isAllInvoice, "1") || StringUtils.equals(isAllInvoice, "0")) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same decision as the four-argument overload, except that in the paperless no-scan case it
     * returns needUploadInvoice instead of false.
     */
    public static boolean isNeedImageScan(boolean imageParam, DynamicObject company, boolean isNoInvoice, String isAllInvoice, boolean needUploadInvoice) {
        boolean paperlessParam = false;
        if (company != null) {
            Long companyId = (Long) company.getPkValue();
            paperlessParam = SystemParamterUtil.isPaperlessReport(companyId);
        }
        if (imageParam) {
            if (!paperlessParam) {
                return true;
            }
            if (paperlessParam) {
                if (isNoInvoice || StringUtils.equals(isAllInvoice, "1") || StringUtils.equals(isAllInvoice, "0")) {
                    return needUploadInvoice;
                }
            }
        }
        return true;
    }


    /**
     * 不使用线程缓存，直接获取参数
     *
     * @param companyId
     * @param parameterName
     * @return
     */
    public static Object getEMParameterUpdate(Long companyId, String parameterName) {
        // Always loads the parameter map, skipping the per-thread cache used by getEMParameter.
        // The lookup uses the lowercased name.
        AppParam appParam = getAppParam(companyId);
        Map<String, Object> appParaCache = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        return appParaCache.get(parameterName.toLowerCase());
    }


    public static void saveEMParameter(long companyId, String parameterName, Object value) {
        AppParam appParam = getAppParam(companyId);
        // Loads the full current map, adds or overwrites one entry under the name exactly as
        // given, and saves the whole map back under the same app, view type, org and account book
        // ids.
        Map<String, Object> paramCacheMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        paramCacheMap.put(parameterName, value);
        SystemParamServiceHelper.saveAppParameter(appParam.getAppId(), appParam.getViewType(), appParam.getOrgId(), appParam.getActBookId(), paramCacheMap);
        String key = String.format("%s,%s,%s", THREAD_CACHE_KEY, companyId, parameterName);
        // A null value is replaced by the sentinel before caching, so the thread-cache key always
        // holds a non-null value.
        if(value==null)
        {
            value = NULL_OBJECT;
        }
        ThreadCache.put(key, value);
    }


    /**
     * Identifies the expense application's parameters for a company: the company id is used as the
     * org, with view type "01" and account book 0.
     */
    private static AppParam getAppParam(long companyId) {
        String appId = "10MYBGBYHXDU";
        String viewType = "01";
        Long orgId = companyId;
        Long actBookId = 0L;
        AppParam appParam = new AppParam(appId, viewType, orgId, actBookId);
        return appParam;
    }

    /**
     * Boxed-Long overload with the same identifiers. Calls with a Long argument bind here rather
     * than unboxing to the long version.
     */
    private static AppParam getAppParam(Long companyId) {
        String appId = "10MYBGBYHXDU";
        String viewType = "01";
        Long actBookId = 0L;
        AppParam appParam = new AppParam(appId, viewType, companyId, actBookId);
        return appParam;
    }


    /**
     * Same shape as getAppParam but with the fixed-asset application id, used by getFAParameter.
     */
    private static AppParam getFaParam(long companyId) {
        String appId = "83bfebc800001aac";
        String viewType = "01";
        Long orgId = companyId;
        Long actBookId = 0L;
        AppParam appParam = new AppParam(appId, viewType, orgId, actBookId);
        return appParam;
    }

    public static LocalDate getLocalDateFromDate(Date date) {
        if (date == null) {
            return null;
        }
        Instant instant = date.toInstant();
        // Conversion uses the JVM default time zone, so the same Date can give a different
        // LocalDate on servers in different zones.
        ZoneId zoneId = ZoneId.systemDefault();
        LocalDate localDate = instant.atZone(zoneId).toLocalDate();
        return localDate;
    }

    public static Date getDateFromLocalDate(LocalDate localDate) {
        if (localDate == null) {
            return null;
        }
        ZoneId zoneId = ZoneId.systemDefault();
        // Returns midnight at the start of that day in the JVM default time zone.
        Instant instant = localDate.atStartOfDay(zoneId).toInstant();
        return Date.from(instant);
    }


    /**
     * 根据币别返回带【精度】的格式化后的货币字符串
     *
     * @param amount     格式化的数字
     * @param currencyBO 币别对象
     * @return
     */
    @Deprecated
    public static String getMoneyStringWithSymbol(BigDecimal amount, CurrencyBO currencyBO) {
        String formattedAmount = "0.00";
        formattedAmount = getFormattedMoneyString(amount, currencyBO);
        String language = ResManager.getLanguage();
        // Chinese UI languages put the currency symbol before the amount, and all other languages
        // put it after.
        if ("zh_CN".equals(language) || "zh_TW".equals(language)) {
            formattedAmount = currencyBO.getSymbol() + formattedAmount;
        } else {
            formattedAmount = formattedAmount + currencyBO.getSymbol();
        }
        return formattedAmount;
    }

    /**
     * 根据币别格式化给定的数字
     */
    @Deprecated
    public static String getFormattedMoneyString(BigDecimal amount, CurrencyBO currencyBO) {
        amount = Objects.isNull(amount) ? BigDecimal.ZERO : amount;
        // Rounds to the currency's precision with banker's rounding (HALF_EVEN), then formats with
        // the currency's own DecimalFormat. A null amount formats as zero.
        amount = amount.setScale(currencyBO.getPrecision(), RoundingMode.HALF_EVEN);
        String formattedAmount = currencyBO.getDefaultDecimalFormat().format(amount);
        return formattedAmount;
    }

    /**
     * 数值千分位+精度格式化
     */
    public static String getFormattedMoneyString(BigDecimal amount, int precision) {
        amount = Objects.isNull(amount) ? BigDecimal.ZERO : amount;
        //设置精度
        amount = amount.setScale(precision, RoundingMode.HALF_EVEN);
        // Precision 2 gives the pattern ",##0.00": grouping every three digits and exactly two
        // decimals.
        String formatStr = ",##0." + StringUtils.repeat("0", precision);
        DecimalFormat decimalFormat = new DecimalFormat();
        String language = ResManager.getLanguage();
        if ("zh_CN".equals(language) || "zh_TW".equals(language)) {
            //千分位格式化
            decimalFormat = new DecimalFormat(formatStr);
        } else {
            // 使用德国格式符号(千分位分割)
            decimalFormat = new DecimalFormat(formatStr, new DecimalFormatSymbols(Locale.GERMANY));
        }
        String formattedAmount = decimalFormat.format(amount);
        return formattedAmount;
    }


    public static String[] getFormattedMoneyStringWithUnit(BigDecimal amount, int precision) {

        String[] moneyString = new String[2];

        // The amount must not be null, since compareTo is called on it. Amounts below 1000,
        // negatives included, are shown as-is with the base unit.
        if (amount.compareTo(new BigDecimal(1000)) < 0) {
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("元", "ErCommonUtils_1", "fi-er-business", new Object[0]);
        } else if (amount.compareTo(new BigDecimal(1000)) >= 0 && amount.compareTo(new BigDecimal(1000000)) < 0) {
            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, with scale 2. This band divides by
            // 10000, so 1000 becomes 0.10 and 500000 becomes 50.00 in this unit.
            amount = amount.divide(new BigDecimal(10000), 2, 4);
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("万元", "ErCommonUtils_2", "fi-er-business", new Object[0]);
        } else if (amount.compareTo(new BigDecimal(1000000)) >= 0 && amount.compareTo(new BigDecimal(100000000)) < 0) {
            // Divides by one million in the million band. For example, 5000000 becomes 5.00.
            amount = amount.divide(new BigDecimal(1000000), 2, 4);
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("百万元", "ErCommonUtils_3", "fi-er-business", new Object[0]);
        } else if (amount.compareTo(new BigDecimal(100000000)) >= 0 && amount.compareTo(new BigDecimal(1000000000)) < 0) {
            // Divides by one hundred million in this band. For example, 250000000 becomes 2.50.
            amount = amount.divide(new BigDecimal(100000000), 2, 4);
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("亿元", "ErCommonUtils_4", "fi-er-business", new Object[0]);
        } else {
            // Amounts of one billion or more are not scaled and keep the base unit.
            moneyString[0] = getFormattedMoneyString(amount, 2);
            moneyString[1] = ResManager.loadKDString("元", "ErCommonUtils_1", "fi-er-business", new Object[0]);
        }
        return moneyString;
    }


    @Deprecated
    public static boolean getAlterCostBearFromPageCache(IDataModel model) {
        DynamicObject company = (DynamicObject) model.getValue("company");
        String sourcebillId = (String) model.getValue("sourcebillid");
        // Deprecated. It returns true only when a company is set, sourcebillid is non-blank and
        // the company's alterCostBear parameter equals 1, and it reads only the data model.
        int alterFlag = 0;
        if (company != null) {
            if (StringUtils.isNotBlank(sourcebillId)) {
                long companyId = (Long) company.getPkValue();
                alterFlag = getEnableAlterCostBear(companyId);
            }
        }
        return (alterFlag == 1);
    }

    /**
     * 获取用户的【非兼职】任职组织的公司
     *
     * @param userId
     * @return
     */
    public static Long getCompany(Long userId) {
        // Loads the user from the business-data cache and keeps only the entry rows whose
        // ispartjob flag is false.
        DynamicObject userDO = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        List<DynamicObject> isNotPartEntrys = userDO.getDynamicObjectCollection("entryentity").stream()
                .filter(entry -> !entry.getBoolean("ispartjob")).collect(Collectors.toList());
        if (isNotPartEntrys != null && !isNotPartEntrys.isEmpty()) {
            // Several non-part-time rows are logged as a data error, and the first row's
            // department is used anyway.
            if (isNotPartEntrys.size() > 1) {
                log.warn(String.format("数据错误: 用户(%s)找到多个非兼职组织(%s), 随便取其中一个组织(%s)",
                        SerializationUtils.toJsonString(userDO),
                        SerializationUtils.toJsonString(isNotPartEntrys),
                        SerializationUtils.toJsonString(isNotPartEntrys.get(0))));
            }
            Long deptId = (Long) isNotPartEntrys.get(0).getDynamicObject("dpt").getPkValue();
            // The department's company is resolved through getCompanyIdByOrgId. A user with no
            // non-part-time row yields null after a warning.
            Long companyId = getCompanyIdByOrgId(deptId);
            return companyId;
        } else {
            log.warn(String.format("数据错误: 用户(%s)未找到非兼职组织", SerializationUtils.toJsonString(userDO)));
            return null;
        }
    }

    public static Object getObjectValue(Object entity) {
        // A DynamicObject is reduced to its primary key, cast to Long. Any other value, null
        // included, is returned unchanged.
        return (entity instanceof DynamicObject) ? (Long) ((DynamicObject) entity).getPkValue() : entity;
    }

    public static void setIsBatchExcelImportExpenseEnry(IPageCache pageCache, boolean isBatch) {
        // The flag is stored in the page cache as "true" or "false" text and read back by the
        // method below.
        pageCache.put("isBatchExcelImportExpenseEnry", Boolean.toString(isBatch));
    }

    public static boolean isBatchExcelImportExpenseEnry(IPageCache pageCache) {
        String isBatchStr = pageCache.get("isBatchExcelImportExpenseEnry");
        // A missing or blank entry reads as false.
        return StringUtils.isBlank(isBatchStr) ? false : Boolean.parseBoolean(isBatchStr);
    }

    public static String serializeQFilter(QFilter qFilter) {
        // A null filter serialises to an empty string rather than "null".
        return qFilter == null ? "" : qFilter.toString();
    }

    public static void updateView(IFormView view, int rowIndex, String... fields) {
        for (String field : fields) {
            // Fields without a control on this view are skipped.
            if (view.getControl(field) != null) {
                try {
                    // An out-of-range row only logs an error and moves on, so one bad field does
                    // not stop the remaining fields from refreshing.
                    view.updateView(field, rowIndex);
                } catch (IndexOutOfBoundsException e) {
                    // 索引越界时只记录错误日志，继续更新其他字段
                    log.error("在更新" + field + "字段时出错, rowIndex=" + rowIndex, e);
                }
            }
        }
    }

    /**
     * Same as the overload above, for a sub-entry row addressed by its own index and its parent
     * row index.
     */
    public static void updateView(IFormView view, int rowIndex, int parentRowIndex, String... fields) {
        for (String field : fields) {
            if (view.getControl(field) != null) {
                try {
                    view.updateView(field, rowIndex, parentRowIndex);
                } catch (IndexOutOfBoundsException e) {
                    // 索引越界时只记录错误日志，继续更新其他字段
                    log.error("在更新" + field + "字段时出错，rowIndex=" + rowIndex + "，parentRowIndex=" + parentRowIndex, e);
                }
            }
        }
    }


    /**
     * 是否允许修改报销金额和对应的税额
     *
     * @param companyId
     * @return
     */
    public static boolean isAllowEditTaxAndTaxrate(Long companyId) {
        // 获取组织中参数进行控制
        if (companyId == null) {
            // Without a company there is no parameter to read, so editing is allowed.
            log.info("isAllowEditTaxAndTaxrate companyId is Null");
            return true;
        }
        String result = (String) ErCommonUtils.getEMParameter(companyId, "itemamountedit");
        // A blank or absent parameter allows editing. Otherwise editing is allowed only when the
        // value is exactly "1".
        return StringUtils.isBlank(result) ? true : StringUtils.equals(result, "1");
    }

    /**
     * 获取用户头像全路径,用于前端展示
     *
     * @param userId
     * @return
     */
    public static String getUserImageFullPath(Long userId) {
        // Wraps the single id in a list for the batch avatar-path call. An empty result map yields
        // null.
        List<Long> id = new ArrayList(1);
        id.add(userId);
        Map<Long, String> userAvatarPath = UserServiceHelper.getUserAvatarPath(id, true);
        return userAvatarPath.size() > 0 ? userAvatarPath.get(userId) : null;
    }

    /**
     * 获取开启参数 :出差城市组织类型
     *
     * @return 组织类型，未设置时返回company
     */
    public static String getTripAreaOrgType() {
        // Reads the org property bound to the tripArea base-data field in the er_tripentryedit
        // metadata. When none is bound, the result is "company".
        MainEntityType tripEntityType = EntityMetadataCache.getDataEntityType("er_tripentryedit");
        BasedataProp tripAreaProp = (BasedataProp)
                tripEntityType.getProperty("tripArea");
        String orgType = tripAreaProp.getOrgProp();
        return orgType == null ? "company" : orgType;
    }

    /**
     * 通过差旅参数，动态获取费用承担部门的控制组织字段值
     *
     * @param companyId 公司主键
     */
    public static String getReimCtlDeptFieldName(Long companyId) {
        // Parameter value "2" selects the entry-level cost-bearing department field
        // "entrycostdept". Any other value, null included, selects the header "org" field.
        String controlOrgName = (String) getEMParameter(companyId, "reimcontrolorgname");
        return StringUtils.equals(controlOrgName, "2") ? "entrycostdept" : "org";
    }


    /**
     * 是否开启智能费用项目
     */
    public static boolean isEnableIntelligentExpenseItem(Long companyId) {
        // Enabled only when the parameter is exactly "1". A null or any other value means
        // disabled.
        String enableIntelligent = (String) getEMParameter(companyId, "intelligentexpenseitem");
        return org.apache.commons.lang3.StringUtils.equals(enableIntelligent, "1");
    }

    /**
     * 从IDataModel获取值
     *
     * @param model
     * @param propName
     * @param entityName
     * @param entityIndex
     * @param parentEntityName
     * @param parentEntityIndex
     * @return
     */
    public static Object getValueInModel(IDataModel model, String propName, String entityName, int entityIndex, String parentEntityName, int parentEntityIndex) {
        // Navigates parent entry row, then its child collection, then the child row by index. An
        // index out of range fails with the collection's exception.
        DynamicObject parentRow = model.getEntryRowEntity(parentEntityName, parentEntityIndex);
        DynamicObjectCollection subRows = parentRow.getDynamicObjectCollection(entityName);
        return subRows.get(entityIndex).get(propName);
    }


    public static Map<String, LocalDate> getQuarterPeriod(int year, int quarter) {

        // The quarter's last month is quarter * 3. For quarter 2 that is month 6, so the start is
        // the first day of April and the end is the 30th of June.
        LocalDate localDate = LocalDate.of(year, 1, 1);
        // A quarter outside 1 to 4 produces a month outside 1 to 12, and withMonth throws
        // DateTimeException.
        LocalDate quarterEndDate = localDate.withMonth(quarter * 3);
        Month firstMonthOfQuarter = quarterEndDate.getMonth().firstMonthOfQuarter();
        Month endMonthOfQuarter = quarterEndDate.getMonth();
        LocalDate start = LocalDate.of(localDate.getYear(), firstMonthOfQuarter, 1);
        // The month length comes from Month.length with the year's leap flag. The end date is the
        // last day of the quarter's final month.
        LocalDate end = LocalDate.of(localDate.getYear(), endMonthOfQuarter, endMonthOfQuarter.length(localDate.isLeapYear()));
        Map<String, LocalDate> quarterPeriod = new HashMap<>(2);
        quarterPeriod.put("start", start);
        quarterPeriod.put("end", end);

        return quarterPeriod;
    }

    /**
     * 根据年月获取季度首尾日期
     * @param yearMonth     年月
     * @return  Map<String,LocalDate>
     */
    public static Map<String, LocalDate> getQuarterPeriod(YearMonth yearMonth){
        // Maps a month to its quarter number through the quarter's first month. For August the
        // first month is July, value 7, so (7 + 2) / 3 = 3.
        int quarter = ( yearMonth.getMonth().firstMonthOfQuarter().getValue() + 2 ) / 3;
        return getQuarterPeriod(yearMonth.getYear(),quarter);
    }

    /**
     * 设置是否为单据变更,用于不跟随单据保存的字段属性变更
     *
     * @param dyo
     * @param propName
     * @param value
     */
    private static void setBizChanged(DynamicObject dyo, String propName, boolean value) {
        // A null object or a blank property name is ignored. The property is resolved by name, and
        // its ordinal indexes the entity's change-state flags.
        if (dyo != null && !StringUtils.isBlank(propName)) {
            DynamicProperty property = dyo.getDynamicObjectType().getProperty(propName);
            dyo.getDataEntityState().setBizChanged(property.getOrdinal(), value);
        }
    }

    /**
     * 用于设置不跟随单据保存的属性字段值
     *
     * @param model
     * @param propertyName
     * @param value
     */
    public static void setValueWithoutDBField(IDataModel model, String propertyName, Object value) {
        // The change flag is cleared after setValue, so it ends false whatever the assignment set.
        // This keeps the property from being flagged as a business change.
        model.setValue(propertyName, value);
        ErCommonUtils.setBizChanged(model.getDataEntity(), propertyName, false);
    }


    /**
     * 对公报销单和预付单直接设置付款单位，其他单据放入页面缓存
     *
     * @param view
     * @param unitId
     */
    public static void setDealUnit(IFormView view, Long unitId) {
        String formId = view.getEntityId();
        // For public reimbursement and prepayment bills, the payer is written straight into the
        // model.
        if (ErEntityTypeUtils.isPublicReimburseBill(formId)
                || ErEntityTypeUtils.isPrePayBill(formId)) {
            // A null or 0 unit leaves the payer unchanged. Otherwise the value is set inside the
            // model's init bracket, and the accountentry grid is refreshed afterwards.
            if (unitId != null && unitId != 0) {
                view.getModel().beginInit();
                view.getModel().setValue("billpayerid", unitId);
                view.getModel().endInit();
                view.updateView("accountentry");
            }
        } else {
            // Other bills only record the unit in the page cache under "headUnit". A null unit is
            // stored as the text "null".
            view.getPageCache().put("headUnit", String.valueOf(unitId));
        }
    }

    public static String getCostOrgUseMode(Long companyId) {
        // Absent value defaults to "0". The cast assumes a String value.
        String useMode = (String) getEMParameter(companyId, "costorgusemode");
        return useMode == null ? "0" : useMode;
    }

    /**
     * 成本承担部门
     */
    public static int getCostCenterSelect(Long companyId) {
        Object emParameter = getEMParameter(companyId, "costcenterselectrange");
        // Absent value defaults to 1. A present value must parse as an int.
        return (emParameter != null) ? Integer.parseInt(emParameter.toString()) : 1;
    }

    /**
     * 出发时间、返回时间选择范围
     */
    public static String getTripDateSelectRange(Long companyId) {
        // Absent value defaults to "0". The cast assumes a String value.
        String range = (String) getEMParameter(companyId, "tripdateselectrange");
        return range == null ? "0" : range;
    }


    public static boolean isXkModeType() {
        return LicenseServiceHelper.getModeType() == 4;
    }

    /**
     * 费用承担公司是否树形机构进行控制
     **/
    public static boolean costcompanyonlyleaf() {
        // True unless the license mode type is 4 or the standard config "costcompanyonlyleaf" is
        // "2". A missing config value therefore counts as true.
        return !isXkModeType() && !"2".equals(ErStdConfig.get("costcompanyonlyleaf"));
    }

}
