/*
 * Reads company-level parameters through ErCommonUtils.getEMParameter and converts them into
 * booleans, a currency id or a string. Three of the switches go through getBoolParamResult, which
 * treats only the string "1" as on, so a missing or non-string value reads as off. The other
 * getters each apply their own conversion and fallback.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.LinkedHashMap;
import java.util.Objects;

import kd.bos.context.RequestContext;

import org.apache.commons.lang3.StringUtils;

public class SystemParamterUtil {
    /**
     * 是否手工输入业务冲销金额
     */
    public static boolean manuallyaddexpenseoffset(Long companyId) {
        return getBoolParamResult(companyId, "manuallyaddexpenseoffset");
    }

    /**
     * 个人抵扣开关是否启用
     */
    public static boolean getDeductibleOfTaxpayer(Long companyId) {

        // Unlike getBoolResult, a missing or non-string value counts as enabled here. Only a
        // string other than "1" turns the switch off.
        Object isCtl = ErCommonUtils.getEMParameter(companyId, "deductibleoftaxpayer");
        if (isCtl instanceof String) {
            String isCtlStr = (String) isCtl;
            return StringUtils.equals(isCtlStr, "1");
        }
        return true;
    }

    /**
     * 发票录入币别
     */
    public static Long getInvoiceEntryCurrency(Long companyId) {
        // Example: a LinkedHashMap value {id: "5"} gives 5L. Null, a map without an id, or any
        // other type falls back to 1L, and a non-numeric id throws NumberFormatException.
        Object invoiceEntryCurrency = ErCommonUtils.getEMParameter(companyId, "invoiceentrycurrency");
        if (Objects.isNull(invoiceEntryCurrency)) {
            //币别为空时取默认币别
            return 1L;
        }
        if (invoiceEntryCurrency instanceof LinkedHashMap) {
            Object id = ((LinkedHashMap<?, ?>) invoiceEntryCurrency).get("id");
            if (Objects.nonNull(id)) {
                return Long.parseLong(id.toString());
            }
        }
        return 1L;
    }


    /**
     * 对公发票计算不含税金额时，是否根据供应商进行筛选
     *
     * @return true = 根据供应商过滤对公数据，false = 根据费用类型过滤对公数据
     */
    public static Boolean getIsPublicUpFilterBySupplier(Long companyId) {
        // A null company id falls back to the org id of the current request context.
        long currentCompanyId = companyId == null ? RequestContext.get().getOrgId() : companyId;
        //0--不由供应商过滤对公数据
        //1--由供应商过滤对公数据
        String value = (String) ErCommonUtils.getEMParameter(currentCompanyId, "publicupfilterbysupplier");
        if (StringUtils.isBlank(value)) {
            return false;
        }
        if ("0".equalsIgnoreCase(value)) {
            return false;
        } else return "1".equalsIgnoreCase(value);
    }

    /**
     * 费用类型中对公发票增值税项目税率取值
     */
    @SuppressWarnings("Duplicates")
    public static String getPublicCurrentUnit(Long companyId) {
        // Uses the same company-id fallback as above and returns the raw string, which is null
        // when the parameter is unset.
        long currentCompanyId = companyId == null ? RequestContext.get().getOrgId() : companyId;
        String publiccurrentunit = (String) ErCommonUtils.getEMParameter(currentCompanyId, "publiccurrentunit");
        return publiccurrentunit;
    }

    /**
     * 启用差旅费标准
     */
    public static boolean isEnableTripStandard(Long companyId) {

        return getBoolParamResult(companyId, "tripstandard");
    }

    /**
     * 获取功能开启开关
     *
     * @param companyId 公司ID
     * @param paramName 参数名
     * @return 参数值为"1"时返回true
     */
    public static boolean getBoolParamResult(Long companyId, String paramName) {
        Object isCtl = ErCommonUtils.getEMParameter(companyId, paramName);
        return getBoolResult(isCtl);
    }

    /**
     * 判断返回true或false
     */
    private static boolean getBoolResult(Object value) {
        // Only a String equal to exactly "1" yields true; null, other strings and other types
        // yield false.
        if (value instanceof String) {
            String isCtlStr = (String) value;
            return StringUtils.equals(isCtlStr, "1");
        }
        return false;
    }

    /**
     * 启用全程无纸化报销
     */
    public static boolean isPaperlessReport(Long companyId) {
        return getBoolParamResult(companyId, "ispaperlessreport");
    }
}
