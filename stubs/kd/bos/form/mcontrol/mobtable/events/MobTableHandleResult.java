// Stand-in for the Kingdee Cosmic platform: the rows a data handler gives a mobile table, with the columns' formats.
package kd.bos.form.mcontrol.mobtable.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.mcontrol.mobtable.MobTableRowData;

public class MobTableHandleResult {
    private List<MobTableRowData> rows = new ArrayList<>();
    private Map<String, Object> fmtInfo;

    public List<MobTableRowData> getMobTableRowDataList() {
        return rows;
    }

    public void setMobTableRowDataList(List<MobTableRowData> rows) {
        this.rows = rows;
    }

    public Map<String, Object> getFmtInfo() {
        return fmtInfo;
    }

    public void setFmtInfo(Map<String, Object> fmtInfo) {
        this.fmtInfo = fmtInfo;
    }
}
