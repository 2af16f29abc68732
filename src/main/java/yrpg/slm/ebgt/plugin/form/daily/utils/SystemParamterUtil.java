/*
 * Reads per-company parameters through ErCommonUtils.getEMParameter and turns each raw value into
 * a boolean, int, String, Long or list, with a fixed fallback when the value is absent or of an
 * unexpected type. Most boolean readers go through getBoolParamResult, which counts only the
 * String "1" as true, so an unset parameter reads as false. Integer readers parse the value's text
 * and fall back to 0, 1 or 30 depending on the reader. Several readers first replace a null
 * company id with the org id of the current RequestContext. getTripReimburseTypeByUser resolves a
 * user to a department and that department to its company before reading the trip reimbursement
 * type.
 */
package yrpg.slm.ebgt.plugin.form.daily.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.CommonServiceHelper;

/**
 * 读取系统参数辅助类
 *
 */
public final class SystemParamterUtil {

    /**
     * Used only where a reader falls back to a default after a failed lookup: the close-delay days
     * and the per-user trip reimbursement type.
     */
    private static final Log logger = LogFactory.getLog(SystemParamterUtil.class);

    /**
     * Throwing here means even a reflective call to the constructor fails; the message text comes
     * from ResManager under the given resource key.
     */
    private SystemParamterUtil() {

        throw new AssertionError(ResManager.loadKDString("工具类不允许实例化。", "SystemParamterUtil_0", "fi-er-business", new Object[0]));

    }

    /**
     * 是否启用费用支出按发票过滤
     *
     * @param companyId 组织Id
     * @return true or false
     */
    public static boolean isEnableExpItemFilterByInvoice(Long companyId) {

        return getBoolParamResult(companyId, "itemfilterbyinvoice");

    }

    /**
     * 是否启用发票云影像接口
     *
     * @param companyId
     * @return true or false
     */
    public static boolean isMapInvoiceCloudImage(Long companyId) {

        return getBoolParamResult(companyId, "ismapinvoicecloudimage");

    }

    /**
     * Like the other one-line boolean readers, this is true only when the stored value is the
     * String "1"; an unset key, "0" or a non-String value all give false.
     */
    public static boolean isPaperlessReport(Long companyId) {

        return getBoolParamResult(companyId, "ispaperlessreport");

    }

    public static boolean isApplyBillNeedImage(Long companyId) {

        return getBoolParamResult(companyId, "isapplybillneedimage");

    }

    /**
     * Goes through getcheckparamDefaute, so an unset exchange-rate source reads as 1, not the 0
     * that getloancheckparam would give.
     */
    public static int getExchangeRateFrom(Long companyId) {

        return getcheckparamDefaute(companyId, "exchangeratefrom");

    }

    /**
     * 是否开启发票金额允许大于报销金额
     *
     * @param companyId 组织Id
     * @return true or false
     */
    public static boolean isAmountOverInvoice(Long companyId) {
        return getBoolParamResult(companyId, "isamountoverinvoice");
    }

    /**
     * 是否启用申请单报销限额控制
     *
     * @param companyId 组织Id
     * @return true or false
     */
    public static boolean isEnableReimburseControlByCompany(Long companyId) {
        return getBoolParamResult(companyId, "isreimburselimitcontrol");
    }

    /**
     * 费用项目是否启用报销限额控制
     *
     * @param expenseItemId 费用项目Id
     * @return true or false
     */
    private static boolean isEnableReimburseControlByExpenseItem(Long expenseItemId) {
        // Loads only the isreimburseamountctl field of the expense item from the cache rather than
        // the whole record.
        DynamicObject expenseItemDO =
                BusinessDataServiceHelper.loadSingleFromCache(expenseItemId, "er_expenseitemedit", "isreimburseamountctl");
        String remburseAmountType = expenseItemDO.getString("isreimburseamountctl");
        // Negated test: every value other than "0", a null field included, counts as enabled, so
        // only an explicit "0" switches the item's control off.
        return !StringUtils.equals(remburseAmountType, "0");
    }

    /**
     * 组织和费用项目是否都启用报销限额控制
     * 需要费用项目和公司参数都开启才会执行控制
     *
     * @param companyId     组织id
     * @param expenseItemId 费用项目id
     * @return true or false
     */
    public static boolean isEnableReimbureControlByCompanyAndExpenseItem(Long companyId, Long expenseItemId) {

        // Short-circuit order matters: the expense item is loaded only when the company parameter
        // is on, so a company with the control off never triggers the item lookup.
        return isEnableReimburseControlByCompany(companyId) && isEnableReimburseControlByExpenseItem(expenseItemId);

    }

