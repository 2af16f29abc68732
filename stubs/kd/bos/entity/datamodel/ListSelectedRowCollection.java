// Stand-in for the Kingdee Cosmic platform: the rows chosen in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public Object[] getPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        return stream().map(ListSelectedRow::getEntryPrimaryKeyValue).toArray();
    }
}
