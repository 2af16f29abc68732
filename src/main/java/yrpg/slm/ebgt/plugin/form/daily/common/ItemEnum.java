/*
 * Describes, for the expense item and trip item kinds, the entity to query, the field holding its
 * number, the field to compare against, and the offset flag field.
 */
package yrpg.slm.ebgt.plugin.form.daily.common;

public enum ItemEnum {
    /**
     * 费用项目
     */
    EXPENSE_ITEM("er_expenseitemedit", "number", "expenseitemnumber", "offset"),
    /**
     * 行程项目
     */
    TRIP_ITEM("er_tripexpenseitem", "longnumber", "tripitemnumber", "isoffset");

    /**
     * The trip item is numbered by longnumber, while the expense item uses number.
     */
    ItemEnum(String entityName, String numberName, String compareName, String offsetName) {
        this.entityName = entityName;
        this.numberName = numberName;
        this.CompareName = compareName;
        this.offsetName = offsetName;
    }

    private String entityName;
    private String numberName;
    private String CompareName;
    private String offsetName;

    public String getEntityName() {
        return this.entityName;
    }

    public String getNumberName() {
        return this.numberName;
    }

    public String getCompareName() {
        return CompareName;
    }

    public String getOffsetName() {
        return offsetName;
    }
}
