// Stand-in for the Kingdee Cosmic platform: builds an empty row of a mobile table with a cell per column.
package kd.bos.form.mcontrol.mobtable;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTableRowBuilder {
    public static MobTableRowData buildTemplateRowData(int index, List<MobTableColumn> columns) {
        MobTableRowData row = new MobTableRowData(index);
        columns.forEach(c -> row.setValue(c.getKey(), null));
        return row;
    }
}
