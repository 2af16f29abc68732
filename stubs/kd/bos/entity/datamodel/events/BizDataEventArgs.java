// Stand-in for the Kingdee Cosmic platform: the arguments of the form's createNewData event.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class BizDataEventArgs extends EventObject {
    public BizDataEventArgs(Object source) {
        super(source);
    }
}
