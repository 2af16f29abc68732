/*
 * Maps each item kind to the name of its is-offset field: isoffset for trip items and offset for
 * expense items.
 */
package yrpg.slm.ebgt.common.utils.invoice;

public enum Item {
    TripItem("isoffset"),
    ExpenseItem("offset");

    private final String isOffsetKey;

    Item(String isOffsetKey) {
        this.isOffsetKey = isOffsetKey;
    }

    public String getIsOffsetKey() {
        return isOffsetKey;
    }
}
