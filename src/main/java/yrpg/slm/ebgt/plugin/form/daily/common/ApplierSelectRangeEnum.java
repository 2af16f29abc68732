/*
 * Maps the stored selection-range codes "1" to "4" to enum constants, and each constant keeps its
 * code for the reverse lookup. Whenever a code is missing or unknown, it falls back to the
 * narrowest range, CONSIGNER_PLUS.
 */
package yrpg.slm.ebgt.plugin.form.daily.common;

import org.apache.commons.lang3.StringUtils;

public enum ApplierSelectRangeEnum {

    /**
     * 当前申请人及下属
     */
    CONSIGNER_PLUS("1"),
    /**
     * 部门全体人员
     */
    DEPARTMENT_PLUS("2"),
    /**
     * 当前公司全体人员
     */
    COMPANY_PLUS("3"),
    /**
     * 集团全体人员
     */
    ALL("4");

    private String type;

    ApplierSelectRangeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * 根据Type获取类型，返回默认类型
     *
     * @param type
     * @return
     */
    public static ApplierSelectRangeEnum getSelectRangeByType(String type) {
        // Null and "" both land here, which also keeps the string switch below from ever receiving
        // null.
        if (StringUtils.isEmpty(type)) {
            return CONSIGNER_PLUS;
        }

        switch (type) {
            case "1":
                return ApplierSelectRangeEnum.CONSIGNER_PLUS;
            case "2":
                return ApplierSelectRangeEnum.DEPARTMENT_PLUS;
            case "3":
                return ApplierSelectRangeEnum.COMPANY_PLUS;
            case "4":
                return ApplierSelectRangeEnum.ALL;
        }

        // Reached by any code the switch does not match, such as "5" or " ".
        return ApplierSelectRangeEnum.CONSIGNER_PLUS;
    }
}
