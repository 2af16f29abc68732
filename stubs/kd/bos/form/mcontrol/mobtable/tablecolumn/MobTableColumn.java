// Stand-in for the Kingdee Cosmic platform: a column of a mobile table, as designed on the form.
package kd.bos.form.mcontrol.mobtable.tablecolumn;

public class MobTableColumn {
    private final String key;
    private final String type;

    public MobTableColumn(String key, String type) {
        this.key = key;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }
}
