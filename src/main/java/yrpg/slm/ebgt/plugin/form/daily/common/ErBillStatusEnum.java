/*
 * Defines the bill status codes A to I, each paired with a localized label from the fi-er-common
 * resource bundle. The label is fetched through ResManager once, when the enum class is
 * initialized, and is stored in value. getValue just returns that stored text.
 */
package yrpg.slm.ebgt.plugin.form.daily.common;

import kd.bos.dataentity.resource.ResManager;

/**
 * 差旅云单据状态枚举
 *
 */
public enum ErBillStatusEnum {
    // 暂存
    A(getA()),
    // 已提交
    B(getB()),
    // 审核中
    C(getC()),
    // 审核未通过
    D(getD()),
    // 审核通过
    E(getE()),
    // 等待付款
    F(getF()),
    // 已付款
    G(getG()),
    // 废弃
    H(getH()),
    // 关闭
    I(getI());

    /**
     * Static methods supply the labels because enum constant arguments are evaluated before any
     * static fields would be initialized. Each call passes a resource key, the default Chinese
     * text and an empty argument array.
     */
    private static String getA() {
        return ResManager.loadKDString("暂存", "ErBillStatusEnum_0", "fi-er-common", new Object[0]);
    }

    private static String getB() {
        return ResManager.loadKDString("已提交", "ErBillStatusEnum_1", "fi-er-common", new Object[0]);
    }

    private static String getC() {
        return ResManager.loadKDString("审核中", "ErBillStatusEnum_2", "fi-er-common", new Object[0]);
    }

    private static String getD() {
        return ResManager.loadKDString("审核未通过", "ErBillStatusEnum_3", "fi-er-common", new Object[0]);
    }

    private static String getE() {
        return ResManager.loadKDString("审核通过", "ErBillStatusEnum_4", "fi-er-common", new Object[0]);
    }

    private static String getF() {
        return ResManager.loadKDString("等待付款", "ErBillStatusEnum_5", "fi-er-common", new Object[0]);
    }

    private static String getG() {
        return ResManager.loadKDString("已付款", "ErBillStatusEnum_6", "fi-er-common", new Object[0]);
    }

    private static String getH() {
        return ResManager.loadKDString("废弃", "ErBillStatusEnum_7", "fi-er-common", new Object[0]);
    }

    private static String getI() {
        return ResManager.loadKDString("关闭", "ErBillStatusEnum_8", "fi-er-common", new Object[0]);
    }

    private String value;

    public String getValue() {
        return value;
    }

    ErBillStatusEnum(String value) {
        this.value = value;
    }
}
