// Stand-in for the Kingdee Cosmic platform: the arguments of the form's getEntityType event.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class GetEntityTypeEventArgs extends EventObject {
    public GetEntityTypeEventArgs(Object source) {
        super(source);
    }
}
