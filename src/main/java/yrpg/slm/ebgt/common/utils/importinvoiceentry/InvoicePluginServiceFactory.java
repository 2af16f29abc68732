/*
 * Chooses which InvoiceFormPluginService implementation handles invoice callbacks, reading the
 * switch from KingdeeInvoiceCloudConfig on every call. Each getter builds a new instance, so no
 * service state is shared between calls.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;

/**
 * 发票插件服务工厂：星瀚发票云或外部发票云
 */
public class InvoicePluginServiceFactory {

    /**
     * 按配置取服务：启用星瀚发票云时用星瀚服务，否则用外部发票云服务
     */
    public static InvoiceFormPluginService getInstance() {
        return KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() ? getXhInvoiceService() : getOutSideInvoiceService();
    }

    public static InvoiceFormPluginService getXhInvoiceService() {
        return new XHInvoicePluginService();
    }

    public static InvoiceFormPluginService getOutSideInvoiceService() {
        return new OutSideInvoicePluginService();
    }
}
