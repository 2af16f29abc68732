/*
 * Enumerates payer kinds, each with a localized display name from the slm-ebgt-common bundle and a
 * type code. The type code is mostly a base-data entity name, plus the literal "other".
 */
package yrpg.slm.ebgt.plugin.form.daily.common;

import kd.bos.dataentity.resource.ResManager;

public enum PayerTypeEnum {
    /**
     * 供应商 bd_supplier
     */
    SUPPLIER(getSUPPLIER(), "bd_supplier"),
    CUSTOMER(getCUSTOMER(), "bd_customer"),
    CASORG(getCASORG(), "bos_org"),
    PAYER(getPAYER(), "er_payeer"),
    OTHER(getOTHER(), "other")
    ;

    private String typeName;
    private String type;

    /**
     * Labels are loaded once, at class initialization, when the constants are built.
     */
    private static String getSUPPLIER() {
        return ResManager.loadKDString("供应商", "PayerTypeEnum_0", "slm-ebgt-common", new Object[0]);
    }
    private static String getCUSTOMER() {
        return ResManager.loadKDString("客户", "PayerTypeEnum_1", "slm-ebgt-common", new Object[0]);
    }
    private static String getCASORG() {
        return ResManager.loadKDString("内部公司", "PayerTypeEnum_2", "slm-ebgt-common", new Object[0]);
    }
    private static String getPAYER() {
        return ResManager.loadKDString("个人", "PayerTypeEnum_3", "slm-ebgt-common", new Object[0]);
    }
    private static String getOTHER() {
        return ResManager.loadKDString("其他", "PayerTypeEnum_4", "slm-ebgt-common", new Object[0]);
    }


    PayerTypeEnum(String typeName, String type) {
        this.typeName = typeName;
        this.type = type;
    }

    /**
     * Searches the constants in order, comparing each type code with key. It returns null when
     * nothing matches, including for a null key since equals(null) is false, so callers must check
     * the result for null. For example, "bos_org" yields CASORG.
     */
    public static PayerTypeEnum getValue(String key) {
        for (PayerTypeEnum payerType : PayerTypeEnum.values()) {
            if (payerType.type.equals(key)) {
                return payerType;
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }
}
