/*
 * Supplies the parser used to read data returned by the invoice cloud page.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 发票云页面返回数据的解析
 */
public interface IInvoiceCloudWebParse {

    IWebJsonParseService getWebParaParse();
}
