// Stand-in for the Kingdee Cosmic platform: told before a mobile table's columns are built; may change them.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.List;

import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public interface IBeforeCreateMobTableColumnsListener {
    default void beforeCreateMobTableColumns(List<MobTableColumn> columns) {
    }
}