    /**
     * 报销限额控制依据类型
     *
     * @param companyId 组织Id
     * @return 0-按费用类型控制、1-按自定义类型控制
     */
    public static String getReimburseLimitControlType(Long companyId) {

        //获取该组织是否需要报销限额控制
        return isEnableReimburseControlByCompany(companyId)?(String)ErCommonUtils
                .getEMParameter(companyId.longValue(), "reimburselimitcontroltype"):"0";

    }

    /**
     * 此方法用于判断，是否显示报销明细中的可用余额字段
     *
     * @param companyId
     * @return
     */
    public static boolean isShowBalanceAmtInExpdetail(Long companyId) {
        return getBoolParamResult(companyId, "isshowbalanceamtinexpdeta");
    }

    /**
     * 是否允许一水多票合并
     *
     * @param companyId
     * @return
     */
    public static boolean isAllowMergeSpanInvoice(Long companyId) {
        return getBoolParamResult(companyId, "allowmultinvoicemerge");
    }

    /**
     * 费用承担公司是否可编辑
     *
     * @param company
     * @return
     */
    public static String enableCostCompanyEdit(Long company) {
        // Returns the value's text as stored; an unset parameter becomes "0".
        Object value = ErCommonUtils.getEMParameter(company, "enablecostcompanyedit");
        return value == null ? "0" : value.toString();
    }

    /**
     * 获取出差申请单带出行程单参数
     *
     * @param companyId
     * @return 是否是经过地
     */
    public static boolean getTripEntryMulWayTo(long companyId) {
        // 获取参数
        return getBoolParamResult(companyId, "tripentrywayto");
    }

    /**
     * 获取多出差人范围参数
     *
     * @param companyId
     * @return 参数值，未设置时为0
     */
    public static int getMulTravelersRange(long companyId) {
        // 获取参数
        return getloancheckparam(companyId, "multravelersrange");
    }

    /**
     * 获取是否开启多出差人参数-差旅申请单用
     *
     * @param companyId
     * @return true/false
     */
    public static boolean getIsMulTravelers(long companyId) {
        // 获取参数
        return getBoolParamResult(companyId, "ismultravelers");
    }

    /**
     * 获取日常申请单是否显示发票分录参数
     *
     * @param companyId
     * @return true/false
     */
    public static boolean getIsShowInvoiceEntry(long companyId) {
        // 获取参数
        return getBoolParamResult(companyId, "isusedmonthlyinvoiceentry");
    }

    /**
     * 是否在日常报销单中显示出差申请单上的费用项目
     *
     * @param companyId
     * @return
     */
    public static boolean isShowParentbillExpenseitem(long companyId) {

        return getBoolParamResult(companyId, "isshowparentbillexpitem");

    }

    /**
     * 获取是否在差旅报销单上的行程单录入中显示币别
     *
     * @param companyId
     * @return true/false
     */
    public static boolean getIsCurrencyShowinTripentry(long companyId) {
        //获取参数
        return getBoolParamResult(companyId, "iscurrencyshowintripentry");
    }

    /**
     * 获取整型参数，未设置时返回0
     *
     * @param companyId
     * @param key
     * @return
     */
    public static int getloancheckparam(long companyId, String key) {

        Object value = ErCommonUtils.getEMParameter(companyId, key);
        // An unset value gives 0; otherwise the text is parsed, e.g. "15" gives 15, and text that
        // is not a whole number makes Integer.parseInt throw NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString());

    }

    /**
     * Same parsing as getloancheckparam, but the default for an unset value is 1 instead of 0.
     */
    public static int getcheckparamDefaute(long companyId, String key) {

        Object value = ErCommonUtils.getEMParameter(companyId, key);
        return value == null ? 1 : Integer.parseInt(value.toString());

    }

    public static boolean getIsAuditRevocationBill(long companyId) {

        return getBoolParamResult(companyId, "isauditrevocationbill");

    }

    public static boolean isUseLittleKApp(Long companyId) {

        return getBoolParamResult(companyId, "isuselittlekap");

    }

    public static boolean manuallyaddexpenseoffset(Long companyId) {

        return getBoolParamResult(companyId, "manuallyaddexpenseoffset");

    }

