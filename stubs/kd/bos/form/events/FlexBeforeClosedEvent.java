// Stand-in for the Kingdee Cosmic platform: a flex panel about to close.
package kd.bos.form.events;

import java.util.EventObject;

public class FlexBeforeClosedEvent extends EventObject {
    public FlexBeforeClosedEvent(Object source) {
        super(source);
    }
}
