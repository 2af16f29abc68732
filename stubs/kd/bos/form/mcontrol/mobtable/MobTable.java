// Stand-in for the Kingdee Cosmic platform: a mobile table. When the host shows it, the column listeners are told, the
// data-handler listeners name the handler, and the handler's rows are what the table shows.
package kd.bos.form.mcontrol.mobtable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.mcontrol.mobtable.events.IBeforeCreateMobTableColumnsListener;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerEvent;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerListener;
import kd.bos.form.mcontrol.mobtable.tablecolumn.MobTableColumn;

public class MobTable extends Control {
    private final List<MobTableColumn> columns = new ArrayList<>();
    private final List<IBeforeCreateMobTableColumnsListener> columnListeners = new ArrayList<>();
    private final List<MobTablePackageDataHandlerListener> dataListeners = new ArrayList<>();

    /** The columns designed on the form (none declared here: a row holds the values the handler sets). */
    public List<MobTableColumn> getColumns() {
        return columns;
    }

    public void addBeforeCreateMobTableColumnsListener(IBeforeCreateMobTableColumnsListener listener) {
        columnListeners.add(listener);
    }

    public void addMobTablePackageDataHandlerListener(MobTablePackageDataHandlerListener listener) {
        dataListeners.add(listener);
    }

    /** The rows the table shows (none while no handler is named). */
    public List<Map<String, Object>> show() {
        List<MobTableColumn> cols = new ArrayList<>(columns);
        columnListeners.forEach(l -> l.beforeCreateMobTableColumns(cols));
        MobTablePackageDataHandlerEvent event = new MobTablePackageDataHandlerEvent();
        dataListeners.forEach(l -> l.setPackageDataHandler(event));
        List<Map<String, Object>> rows = new ArrayList<>();
        if (event.getMobTablePackageDataHandler() != null) {
            for (MobTableRowData r : event.getMobTablePackageDataHandler().handleData(new MobTablePackageDataHandlerArgs(cols)).getMobTableRowDataList()) {
                rows.add(r.getValues());
            }
        }
        return rows;
    }
}
