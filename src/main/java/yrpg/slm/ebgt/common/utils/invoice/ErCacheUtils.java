/*
 * Wraps the application cache region named "er" and a form page cache behind static helpers, and
 * maps a configuration data object onto an InvoiceCloudCfgBO. Application cache keys are built as
 * region + "::" + key, so put, get and remove must be given the same region and key pair to reach
 * the same entry. Page cache values are stored as JSON text on put and parsed back into the
 * requested class on get.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import com.alibaba.fastjson.JSON;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.form.IPageCache;

import org.apache.commons.lang3.StringUtils;

public class ErCacheUtils {

    /**
     * 模块key与具体的key分隔符
     */
    public static final String KEY_APLIT = "::";

    /**
     * Uses a fixed release time of 3600; callers that need another lifetime use the four-argument
     * overload.
     */
    public static void put(String region, String key, Object value) {
        AppCache.get("er").put(region + KEY_APLIT + key, value, 3600);
    }

    public static void put(String region, String key, Object value, int releaseTime) {
        AppCache.get("er").put(region + KEY_APLIT + key, value, releaseTime);
    }

    /**
     * Reads with the same key composition as put, e.g. region er_stdconfig and key httpProxy read
     * the entry er_stdconfig::httpProxy.
     */
    public static <T> T get(String region, String key, Class<T> clz) {
        return AppCache.get("er").get(region + KEY_APLIT + key, clz);
    }

    public static void remove(String region, String key) {
        AppCache.get("er").remove(region + KEY_APLIT + key);
    }
    /**
     * A null object gives null. Otherwise the shared credential fields are copied first, then
     * ASCII parentheses in firmname become full-width ones, e.g. A(B) becomes A（B）, and that name
     * with the tax number forms the single title entry.
     */
    public static InvoiceCloudCfgBO transferInvoiceCfgDyoToInvoiceCloudCfgBO(DynamicObject dyo) {
        if (dyo == null) {
            return null;
        }
        InvoiceCloudCfgBO bo = new InvoiceCloudCfgBO();
        initInvoiceCloudCfgBO(bo, dyo);
        String firmname = dyo.getString("firmname");
        firmname = firmname.replaceAll("\\(", "（").replaceAll("\\)", "）");
        bo.setFirmname(firmname);
        bo.setTaxRegnum(dyo.getString("taxregnum"));
        InvoiceTitleTax titleTax = new InvoiceTitleTax(firmname, dyo.getString("taxregnum"));
        bo.setTitleTaxList(Collections.singletonList(titleTax));
        return bo;
    }

    public static void initInvoiceCloudCfgBO(InvoiceCloudCfgBO bo, DynamicObject dyo) {
        bo.setClientId(dyo.getString("client_id"));
        bo.setClientSecret(dyo.getString("client_secret"));
        bo.setEncryptKey(dyo.getString("encrypt_key"));
        bo.setReimedCi(dyo.getString("reimed_ci"));
        bo.setNameNotMatchCi(dyo.getString("namenotmatch_ci"));
        bo.setTaxNumNotMatchCi(dyo.getString("taxnumnotmatch_ci"));
        bo.setCheckNotPassCi(dyo.getString("checknotpass_ci"));
        bo.setBuyerNameLessEqual5Ci(dyo.getString("buyernamele5_ci"));
        // Optional properties are read only when the object's type declares them, so objects of
        // types without these fields don't fail on getString.
        if (dyo.getDynamicObjectType().getProperty("deductibleoftaxpayer") != null) {
            bo.setDeductibleoftaxpayer(dyo.getString("deductibleoftaxpayer"));
        }
        // The presence of nonoffsetcomputoutaount alone decides whether all three related fields
        // are read.
        if (dyo.getDynamicObjectType().getProperty("nonoffsetcomputoutaount") != null) {
            bo.setNonOffsetComputOutAount(dyo.getString("nonoffsetcomputoutaount"));
            bo.setNonOffsetImportTaxAmout(dyo.getString("nonoffsetimporttaxamout"));
            bo.setOffsetOnlyFromInvoice(dyo.getString("offsetonlyfrominvoice"));
        }
    }

    /**
     * A null key or value is skipped, leaving any earlier entry for that key in place.
     */
    public static <T> void putValueToPageCache(IPageCache pageCache, String key, T val) {
        if (key==null || val==null) {
            return;
        }
        pageCache.put(key, JSON.toJSONString(val));
    }

    public static <T> T getValueFromPageCache(IPageCache pageCache, String key, Class<T> valClass) {
        if (key==null || valClass==null) {
            return null;
        }
        String value = pageCache.get(key);
        // Blank stored text gives null without a parse attempt.
        return StringUtils.isNotBlank(value)? JSON.parseObject(value, valClass) : null;
    }

    public static void removeInPage(IPageCache pageCache, String key) {
        if(key==null){return;}
        pageCache.remove(key);
    }
}
