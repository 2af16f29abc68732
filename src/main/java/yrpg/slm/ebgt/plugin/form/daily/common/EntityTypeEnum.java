/*
 * Lists the bill types as constants, each bound to one or more entity identifiers that name that
 * bill's forms.
 */
package yrpg.slm.ebgt.plugin.form.daily.common;

/**
 * 单据实体,场景类型ID常量
 *
 */
public enum EntityTypeEnum {
    TRIPREQBILL("er_tripreqbill"), // 出差申请单
    /**
     * The only constant given two identifiers, so code that checks a form against this type should
     * test both array entries.
     */
    TRIPREIMBURSEBILL("er_tripreimbursebill", "er_tripreimbill_grid"), // 差旅费报销单
    DAILYAPPLYBILL("er_dailyapplybill"), // 日常申请单
    DAILYLOANBILL("er_dailyloanbill"), // 备用金借款单
    DAILYREIMBURSEBILL("er_dailyreimbursebill"), // 日常费用报销单
    PUBLICREIMBURSEBILL("er_publicreimbursebill"), // 对公报销单
    REPAYMENTBILL("er_repaymentbill"), // 还款单
    PREPAYBILL("er_prepaybill"), // 预付申请单
    APPLYPROJECTBILL("er_applyprojectbill"), // 项目立项申请单
    WITHHOLDINGBILL("er_withholdingbill"), // 预提单
    EXPENSERECORDBILL("er_expense_recordbill"), // 费用记录单
    TRIPRECORDBILL("er_trip_recordbill"), // 行程记录单
    ER_APPLYPAYBILL("er_applypaybill"), // 付款申请单
    REIMCTLAPPLYBILL("er_reimctlapplybill"), // 报销管控申请单
    EXPENSESHAREBILL("er_expensesharebill"), // 费用分摊单
    COSTESTIMATEBILL("er_costestimatebill"), // 成本预估单
    DAILYVEHICLEBILL("er_dailyvehiclebill"), // 日用车申请单
    CHECKINGPAYBILL("er_checkingpaybill"), // 对公付款单
    CONTRACTBILL("er_contractbill"), // 合同单
    MEAL_APPLICATION_BILL("er_mealapplication_bill"), //报餐申请
    ACCOUNTCHANGEBILL("er_accountchangebill"), //账户变更单
    STAKEHOLDERCHANGEBILL("er_stakeholderchangebill") //客户角色变更
    ;

    // 单据标识
    private String[] entityIds;

    /**
     * Varargs collect the one or two identifiers into an array kept in declaration order.
     */
    EntityTypeEnum(String... entityIds) {
        this.entityIds = entityIds;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into it changes the constant for
     * every caller.
     */
    public String[] getEntityIds() {
        return entityIds;
    }
}
