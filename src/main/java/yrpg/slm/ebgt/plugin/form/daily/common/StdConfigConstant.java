package yrpg.slm.ebgt.plugin.form.daily.common;

/**
 * 标准配置参数
 *
 */
public class StdConfigConstant {
	
	/**
	 * Invoices.credits
	 * 是否控制重复发票，不控制(false);控制(true)
	 */
	public static final String INVOICES_CREDITS = "Invoices.credits";
	
	/**
	 * ExpenseDateValue
	 * 费用日期取值
	 */
	public static final String EXPENSE_DATE_VALUE = "ExpenseDateValue";
	
	/**
	 * ExpenseDateValue 1:取自发票
	 */
	public static final Integer EXPENSE_DATE_VALUE_INVOICE = 1;
	/**
	 * ExpenseDateValue 2:取自单据头
	 */
	public static final Integer EXPENSE_DATE_VALUE_HEAD = 2;
	
}
