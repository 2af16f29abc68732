/*
 * Maps string codes for invoice types to localized display labels. Each constant pairs a code with
 * a MultiLangEnumBridge built by its own private static factory, which passes a resource key and
 * the "fi-er-business" resource group. getByValue turns a code back into its constant, and getKey
 * asks that constant's bridge for the label text on every call. Codes are plain strings compared
 * by exact text, so "07" or " 7" will not find key_7.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.Optional;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;

public enum InvoiceTypeEnum {
    /**
     * NULL is the ordinary constant for code "0", not a Java null. The codes are not contiguous:
     * no constant carries "6" or "22", so getByValue returns null for those codes, the same as for
     * unknown text.
     */
    NULL(getkey_0(), "0"),
    key_1(getkey_1(), "1"),
    key_2(getkey_2(), "2"),
    key_3(getkey_3(), "3"),
    key_4(getkey_4(), "4"),
    key_5(getkey_5(), "5"),
    key_7(getkey_7(), "7"),
    key_8(getkey_8(), "8"),
    key_9(getkey_9(), "9"),
    key_10(getkey_10(), "10"),
    key_11(getkey_11(), "11"),
    key_12(getkey_12(), "12"),
    key_13(getkey_13(), "13"),
    key_14(getkey_14(), "14"),
    key_15(getkey_15(), "15"),
    key_16(getkey_16(), "16"),
    key_17(getkey_17(), "17"),
    key_18(getkey_18(), "18"),
    key_19(getkey_19(), "19"),
    key_20(getkey_20(), "20"),
    key_21(getkey_21(), "21"),
    key_23(getkey_23(), "23"),
    key_24(getkey_24(), "24"),
    key_25(getkey_25(), "25"),
    key_26(getkey_26(), "26"),
    key_27(getkey_27(), "27"),
    key_28(getkey_28(), "28"),
    key_29(getkey_29(), "29"),
    key_30(getkey_30(), "30");

    /**
     * Holds the bridge, not the label text itself. The text is produced only when getKey is
     * called.
     */
    private MultiLangEnumBridge key;
    /**
     * The code that getByValue matches on. Every constant sets it to a non-null literal.
     */
    private String value;

    /**
     * The factories are static methods because enum constants are built first during class
     * initialization. Static methods can already be called at that point, while static fields of
     * the enum would not yet hold their values.
     */
    private static MultiLangEnumBridge getkey_0(){
        // The first argument is the label from ResManager.loadKDString, with the Chinese text as
        // its fallback. The same key and group are then passed again so the bridge keeps them as
        // well.
        return new MultiLangEnumBridge(ResManager.loadKDString("空", "InvoiceTypeEnum_0", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_0", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_1(){
        return new MultiLangEnumBridge(ResManager.loadKDString("普通电子发票", "InvoiceTypeEnum_1", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_1", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_2(){
        return new MultiLangEnumBridge(ResManager.loadKDString("电子发票专票", "InvoiceTypeEnum_2", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_2", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_3(){
        return new MultiLangEnumBridge(ResManager.loadKDString("普通纸质发票", "InvoiceTypeEnum_3", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_3", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_4(){
        return new MultiLangEnumBridge(ResManager.loadKDString("专用纸质发票", "InvoiceTypeEnum_4", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_4", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_5(){
        return new MultiLangEnumBridge(ResManager.loadKDString("普通纸质卷票", "InvoiceTypeEnum_5", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_5", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_7(){
        return new MultiLangEnumBridge(ResManager.loadKDString("通用机打", "InvoiceTypeEnum_7", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_7", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_8(){
        return new MultiLangEnumBridge(ResManager.loadKDString("的士票", "InvoiceTypeEnum_8", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_8", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_9(){
        return new MultiLangEnumBridge(ResManager.loadKDString("火车票", "InvoiceTypeEnum_9", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_9", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_10(){
        return new MultiLangEnumBridge(ResManager.loadKDString("飞机票", "InvoiceTypeEnum_10", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_10", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_11(){
        return new MultiLangEnumBridge(ResManager.loadKDString("其他", "InvoiceTypeEnum_22", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_22", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_12(){
        return new MultiLangEnumBridge(ResManager.loadKDString("机动车", "InvoiceTypeEnum_12", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_12", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_13(){
        return new MultiLangEnumBridge(ResManager.loadKDString("二手车", "InvoiceTypeEnum_13", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_13", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_14(){
        return new MultiLangEnumBridge(ResManager.loadKDString("定额发票", "InvoiceTypeEnum_14", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_14", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_15(){
        return new MultiLangEnumBridge(ResManager.loadKDString("通行费", "InvoiceTypeEnum_15", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_15", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_16(){
        return new MultiLangEnumBridge(ResManager.loadKDString("客运票", "InvoiceTypeEnum_16", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_16", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_17(){
        return new MultiLangEnumBridge(ResManager.loadKDString("过路过桥费", "InvoiceTypeEnum_17", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_17", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_18(){
        return new MultiLangEnumBridge(ResManager.loadKDString("车船税发票（专票）", "InvoiceTypeEnum_18", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_18", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_19(){
        return new MultiLangEnumBridge(ResManager.loadKDString("完税证明", "InvoiceTypeEnum_19", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_19", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_20(){
        return new MultiLangEnumBridge(ResManager.loadKDString("轮船票", "InvoiceTypeEnum_20", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_20", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_21(){
        return new MultiLangEnumBridge(ResManager.loadKDString("海关缴款书", "InvoiceTypeEnum_21", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_21", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_23(){
        return new MultiLangEnumBridge(ResManager.loadKDString("通用机打电子发票", "InvoiceTypeEnum_23", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_23", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_24(){
        return new MultiLangEnumBridge(ResManager.loadKDString("火车退票", "InvoiceTypeEnum_24", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_24", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_25(){
        return new MultiLangEnumBridge(ResManager.loadKDString("财政电子票据", "InvoiceTypeEnum_25", "fi-er-business",new Object[] {}), "InvoiceTypeEnum_25", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_26(){
        // This factory and the ones for codes 27 to 30 pass the Chinese literal straight to the
        // bridge without calling ResManager.loadKDString. Only the key and group go along with it.
        return new MultiLangEnumBridge("全电普票", "InvoiceTypeEnum_26", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_27(){
        return new MultiLangEnumBridge("全电专票", "InvoiceTypeEnum_27", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_28(){
        return new MultiLangEnumBridge("数电票（航空运输电子客票行程单）", "InvoiceTypeEnum_28", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_29(){
        return new MultiLangEnumBridge("数电票（铁路电子客票）", "InvoiceTypeEnum_29", "fi-er-business");
    }
    private static MultiLangEnumBridge getkey_30(){
        return new MultiLangEnumBridge("海外发票", "InvoiceTypeEnum_30", "fi-er-business");
    }


    /**
     * Does a linear scan over values() in declaration order and returns the first constant whose
     * code equals the argument. For example, "9" returns key_9, while "6" or null returns null.
     */
    public static InvoiceTypeEnum getByValue(String value) {
        InvoiceTypeEnum[] values = InvoiceTypeEnum.values();
        // equals is called on the constant's non-null code, so a null argument gives no match
        // instead of a NullPointerException.
        Optional<InvoiceTypeEnum> findFirst = Stream.of(values).filter(v -> v.getValue().equals(value)).findFirst();
        // Callers receive null, not an Optional, when nothing matches and must check for it.
        return findFirst.isPresent() ? findFirst.get() : null;

    }

    private InvoiceTypeEnum(MultiLangEnumBridge key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Delegates to the bridge on every call instead of caching the text.
     */
    public String getKey() {
        return key.loadKDString();
    }


    public String getValue() {
        return value;
    }


}