    /**
     * Unset gives 0 through getloancheckparam.
     */
    public static int getExpectedRepaymentDate(long companyId) {
        // 获取参数
        return getloancheckparam(companyId, "expectedrepaymentdate");
    }

    public static int getRepaymentDateBase(long companyId) {
        // 获取参数
        return getloancheckparam(companyId, "repaymentdatebase");
    }

    /**
     * Unlike the other integer readers, the default here is 30 and is logged when used.
     */
    public static int getBilllCloseDelayDays(Long companyId) {

        Object value = ErCommonUtils.getEMParameter(companyId, "closedelayday");
        if (null == value) {

            logger.info("参数平台读取缓存为null,导致关单天数参数取默认值30天");
            return 30;

        }
        // String.valueOf accepts any value type, e.g. Integer 15 or String "15" both give 15;
        // non-numeric text throws NumberFormatException.
        return Integer.parseInt(String.valueOf(value));

    }

    /**
     * 获取多出差人标准控制方式参数
     *
     * @param companyId
     */
    public static String getMultiTravelerStdControlType(long companyId) {
        // 定义默认值
        String result = "max";
        // 获取参数
        Object value = ErCommonUtils.getEMParameter(companyId, "trippartneraccstd");
        // Only a String value replaces the default "max"; null or any other type leaves "max".
        if (value instanceof String) {
            result = (String)value;
        }
        return result;
    }

    /**
     * 判断是否需要对标准进行总金额控制-差旅申请单用
     *
     * @param companyId
     */
    public static boolean getTripStdNeedSumCheck(long companyId) {
        String result = "yes";
        String res = "onlytrip";
        // 获取参数
        Object value = ErCommonUtils.getEMParameter(companyId, "tripstdsummarycheck");
        // Calling equals on the constants keeps a null value safe and simply false; both "yes" and
        // "onlytrip" count, so whenever getTripStdNeedOnlySumCheck is true this method is true as
        // well.
        return result.equals(value) || res.equals(value);
    }

    /**
     * 判断是否需要仅对标准进行总和差旅申请金额进行总金额控制-差旅申请单用
     *
     * @param companyId
     */
    public static boolean getTripStdNeedOnlySumCheck(long companyId) {
        String res = "onlytrip";
        // 获取参数
        Object value = ErCommonUtils.getEMParameter(companyId, "tripstdsummarycheck");
        // Only "onlytrip" qualifies, so a "yes" setting turns on the total check in
        // getTripStdNeedSumCheck but not this narrower one.
        return res.equals(value);
    }

    /**
     * 判断是否允许对公报销暂估推应付付款单
     *
     * @param companyId
     * @return true/false
     */
    public static boolean isPublicreimToPayable(Long companyId) {

        // 获取参数
        return getBoolParamResult(companyId, "ispublicreim_to_payable");

    }

    public static boolean isQfilterProjectByUser(Long companyId) {

        // 获取参数
        return getBoolParamResult(companyId, "isqfilterprojectbyuser");

    }

    public static boolean isToPurchasebill(Long companyId) {

        // 获取参数
        return getBoolParamResult(companyId, "istopurchasebill");

    }

    public static boolean isIscXk(long companyId) {
        // 获取参数
        return getBoolParamResult(companyId, "isiscxk");

    }

    /**
     * 是否开启单张发票报销金额不允许小于等于0
     *
     * @param companyId
     * @return
     */
    public static boolean isReimburseAmountLargerZero(Long companyId) {
        return getBoolParamResult(companyId, "isamountlarger");
    }

    public static boolean isControlMulitLoan(Long companyId) {

        // 获取参数
        return getBoolParamResult(companyId, "controlloan");

    }

    public static boolean isEnableTripStandard(Long companyId) {

        return getBoolParamResult(companyId, "tripstandard");

    }

    public static boolean isEnableHighSeasonTripStandard(Long companyId){
        return getBoolParamResult( companyId,"highseasontripstd");
    }

    public static boolean isSelectOtherAcctByAuth(Long companyId) {

        return getBoolParamResult(companyId, "selectotheracctbyauth");

    }

    public static boolean isEnableAlterCostOrgInfo(Long companyId) {
        // Inverted flag: altercostbear set to "1" disables editing, while "0" or an unset
        // parameter enables it.
        return !getBoolParamResult(companyId, "altercostbear");
    }

