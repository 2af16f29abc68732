/*
 * Enumerates invoice fields that a change can target, pairing each invoice field key with a code
 * value that is later stored in entry rows and a description; getChangeField maps a field key back
 * to its constant.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

/**
 * @description: 改变发票 上 对应字段枚举
 */
public enum ChangeField {
    /**
     * field 发票上 对应值，value 后续表体中存入发票字段中的值，desc 描述
     */
    TAX_AMOUNT("yrpg_taxamount", "1", "税额"),
    APPROVE_TAX("approvetax", "2", "核定税额"),
    DEDUCTIBLE_TAX("deductibletax", "3", "抵扣税额"),
    EXPEAPPROVE_AMOUNT("expeapproveamount", "4", "核定金额"),
    ORIENTRYAPP_AMOUNT("orientryappamount", "5", "核定金额"),
    All("all","","所有");

    ChangeField(String field, String value, String desc) {
        this.field = field;
        this.value = value;
        this.desc = desc;
    }

    private String field;
    private String value;
    private String desc;

    public String getDesc() {
        return desc;
    }

    public String getField() {
        return field;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans the constants in declaration order and returns the first one whose field equals the
     * argument. An unknown key falls back to All. A null argument throws NullPointerException,
     * because equals is called on it.
     */
    public static ChangeField getChangeField(String field) {
        for (ChangeField changeField : ChangeField.values()) {
            if (field.equals(changeField.field)) {
                return changeField;
            }
        }

        return All;
    }
}
