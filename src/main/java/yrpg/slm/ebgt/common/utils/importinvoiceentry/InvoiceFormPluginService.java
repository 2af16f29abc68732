/*
 * Declares the callbacks run after the invoice cloud returns, split into PC and mobile variants
 * for import, edit and attachment deletion; each receives the calling bill plugin and the wrapped
 * event, and only the mobile import may throw a checked exception.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 发票云回调后的插件处理服务（PC端与移动端的导入、编辑、删除附件）
 */
public interface InvoiceFormPluginService {

    void afterImportInvoicePC(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event);

    void afterEditInvoicePC(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event);

    void afterDeleteAttachmentPC(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event);

    void afterImportInvoiceMob(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event) throws Exception;

    void afterEditInvoiceMob(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event);

    void afterDeleteAttachmentMob(AbstractImportInvoiceBillPlugin plugin, InvoiceEvent event);
}
