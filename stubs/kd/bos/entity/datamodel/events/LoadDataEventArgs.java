// Stand-in for the Kingdee Cosmic platform: the arguments of the form's loadData event: the bill being loaded.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class LoadDataEventArgs extends EventObject {
    private final DynamicObject dataEntity;

    public LoadDataEventArgs(Object source, DynamicObject dataEntity) {
        super(source);
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
