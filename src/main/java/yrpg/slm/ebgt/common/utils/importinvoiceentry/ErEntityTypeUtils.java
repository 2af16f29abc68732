/*
 * Classifies a form id into kinds of expense bill by exact string match. Each check puts the
 * constant first, so a null id simply returns false. The daily reimbursement check accepts three
 * ids; every other check accepts exactly one.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * 单据类型判断：按表单标识判断是哪类费用单据
 */
public class ErEntityTypeUtils {

    public static boolean isDailyReimburseBill(String entityId) {
        return "er_dailyreimbursebill".equals(entityId) || "yrpg_ebgt_reimbursement".equals(entityId)
                || "yrpg_ebgt_reimbursement_mob".equals(entityId);
    }

    public static boolean isPublicReimburseBill(String entityId) {
        return "er_publicreimbursebill".equals(entityId);
    }

    public static boolean isTripReimburseBill(String entityId) {
        return "er_tripreimbursebill".equals(entityId);
    }

    public static boolean isExpenseRecordBill(String entityId) {
        return "er_expensebill".equals(entityId);
    }

    public static boolean isTripRecordBill(String entityId) {
        return "er_tripreqbill".equals(entityId);
    }

    public static boolean isPrePayBill(String entityId) {
        return "er_prepaybill".equals(entityId);
    }
}
