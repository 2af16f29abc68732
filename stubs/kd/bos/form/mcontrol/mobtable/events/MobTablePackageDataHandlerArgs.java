// Stand-in for the Kingdee Cosmic platform: what a data handler is given: the table's columns.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTablePackageDataHandlerArgs {
    private final List<MobTableColumn> columns;

    public MobTablePackageDataHandlerArgs(List<MobTableColumn> columns) {
        this.columns = columns;
    }

    public List<MobTableColumn> getMobTableColumns() {
        return columns;
    }
}
