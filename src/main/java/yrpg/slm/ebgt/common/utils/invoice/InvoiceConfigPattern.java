/*
 * Resolves the invoice-cloud configuration for an organisation in two modes. orgPattern loads the
 * org's single enabled er_bd_kdinvoicecloudcfg record. groupPattern loads every enabled
 * er_bd_kdinvoicecloudcfgct record visible to the org, ranks them to pick a main one, and merges
 * the names and tax numbers of all of them. Both modes memoise their result per thread in
 * ThreadCache, storing NULL_OBJECT when nothing is found, while existConfig only reports whether
 * the mode's entity has any record.
 */
package yrpg.slm.ebgt.common.utils.invoice;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

enum InvoiceConfigPattern {
    orgPattern {
        @Override
        InvoiceCloudCfgBO getConfig(Long invoiceOrgId) {
            // The key is a fixed mode-specific prefix plus the org id, so org 100 gives a key
            // ending in ",100" and a null id gives one ending in ",null".
            String key = String.format("kd.fi.er.business.invoicecloud.kingdee.InvoiceConfigPattern.orgPattern.{...}.getConfig(Long),%s", invoiceOrgId);
            Object value = null;
            if (ThreadCache.exists(key)) {
                value = ThreadCache.get(key);
                // The sentinel means an earlier lookup found nothing, so it is turned back into
                // null rather than being cast and returned.
                if (value == NULL_OBJECT)
                    value = null;
            } else {
                // Only a cache miss reaches the data service; caching the sentinel for an empty
                // result lets later calls in the same thread skip the query too.
                value = _getConfig(invoiceOrgId);
                if (value == null) {
                    ThreadCache.put(key, NULL_OBJECT);
                } else {
                    ThreadCache.put(key, value);
                }
            }
            return (InvoiceCloudCfgBO) value;
        }

        private InvoiceCloudCfgBO _getConfig(Long invoiceOrgId) {
            QFilter[] filters = new QFilter[]{new QFilter("org.id", "=", invoiceOrgId),new QFilter("enable", "=", true)};
            DynamicObject config = BusinessDataServiceHelper.loadSingleFromCache("er_bd_kdinvoicecloudcfg", filters);
            if (config == null) {
                return null;
            }

            // The id, entity name and requested org id are set after the conversion, overriding
            // whatever the converted object held.
            InvoiceCloudCfgBO invoiceCloudCfgBO = ErCacheUtils.transferInvoiceCfgDyoToInvoiceCloudCfgBO(config);
            long id = config.getLong("id");
            logger.info("获取组织模式发票云配置id: " + id);
            invoiceCloudCfgBO.setId(id);
            invoiceCloudCfgBO.setEntityName("er_bd_kdinvoicecloudcfg");
            invoiceCloudCfgBO.setInvoiceOrgId(invoiceOrgId);
            return invoiceCloudCfgBO;
        }

        /**
         * 是否存在配置
         */
        @Override
        boolean existConfig() {
            // orgPattern 方式下，不需要考虑多组织，只要发票云配置存在则表示已经启用
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfg", new QFilter[0]);
            return configMap != null && configMap.size()>0;
        }
    },
    groupPattern {
        @Override
        InvoiceCloudCfgBO getConfig(Long invoiceOrgId) {
            // Same memoisation as orgPattern, but under its own prefix so the two modes never read
            // each other's entries.
            String key = String.format("kd.fi.er.business.invoicecloud.kingdee.InvoiceConfigPattern.groupPattern.{...}.getConfig(Long),%s", invoiceOrgId);
            Object value = null;
            if (ThreadCache.exists(key)) {
                value = ThreadCache.get(key);
                if (value == NULL_OBJECT)
                    value = null;
            } else {
                value = _getConfig(invoiceOrgId);
                if (value == null) {
                    ThreadCache.put(key, NULL_OBJECT);
                } else {
                    ThreadCache.put(key, value);
                }
            }
            return (InvoiceCloudCfgBO) value;
        }

        /**
         * 获取配置
         *
         * @param invoiceOrgId
         */
        private InvoiceCloudCfgBO _getConfig(Long invoiceOrgId) {
            // The base-data filter admits the records the org can see, which can include records
            // created by other orgs; this is why the candidates must be ranked below.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("er_bd_kdinvoicecloudcfgct", invoiceOrgId);
            QFilter enableQFilter = new QFilter("enable", "=", true);
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct", new QFilter[]{baseDataFilter, enableQFilter});

            if (configMap == null || configMap.isEmpty()) {
                return null;
            }

            Collection<DynamicObject> configs = configMap.values();
            // Ranks the candidates: records created by the requested org come first, then those
            // whose ctrlstrategy is "7", then the most recently modified. For example, a record
            // from another org with strategy "7" still ranks below a record created by the
            // requested org with any strategy.
            DynamicObject mainConfig = configs.stream().sorted((c1, c2) -> {
                Long createOrg1 = ErCommonUtils.getPk(c1.getDynamicObject("createorg"));
                Long createOrg2 = ErCommonUtils.getPk(c2.getDynamicObject("createorg"));
                // createOrg1 = invoiceOrgId 并且 createOrg2 != invoiceOrgId
                if (Objects.equals(createOrg1, invoiceOrgId) && !Objects.equals(createOrg2, invoiceOrgId)) {
                    return -1;
                }
                if (Objects.equals(createOrg2, invoiceOrgId) && !Objects.equals(createOrg1, invoiceOrgId)) {
                    return 1;
                }
                String ctlStrategy1 = c1.getString("ctrlstrategy");
                String ctlStrategy2 = c2.getString("ctrlstrategy");
                // ctlStrategy1 = '7' and ctlStrategy2 != '7'
                if (StringUtils.equals(ctlStrategy1, "7") && !StringUtils.equals(ctlStrategy2, "7")) {
                    return -1;
                }
                if (StringUtils.equals(ctlStrategy2, "7") && !StringUtils.equals(ctlStrategy1, "7")) {
                    return 1;
                }
                Date modifyDate1 = c1.getDate("modifytime");
                Date modifyDate2 = c2.getDate("modifytime");
                // 最后修改时间降序
                return dateCompare(modifyDate2, modifyDate1);
            }).findFirst().orElse(null);

            // Identity and settings come from the main record only, while the title and tax data
            // below are gathered from every matched record.
            InvoiceCloudCfgBO invoiceCloudCfgBO = new InvoiceCloudCfgBO();
            long id = mainConfig.getLong("id");
            logger.info("获取集团模式发票云配置id: " + id);
            invoiceCloudCfgBO.setId(id);
            invoiceCloudCfgBO.setEntityName("er_bd_kdinvoicecloudcfgct");
            ErCacheUtils.initInvoiceCloudCfgBO(invoiceCloudCfgBO, mainConfig);
            invoiceCloudCfgBO.setInvoiceOrgId(invoiceOrgId);
            // Blank tax numbers become empty strings so their positions stay aligned with the firm
            // names; two records with "A" and a blank number give "A=".
            String taxRegNums = configs.stream().map(config -> StringUtils.defaultIfBlank(config.getString("taxregnum"), "")).collect(Collectors.joining(InvoiceCloudCfgBO.SPLIT));
            // ASCII parentheses are swapped for full-width ones, so "X(Y)" is stored as "X（Y）";
            // the title list below applies the same change but keeps each tax number as read.
            String firmnames = configs.stream().map(config -> StringUtils.defaultIfBlank(config.getString("firmname").replaceAll("\\(", "（").replaceAll("\\)", "）"), "")).collect(Collectors.joining(InvoiceCloudCfgBO.SPLIT));
            List<InvoiceTitleTax> titleTaxList = configs.stream().map(config -> new InvoiceTitleTax(config.getString("firmname").replaceAll("\\(", "（").replaceAll("\\)", "）"), config.getString("taxregnum"))).collect(Collectors.toList());
            invoiceCloudCfgBO.setTaxRegnum(taxRegNums);
            invoiceCloudCfgBO.setFirmname(firmnames);
            invoiceCloudCfgBO.setTitleTaxList(titleTaxList);
            return invoiceCloudCfgBO;
        }


        /**
         * 是否存在配置
         */
        @Override
        boolean existConfig() {
            // 这里仅判断是否配置了发票云配置，未考虑功能是否启用
            Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("er_bd_kdinvoicecloudcfgct", new QFilter[0]);
            return configMap != null && configMap.size()>0;
        }

    };

    private static final Log logger = LogFactory.getLog(InvoiceConfigPattern.class);
    /**
     * Sentinel stored in ThreadCache in place of a null result and recognised by identity.
     */
    private static final Object NULL_OBJECT = new Object();

    abstract InvoiceCloudCfgBO getConfig(Long invoiceOrgId);

    /**
     * 是否存在配置
     */
    boolean existConfig() {
        return false;
    }

    /**
     * Null counts as the earliest date, and two nulls are equal. The comparator passes the
     * arguments swapped to sort newest first, which moves records without a modify time to the
     * end.
     */
    static int dateCompare(Date d1, Date d2) {
        // 空值视为最小
        if (d1 == null && d2 == null) {
            return 0;
        }
        if (d1 == null) {
            return -1;
        }
        return d2 == null ? 1 : d1.compareTo(d2);
    }

}
