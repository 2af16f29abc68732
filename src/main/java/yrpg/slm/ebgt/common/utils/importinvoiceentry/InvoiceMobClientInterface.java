package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 移动端导入发票插件标识
 */
public interface InvoiceMobClientInterface extends InvoiceClientInterface {

    /**
     * 发票云移动端返回时的自定义事件名
     */
    String getCustomeEventName();
}
