// Stand-in for the Kingdee Cosmic platform: base of mobile table data handlers.
package kd.bos.form.mcontrol.mobtable;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;

public abstract class MobTablePackageDataHandler implements IMobTablePackageDataHandler {
    /** The display format of each column: its type, by key. */
    public Map<String, Object> getFmtInfo(MobTablePackageDataHandlerArgs args) {
        Map<String, Object> fmt = new LinkedHashMap<>();
        args.getMobTableColumns().forEach(c -> fmt.put(c.getKey(), c.getType()));
        return fmt;
    }
}
