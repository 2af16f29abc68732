package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * PC端导入发票插件标识
 */
public interface InvoicePcClientInterface extends InvoiceClientInterface {
}
