package yrpg.slm.ebgt.plugin.form.daily.utils;

/**
 * 费用常量
 */
public class ErConstants {

    /**
     * 缓存中表示“值为空”的占位对象
     */
    public static final Object NULL_OBJECT = new Object();
}
