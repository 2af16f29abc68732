// Stand-in for the Kingdee Cosmic platform: the arguments of the form's onGetControl event.
package kd.bos.form.events;

import java.util.EventObject;

public class OnGetControlArgs extends EventObject {
    public OnGetControlArgs(Object source) {
        super(source);
    }
}
