/*
 * Static helpers that read invoice cloud settings. Per-company configuration objects are resolved
 * through a configuration pattern chosen by a standard setting, while global switches and URLs are
 * read directly from ErStdConfig. Lookups by Long company id answer a null id with null or a
 * default, whereas the deprecated lookup by tax number throws KDBizException when no enabled
 * record exists.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class KingdeeInvoiceCloudConfig {

    public static String getCompanyNameBy(Long companyId) {
        InvoiceCloudCfgBO config = getConfig(companyId);
        return config == null ? null : config.getFirmname();
    }

    /**
     * True only when the config's non-offset import tax amount flag is exactly "1"; a null id or a
     * missing config gives false.
     */
    public static boolean isNonOffsetImportTaxAmout(Long companyId) {
        if (companyId == null) {
            return false;
        }
        InvoiceCloudCfgBO cfgBO = getInvoiceConfigPattern().getConfig(companyId);
        if (cfgBO == null) {
            return false;
        }
        // 导入非抵扣票税额
        return StringUtils.equals(cfgBO.getNonOffsetImportTaxAmout(), "1");
    }
    /**
     * Only the flag value "0" yields false. A null id, a missing config or any other value gives
     * true, meaning a general taxpayer.
     */
    public static boolean getDeductibleOfTaxPayer(Long companyId){
        if(companyId==null){
            return true;// 默认值1， 1-一般纳税人
        }
        InvoiceCloudCfgBO cfgBO=getInvoiceConfigPattern().getConfig(companyId);
        if(null==cfgBO){
            return true;
        }
        return !StringUtils.equals(cfgBO.getDeductibleoftaxpayer(), "0");// 默认值为1 ,1-一般纳税人
    }
    /**
     * The long argument boxes to Long, so overload resolution picks the Long getConfig and never
     * the tax-number one.
     */
    public static boolean isEnabled(long orgid) {
        return getConfig(orgid) != null;
    }

    public static boolean syncInvoiceAttachmentToBill(){
    	return ErStdConfig.getBoolean("invoicecloud.syncattachmenttobill");
    }

    public static String getInvoiceAttachmentAPIURL(){
    	boolean notProd=ErStdConfig.getBoolean("invoicecloud.not_prod");
    	return notProd?ErStdConfig.get("invoicecloud.attachmentapi_test"):ErStdConfig.get("invoicecloud.attachmentapi_prod");
    }

    /**
     * Only the value "2", after trimming, selects the group pattern; a missing, empty or any other
     * value falls back to the org pattern.
     */
    public static InvoiceConfigPattern getInvoiceConfigPattern() {
        String result = ErStdConfig.get("invoicecloud.configpattern");
        InvoiceConfigPattern pattern = StringUtils.isNotEmpty(result)
                &&StringUtils.equals(result.trim(),"2") ? InvoiceConfigPattern.groupPattern
                : InvoiceConfigPattern.orgPattern;
        return pattern;
    }

    @Deprecated
    public static String getTicketParam(String taxRegNum) {
        InvoiceCloudCfgBO config = getConfig(taxRegNum);
        return config == null ? null : config.genTicketParam();
    }

    /**
     * Filters on both the tax number and the enabled flag, so a disabled record counts as absent
     * and raises the exception.
     */
    @Deprecated
    public static InvoiceCloudCfgBO getConfig(String taxRegNum) {
        QFilter[] filters = {
                new QFilter("taxregnum", "=", taxRegNum),
                new QFilter("enable", "=", true)
        };
        DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("er_bd_kdinvoicecloudcfg", filters);
        if (config == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("企业税号“%s”的发票云配置不存在或未启用，请检查。", "KingdeeInvoiceCloudConfig_0", "fi-er-business", new Object[0]), taxRegNum));
        }
        InvoiceCloudCfgBO invoiceCloudCfgBO = ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(config);
        return invoiceCloudCfgBO;

    }
    public static InvoiceCloudCfgBO getConfig(Long companyId){
        if(companyId==null){
            return null;
        }
        return getInvoiceConfigPattern().getConfig(companyId);
    }

    /**
     * A null or blank setting gives false; otherwise the trimmed text is parsed, so only "true" in
     * any letter case yields true.
     */
    public static boolean isEnableXhInvoiceCloud() {
        String enable = ErStdConfig.get("invoicecloud.invoicecloudxh");
        return (enable != null) && (!StringUtils.isBlank(enable)) ? Boolean.parseBoolean(enable.trim()) : false;
    }

    public static boolean checkHttpsCertificate() {
        String value = ErStdConfig.get("invoicecloud.check_https_certificate");
        return value == null ? false : Boolean.parseBoolean(value);
    }

    /**
     * Calls the Long overload; a KDBizException thrown during the lookup is treated like a missing
     * config and yields null.
     */
    public static String getTaxRegNum(long orgId) {
        InvoiceCloudCfgBO config = null;
        try {
            config = getConfig(orgId);
        } catch (KDBizException ex) {
            config = null;
        }
        return config != null ? config.getTaxRegnum() : null;
    }
}
