/*
 * Holds shared string keys: the application name, single-letter bill and entry status codes,
 * entity and bill-type keys, sales team numbers, 16-digit expense item numbers, yes and no flag
 * values, a period type and a conversion id. Every value is a string, so codes such as "01" keep
 * their leading zero.
 */
package yrpg.slm.ebgt.common.utils;

/**
 * Each member is a public static final String set from a literal, so Java inlines the value into
 * the code that uses it. After changing one, recompile that code as well.
 */
public class CommonConstant {

    public static final String KEY_APP_NAME = "slm-ebgt";
    /**
     * Bill status letters run A to D for save, submit, audit and close. The entry status constants
     * below reuse A and B as open and closed, so a letter alone does not say which status field it
     * came from.
     */
    public static final String KEY_BILLTSTATUS_AUDIT = "C";
    public static final String KEY_BILLTSTATUS_SUBMIT = "B";
    public static final String KEY_BILLTSTATUS_SAVE = "A";
    public static final String KEY_BILLTSTATUS_CLOSE = "D";
    /**
     * This key is a different entity from yrpg_ebgt_log, the one LogService writes to.
     */
    public static final String ENTITY_YRPG_EXP_BUSINESS_LOG = "yrpg_exp_business_log";
    /**
     * Team numbers are two-digit strings. Parsed as an int, "01" would become 1 and no longer
     * match.
     */
    public static final String SALE_TEAM_NUMBER_YIYUAN = "01"; // 医药营销一部
    public static final String SALE_TEAM_NUMBER_LINGSHOU = "02"; // 零售营销事业部
    public static final String SALE_TEAM_NUMBER_JICENG_GONGLI = "03"; // 基层营销事业部(公立销售)
    public static final String SALE_TEAM_NUMBER_JICENG_MINGYING = "04"; // 基层营销事业部(民营销售)
    public static final String SALE_TEAM_NUMBER_DIANSHANG = "05"; //电商销售
    //管理费用-管理费-一般费用
    public static final String FEE_MANAGE_NUMBER = "2024092400000001";
    //管理费用-营销费用-一般费用
    public static final String FEE_MARKET_NUMBER = "2024092400000006";
    //管理费用-营销费用-一般费用-事业部-公立管理-一般
    public static final String FEE2_GONGLI_MANAGE_GGFEE_NUMBER = "2024092400000017";
    //管理费用-营销费用-一般费用-事业部-公立管理-其他
    public static final String FEE2_GONGLI_MANAGE_OTHERFEE_NUMBER = "2024092400000019";
    //管理费用-营销费用-一般费用-事业部-公立营销-一般
    public static final String FEE2_GONGLI_MARKET_GGFEE_NUMBER = "2024092400000021";
    //管理费用-营销费用-一般费用-事业部-公立营销-其它
    public static final String FEE2_GONGLI_MARKET_OTHERFEE_NUMBER = "2024092400000023";
    //管理费用-营销费用-一般费用-事业部-公立营销-人员薪资
    public static final String FEE2_GONGLI_SALARY_FEE_NUMBER = "2024092400000025";
    //管理费用-营销费用-一般费用-事业部-民营管理-一般
    public static final String FEE2_MINYING_MANAGE_GGFEE_NUMBER = "2024092400000018";
    //管理费用-营销费用-一般费用-事业部-民营管理-其他
    public static final String FEE2_MINYING_MANAGE_OTHERFEE_NUMBER = "2024092400000020";
    //管理费用-营销费用-一般费用-事业部-民营营销-一般
    public static final String FEE2_MINYING_MARKET_GGFEE_NUMBER = "2024092400000022";
    //管理费用-营销费用-一般费用-事业部-民营营销-其它
    public static final String FEE2_MINYING_MARKET_OTHERFEE_NUMBER = "2024092400000024";
    //管理费用-营销费用-一般费用-事业部-民营营销-人员薪资
    public static final String FEE2_MINYING_SALARY_FEE_NUMBER = "2024092400000026";
    //管理费用-业务扩大费-学术活动费
    public static final String FEE2_BD_XSHD_FEE_NUMBER = "2024092600000138";
    //管理费用-业务扩大费-检征费用
    public static final String FEE2_BD_JZ_FEE_NUMBER = "2024092600000139";
    //管理费用-业务扩大费-配送费用
    public static final String FEE2_BD_PS_FEE_NUMBER = "2024092600000140";
    //管理费用-费用分摊-可研项目费
    public static final String FEE2_FBD_KYXM_FEE_NUMBER = "2024092400000010";
    //管理费用-费用分摊-检征费用
    public static final String FEE2_FBD_JZ_FEE_NUMBER = "2024092400000011";
    //管理费用-费用分摊-配送费用
    public static final String FEE2_FBD_PS_FEE_NUMBER = "2024092400000012";
    //是
    public static final String KEY_ISARMY_YES = "1";
    //否
    public static final String KEY_ISARMY_NO = "0";
    //申请单分录关闭状态-关闭
    public static final String KEY_LOANBILL_ENTRY_BILLSATUS_CLOSE = "B";
    //申请单分录关闭状态-正常
    public static final String KEY_LOANBILL_ENTRY_BILLSATUS_OPEN = "A";
    //  检征费用费用科目
    public static final String KEY_BILLTYPE_BUDGET_ACCOUNT_NUMBER_JZ = "yrpg_ebgt_budget_account_JZ";
    //  配送费用费用科目
    public static final String KEY_BILLTYPE_BUDGET_ACCOUNT_NUMBER_PS = "yrpg_ebgt_budget_account_PS";
    //有效期间
    public static final String KEY_PERIOD_TYPE_YXQJ = "YXQJ";
    //单据转化还款带源单关联
    public static final String KEY_CONVERT_ID_LOANBILL_TO_REPAYBILL = "2059558829326125056";
}
