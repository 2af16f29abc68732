/*
 * Keeps a per-page package-import flag in the page cache as the string "true" or "false":
 * setPackageSign derives it from whether the form was opened with a selectedInvoiceInfoBo custom
 * parameter, checkPackageSign reads it, and clearPackageSign resets it. An absent cache entry
 * reads as false.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import kd.bos.form.IPageCache;

import org.apache.commons.lang3.StringUtils;

/**
 * 快速报销（发票包）导入标记：打开单据时带入已选发票的，导入一次后清除
 */
public class InvoicePackageUtil {

    private static final String PACKAGE_IMPORT = "PACKAGE_IMPORT";

    public static void setPackageSign(AbstractImportInvoiceBillPlugin plugin) {
        Object selected = plugin.getView().getFormShowParameter().getCustomParam("selectedInvoiceInfoBo");
        plugin.getPageCache().put(PACKAGE_IMPORT, selected == null ? "false" : "true");
    }

    public static boolean checkPackageSign(AbstractImportInvoiceBillPlugin plugin) {
        return StringUtils.equals(plugin.getPageCache().get(PACKAGE_IMPORT), "true");
    }

    /**
     * 导入前清空单据上已有的发票分录
     */
    public static void initPackageFormData(AbstractImportInvoiceBillPlugin plugin) {
        // The guard skips forms that have no invoiceentry property, so the delete runs only where
        // that entry exists.
        if (plugin.getModel().getProperty("invoiceentry") != null) {
            plugin.getModel().deleteEntryData("invoiceentry");
        }
    }

    public static void clearPackageSign(AbstractImportInvoiceBillPlugin plugin) {
        IPageCache pageCache = plugin.getPageCache();
        pageCache.put(PACKAGE_IMPORT, "false");
    }
}
