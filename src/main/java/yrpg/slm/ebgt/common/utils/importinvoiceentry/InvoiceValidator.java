package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 发票校验器顶级接口
 */
public interface InvoiceValidator {

    /**
     * 发票校验器
     *
     * @param viewProxy      表单视图代理
     * @param dataModelProxy 表单数据模型代理
     * @param context        校验上下文
     */
    void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy, InvoiceContext context);
}
