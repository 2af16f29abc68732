/*
 * Binds the trip and expense item kinds to the field key that marks a row as offset.
 */
package yrpg.slm.ebgt.plugin.form.daily.common;

public enum Item {
    /**
     * 行程报销单
     */
    TripItem("isoffset"),
    /**
     * 日常费用报销单、对公报销单
     */
    ExpenseItem("offset");

    private final String isOffsetKey;

    Item(String isOffsetKey) {
        this.isOffsetKey = isOffsetKey;
    }

    public String getIsOffsetKey() {
        return isOffsetKey;
    }
}