    /**
     * 增加调整费用项目金额参数
     * 只供日常申请单、差旅申请单基本信息上的区域使用
     *
     * @param companyId
     * @return
     */
    public static boolean isEnableItemAmountEdit(Long companyId) {

        // The key is passed with its capital letter exactly as written here.
        return getBoolParamResult(companyId, "Itemamountedit");

    }

    /**
     * 是否启用项目共享参数
     *
     * @param companyId
     * @return
     */
    public static boolean isEnableProjectShare(long companyId) {
        return getBoolParamResult(companyId, "iscreateprojectcostshare");
    }

    public static boolean isEnablePushFinapbill(long companyId){
        // Reads the same key as isPublicreimToPayable, so both methods always return the same
        // answer for a company.
        return getBoolParamResult( companyId,"ispublicreim_to_payable");
    }

    /**
     * 获取参数的布尔值
     *
     * @param companyId
     * @param paramName
     * @return
     */
    public static boolean getBoolParamResult(Long companyId, String paramName) {

        // Callers that hold a primitive long are autoboxed into this Long parameter.
        Object isCtl = ErCommonUtils.getEMParameter(companyId, paramName);
        return getBoolResult(isCtl);

    }

    private static boolean getBoolResult(Object isCtl) {
        // The instanceof test rejects null and every non-String type, so Boolean.TRUE or Integer 1
        // read as false; the comparison is exact, so " 1" is false too.
        if (isCtl instanceof String) {

            String isCtlStr = (String)isCtl;
            return StringUtils.equals(isCtlStr, "1");

        }
        return false;
    }

    /**
     * 获取共享是否全部共享参数，未设置时为true
     *
     * @return
     */
    public static boolean isAllShare(Long companyId) {
        Object isCtl = ErCommonUtils.getEMParameter(companyId, "isallshare");
        // Evaluated left to right: null gives true, then empty text gives true, then only "1"
        // gives true; e.g. "0" gives false while "" gives true.
        return  isCtl == null || StringUtils.isEmpty(String.valueOf(isCtl)) || getBoolResult(isCtl);
    }

    public static String getCurrencySource(Object company) {
        // A company object whose key ErCommonUtils.getPk cannot supply yields "company" without
        // reading any parameter.
        Long companyId = ErCommonUtils.getPk(company);
        if (companyId == null) return "company";
        String currencySource = (String) ErCommonUtils.getEMParameter(companyId, "currencysource");
        // Only an explicit "0" selects "company"; an unset value or any other text selects
        // "costcompany".
        return org.apache.commons.lang.StringUtils.equals("0", currencySource) ? "company" : "costcompany";
    }

    /**
     * 获取发票抵扣纳税人参数
     *
     * @param companyId
     */
    public static boolean getDeductibleOfTaxpayer(Long companyId) {
        // Same test as getBoolResult but with the opposite default: an unset or non-String value
        // gives true, while any String other than "1" gives false.
        Object isCtl = ErCommonUtils.getEMParameter(companyId, "deductibleoftaxpayer");
        if (isCtl instanceof String) {

            String isCtlStr = (String)isCtl;
            return StringUtils.equals(isCtlStr, "1");

        }
        return true;
    }

    /**
     * 获取差旅申请单类型参数
     * @param companyId
     * @return
     */
    public static String getTripReimburseType(Long companyId) {
        // The cast means the parameter must be a String or null; a blank or unset value falls back
        // to "card".
        String type = (String)ErCommonUtils.getEMParameter(companyId, "tripreimbursetype");
        return StringUtils.isBlank(type) ? "card" : type;
    }
    /**
     * 获取差旅申请单类型打开方式参数
     * @param companyId
     * @return
     */
    public static String getTripReimburseOpenTypeHowGetValue(Long companyId){
        // Returns the raw value, possibly null; getTripReimburseOpenType applies the default.
        String value = (String)ErCommonUtils.getEMParameter(companyId, "opentypehowgetvalue");
        return value;
    }
    /**
     * 获取差旅申请单类型打开方式，未设置时为"2"
     * @param companyId
     * @return
     */
    public static String getTripReimburseOpenType(Long companyId) {
        String type = getTripReimburseOpenTypeHowGetValue(companyId);
        // Blank covers null, "" and whitespace-only text; all of them become "2".
        if (StringUtils.isBlank(type)){
            type = "2";
        }
        return type;
    }
    /**
     * 获取发票簿分录支持的币别
     *
     * @param companyId
     * @return
     */
    public static Long getInvoiceEntryCurrency(Long companyId) {
        // Unset gives 1L; the value is used only when it is a LinkedHashMap carrying an "id"
        // entry, e.g. {id=7} gives 7L, and any other shape also falls back to 1L.
        Object invoiceEntryCurrency = ErCommonUtils.getEMParameter(companyId, "invoiceentrycurrency");
        if (null == invoiceEntryCurrency) {
            return 1L;
        } else {
            if (invoiceEntryCurrency instanceof LinkedHashMap) {
                Object id = ((LinkedHashMap)invoiceEntryCurrency).get("id");
                if (id != null) {
                    return Long.parseLong(id.toString());
                }
            }
        }
        return 1L;
    }

