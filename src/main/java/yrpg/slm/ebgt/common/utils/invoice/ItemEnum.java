/*
 * For expense subjects and trip subjects, names the form to query and the fields on it that hold
 * the subject code used for querying, the code used for comparison, and the offset flag. Trip
 * subjects query longnumber rather than number, and each constant's four strings are fixed once in
 * the constructor.
 */
package yrpg.slm.ebgt.common.utils.invoice;

public enum ItemEnum {

    // 费用科目
    EXPENSE_ITEM("er_expenseitemedit", "number", "expenseitemnumber", "offset"),
    // 行程科目
    TRIP_ITEM("er_tripexpenseitem", "longnumber", "tripitemnumber", "isoffset");

    // 表单名称
    private String entityName;
    // 表单字段-科目编码(用于查询)
    private String numberName;
    // 表单字段-科目编码(用于比较)
    private String CompareName;
    // 表单字段-是否抵扣
    private String offsetName;

    ItemEnum(String entityName, String numberName, String compareName, String offsetName) {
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
