/*
 * Pairs the expense item and trip item entity names with the names of their number, compare and
 * offset fields.
 */
package yrpg.slm.ebgt.plugin.mob.dependents;

public enum ItemEnum {
        EXPENSE_ITEM("er_expenseitemedit", "number", "expenseitemnumber","offset"),
        TRIP_ITEM("er_tripexpenseitem", "longnumber", "tripitemnumber","isoffset")
    ;
    private String entityName;
    private String numberName;
    /**
     * Holds the compareName argument and is returned by getCompareName.
     */
    private String CompareName;
    private String offsetName;

    ItemEnum(String entityName, String numberName, String compareName,String offsetName) {
        this.entityName = entityName;
        this.numberName = numberName;
        this.CompareName = compareName;
        this.offsetName = offsetName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getNumberName() {
        return numberName;
    }

    public String getCompareName() {
        return CompareName;
    }

    public String getOffsetName() {
        return offsetName;
    }
}
