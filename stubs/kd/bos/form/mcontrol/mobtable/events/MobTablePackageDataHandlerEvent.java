// Stand-in for the Kingdee Cosmic platform: the host asks which data handler fills a mobile table.
package kd.bos.form.mcontrol.mobtable.events;

import kd.bos.form.mcontrol.mobtable.IMobTablePackageDataHandler;

public class MobTablePackageDataHandlerEvent {
    private IMobTablePackageDataHandler handler;

    public IMobTablePackageDataHandler getMobTablePackageDataHandler() {
        return handler;
    }

    public void setMobTablePackageDataHandler(IMobTablePackageDataHandler handler) {
        this.handler = handler;
    }
}
