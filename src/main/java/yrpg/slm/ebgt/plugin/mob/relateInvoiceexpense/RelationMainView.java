/*
 * Names the two sides a relation can be viewed from, as constants with no fields.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

/**
 * 关联关系的主视角：以费用明细为主，或以发票为主
 */
public enum RelationMainView {
    VIEW_EXPENSE,
    VIEW_INVOICE
}