    /***
     * 因私申请单支持的赶集提单列表
     * 
     * @param companyId
     * @return
     */
    public static List<String> getEmpCltBillList(Long companyId) {
        String value = (String)ErCommonUtils.getEMParameter(companyId, "empquotaapplicablebill");
        // Splitting does not trim, so "a, b" gives "a" and " b"; the list from Arrays.asList is
        // fixed-size, while an empty or unset value yields a new mutable ArrayList.
        if (StringUtils.isNotEmpty(value)) {
            // 对值进行分割
            List<String> empCltList = Arrays.asList(value.split(","));
            return empCltList;
        } else {
            return new ArrayList<String>();
        }

    }

    /***
     * 因公申请单支持的赶集提单列表
     *
     * @param companyId
     * @return
     */
    public static List<String> getDeptCltBillList(Long companyId) {
        // Same splitting and empty-value handling as getEmpCltBillList, applied to the department
        // key.
        String value = (String)ErCommonUtils.getEMParameter(companyId, "deptquotaapplicablebill");
        if (StringUtils.isNotEmpty(value)) {
            // 对值进行分割
            List<String> deptCltList = Arrays.asList(value.split(","));
            return deptCltList;
        } else {
            return new ArrayList<String>();
        }

    }


    public static String getPersonCtlCurrency(Long companyId) {
        // A null company id is replaced by the org id of the current request context before the
        // lookup.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        String personCltCurrency = (String)ErCommonUtils.getEMParameter(companyId, "personctlcurrency");
        return personCltCurrency;
    }

    public static String getDeptCtlCurrency(Long companyId) {
        // Same null-company fallback as getPersonCtlCurrency; the raw String, possibly null, is
        // returned unchanged.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        String deptctlcurrency = (String)ErCommonUtils.getEMParameter(companyId, "deptctlcurrency");
        return deptctlcurrency;
    }

