package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 费用明细生成后置服务（二开扩展点），默认不做处理
 */
public class IAfterCreateExpenseItemEntryService {
}
