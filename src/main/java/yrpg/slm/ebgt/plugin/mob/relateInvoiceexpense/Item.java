/*
 * Maps each item kind to its offset-flag property key: isoffset for trip items, offset for expense
 * items.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

public enum Item {

    TripItem("isoffset"), ExpenseItem("offset");
    Item(String isOffsetKey) {
        this.isOffsetKey = isOffsetKey;
    }
    private final String isOffsetKey;

    public String getIsOffsetKey() {
        return isOffsetKey;
    }
}
