// Stand-in for the Kingdee Cosmic platform: gives the rows of a mobile table.
package kd.bos.form.mcontrol.mobtable;

import kd.bos.form.mcontrol.mobtable.events.MobTableHandleResult;
import kd.bos.form.mcontrol.mobtable.events.MobTablePackageDataHandlerArgs;

public interface IMobTablePackageDataHandler {
    MobTableHandleResult handleData(MobTablePackageDataHandlerArgs args);
}
