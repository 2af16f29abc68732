/*
 * Holds config key names and the two integer values, 1 and 2, defined for the ExpenseDateValue
 * key.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

public class StdConfigConstant {
    public static final String INVOICES_CREDITS = "Invoices.credits";
    public static final String EXPENSE_DATE_VALUE = "ExpenseDateValue";
    public static final Integer EXPENSE_DATE_VALUE_INVOICE = 1;
    public static final Integer EXPENSE_DATE_VALUE_HEAD = 2;
}
