/*
 * Maps the three check compliance levels to the string codes "0", "1" and "2", read through
 * getValue.
 */
package yrpg.slm.ebgt.common.utils.invoice;

/**
 * @desc: 查验合规等级
 **/
public enum CheckLevel {
    StrictControl("0"),
    OnlySuggest("1"),
    NoControl("2");

    private String value;

    CheckLevel(String v) {
        this.value = v;
    }
    public String getValue() {
        return this.value;
    }
}