    /**
     * 报销人范围
     *
     * @param companyId
     * @return
     */
    @Deprecated
    public static boolean getScopeOfMultiReimburser(Long companyId) {
        // Kept for callers wanting a yes/no answer: only "1" gives true, while blank, "0" and
        // every other code give false; getScopeOfMultiReimburserNew reads the same key as a
        // number.
        String value = (String)ErCommonUtils.getEMParameter(companyId, "scopeofmultireimburser");
        if (StringUtils.isBlank(value)) {
            return false;
        }
        if ("0".equalsIgnoreCase(value)) {
            return false;
        }
        if ("1".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * 报销人范围 -new
     *
     * @param companyId
     * @return
     */
    public static int getScopeOfMultiReimburserNew(Long companyId) {
        // Maps exactly the codes "0" to "4" onto 0 to 4; blank or any other text, e.g. "5", gives
        // 0.
        String value = (String)ErCommonUtils.getEMParameter(companyId, "scopeofmultireimburser");
        if (StringUtils.isBlank(value)) {
            return 0;
        }
        if ("0".equalsIgnoreCase(value)) {
            return 0;
        }
        if ("1".equalsIgnoreCase(value)) {
            return 1;
        }
        if ("2".equalsIgnoreCase(value)) {
            return 2;
        }

        if ("3".equalsIgnoreCase(value)) {
            return 3;
        }
        
        if ("4".equalsIgnoreCase(value)) {
            return 4;
        }
        
        return 0;
    }

    /**
     * 多出差人时是否获取收款银行：否
     * 
     * @param companyId
     * @return
     */
    public static String isgetaccountcurrency(Long companyId) {
        // Falls back to the request org id when no company is given; the raw String is returned
        // and may be null.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        String isgetaccountcurrency = (String)ErCommonUtils.getEMParameter(companyId, "isgetaccountcurrency");
        return isgetaccountcurrency;
    }

    public static boolean isOpenTripDateControl(Long companyId) {
        // Only an exact "1" is true; null, blank or any other value gives false.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        String tripDateControl = (String)ErCommonUtils.getEMParameter(companyId, "tripdatecontrol");
        return "1".equals(tripDateControl) ? true : false;
    }

    public static String getPublicupbillrange(Long companyId) {
        // Returns the stored String as is, null when unset, with no company fallback.
        String publicupbillrange = (String)ErCommonUtils.getEMParameter(companyId, "publicupbillrange");
        return publicupbillrange;
    }

    public static String getShowBudgetPosition(Long companyId) {
        // Same raw read as getPublicupbillrange, also without a company fallback.
        String showbudgetposition = (String)ErCommonUtils.getEMParameter(companyId, "showbudgetposition");
        return showbudgetposition;
    }

    public static Boolean getIsPublicUpFilterBySupplier(Long companyId) {
        // Returns a boxed Boolean that is never null: only "1" gives TRUE, while blank, "0" and
        // any other code give FALSE.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        String value = (String)ErCommonUtils.getEMParameter(companyId, "publicupfilterbysupplier");
        if (StringUtils.isBlank(value)) {
            return false;
        }
        if ("0".equalsIgnoreCase(value)) {
            return false;
        }
        if ("1".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    /**
     * 获取借款出账范围，0：个人账户 1：编制部门账户 2：经营部门账户 3：经营部门账户-本部门
     * 
     * @param companyId
     * @return
     */
    public static String getLoanDrawRange(Long companyId) {
        // The doc comment lists codes 0 to 3; the value is returned unchecked and may be null.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        return (String)ErCommonUtils.getEMParameter(companyId, "loandrawrange");
    }

    public static String getRelationContract(Long companyId) {
        // Uses the request org id when no company is given and returns the raw value.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        String relationcontract = (String)ErCommonUtils.getEMParameter(companyId, "relationcontract");
        return relationcontract;
    }

    /**
     * 获取对公报销单的资金事项关联出纳到账这笔对公贷款金额是否金额取单据本位币
     * 
     * @param companyId
     * @return
     */
    public static String getPublicCurrentUnit(Long companyId) {
        // Same fallback and raw return as getRelationContract.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        String publiccurrentunit = (String)ErCommonUtils.getEMParameter(companyId, "publiccurrentunit");
        return publiccurrentunit;
    }

    /**
     * 获取参数-是否金额加入抵扣税额
     * 
     * @param companyId
     * @return
     */
    public static boolean isAmountToDeductibletax(Long companyId) {
        // The org-id fallback runs before getBoolParamResult, so a null company still reads the
        // current org's setting.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        return getBoolParamResult(companyId, "isamounttodeductibletax");
    }

    /**
     * 获取参数-还款单是否关联资金事项
     * @param companyId
     * @return
     */
    public static boolean getRepayRelateReceive(Long companyId){
        // Same fallback pattern as isAmountToDeductibletax.
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        return getBoolParamResult(companyId, "repayrelatereceive");
    }

    /**
     * 判断公式中的天数是否变化
     * 
     * @return
     */
    public static boolean isCalDayCountChange(Long companyId) {
        return getBoolParamResult(companyId, "caldaycountchange");

    }

    /**
     * 三审状态下，预约金额是支出还是审核
     * @param companyId
     * @return
     */
    public static String getTripReserveControlType(Long companyId){

        // A null company returns "2" without a lookup, and an unset value also gives "2", so
        // callers always receive a non-null code.
        if (companyId == null) {
            return "2";
        }
        String controlType = (String)ErCommonUtils.getEMParameter(companyId,"tripreservecontroltype");
        return controlType == null ? "2" : controlType ;
    }

    /**
     * 获取差旅明细报销日期可选范围
     * 
     * @param companyId
     * @return
     */
    public static String getTripReimDateSelectRange(Long companyId) {
        // Unset gives "0"; a blank String is returned as is, because only null is replaced.
        String range = (String)ErCommonUtils.getEMParameter(companyId, "reimdateselectrange");
        return range == null ? "0" : range;
    }

    /**
     * 获取项目默认负责人
     * 
     * @param companyId
     * @return
     */
    public static String getDefaultProjectOwer(Long companyId) {
        // Same null-only default of "0" as getTripReimDateSelectRange.
        String range = (String)ErCommonUtils.getEMParameter(companyId, "defaultprojectower");
        return range == null ? "0" : range;
    }
    
    /**
     * 获取差/购是否使用会议登记单关联参数
     * 
     * @param companyId
     * @return
     */
    public static boolean getMeettingToTrip(Long companyId) {
        // False unless the parameter is the String "1".
        boolean result = getBoolParamResult(companyId, "meettingtotrip");
        return result;
    }

    /**
     * 获取差/购是否使用费用金额可编辑参数
     *
     * @param companyId
     * @return
     */
    public static boolean getExpenseAmountEdit(Long companyId) {
        // Same "1"-only rule as the other boolean readers.
        boolean result = getBoolParamResult(companyId, "expenseamountedit");
        return result;
    }

    /**
     * 获取差旅费用明细费用项目是否必录
     *
     * @param companyId
     * @return
     */
    public static boolean getTripexpenseitemMustInput(Long companyId) {
        // Same "1"-only rule as the other boolean readers.
        boolean result = getBoolParamResult(companyId, "tripexpenseitem");
        return result;
    }




    /**
     * Mirrors getIsPublicUpFilterBySupplier for the tripupfilterbysupplier key.
     */
    public static Boolean getIsTripUpFilterBySupplier(Long companyId) {
        companyId = companyId != null ? companyId : RequestContext.get().getOrgId();
        String value = (String)ErCommonUtils.getEMParameter(companyId, "tripupfilterbysupplier");
        if (StringUtils.isBlank(value)) {
            return false;
        }
        if ("0".equalsIgnoreCase(value)) {
            return false;
        }
        if ("1".equalsIgnoreCase(value)) {
            return true;
        }
        return false;
    }

    public static String getTripUpBillRange(Long companyId) {
        // Reads the triploandrawrange key despite the local variable's name; the raw value may be
        // null.
        String publicupbillrange = (String)ErCommonUtils.getEMParameter(companyId, "triploandrawrange");
        return publicupbillrange;
    }



    public static String checkInvoiceCurrencyType(Long companyId){
        // Returns the raw String, null when unset.
        String checkType = (String)ErCommonUtils.getEMParameter(companyId, "checkinvoicecurrencytype");
        return checkType;
    }

    /**
     * 获取参数——自动生成借款单
     * @param companyId
     * @return
     */
    public static boolean getAutoDrawLoanBill(Long companyId) {
        // 获取参数
        return getBoolParamResult(companyId, "autodrawloanbill");
    }

    /**
     * 根据当前用户获取其所属公司的差旅申请单类型参数
     * @return
     */
    public static  String getTripReimburseTypeByCurrentUser(){
        // The user id comes from RequestContext.getOrCreate and is converted to a Long before the
        // per-user lookup.
        Long userId = Long.valueOf(RequestContext.getOrCreate().getUserId());
        return getTripReimburseTypeByUser(userId);
    }
    /**
     * 根据指定用户获取其所属公司的差旅申请单类型参数
     * @param userId
     * @return
     */
    public static  String getTripReimburseTypeByUser(Long userId){
        // 查询用户信息
        Map<String, Object> userMap = CommonServiceHelper.getUserMap(userId);
        // Each failed step below logs which lookup failed and returns "card", the same default
        // getTripReimburseType uses for a blank value.
        if(userMap == null){
            logger.info( "未获取到"+userId+"的个人信息");
            return "card";
        }
        // The user map's "org" entry must be a DynamicObject; its key is used to find the owning
        // company.
        DynamicObject dept = (DynamicObject) userMap.get("org");
        if(dept == null){
            logger.info("未获取到"+userId+"的主职位信息");
            return "card";
        }
        // 查询所在组织的归属公司
        Map<String, Object> company = OrgUnitServiceHelper.getCompanyfromOrg(ErCommonUtils.getPk(dept));
        // Both a null and an empty company map count as no company.
        if(company ==null || company.isEmpty()){
            logger.info("未获取到"+dept+"的组织所属公司信息");
            return "card";
        }
        // The company map's "id" entry is cast to Long and passed to the ordinary company-level
        // reader.
        return getTripReimburseType((Long)company.get("id"));
    }
}
