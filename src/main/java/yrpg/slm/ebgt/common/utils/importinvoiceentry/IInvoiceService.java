package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 发票处理服务：导入流程中按顺序执行的一个处理步骤
 */
public interface IInvoiceService {

    /**
     * 执行处理
     */
    void process();

    /**
     * 组合服务时加入子服务
     */
    void add(IInvoiceService invoiceService);
}
