/*
 * Names four cardinalities between expense rows and invoices, as constants with no fields.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

/**
 * 费用明细与发票的对应关系：一对一、一对多、多对一、多对多
 */
public enum ItemInvoiceRelationEnum {
    IsOneForOne,
    IsOneForN,
    IsNForOne,
    IsNForN
}
