// Stand-in for the Kingdee Cosmic platform: listens for the host asking a mobile table's data handler.
package kd.bos.form.mcontrol.mobtable.events;

public interface MobTablePackageDataHandlerListener {
    void setPackageDataHandler(MobTablePackageDataHandlerEvent event);
}
