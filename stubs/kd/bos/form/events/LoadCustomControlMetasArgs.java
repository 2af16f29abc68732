// Stand-in for the Kingdee Cosmic platform: the arguments of the form's loadCustomControlMetas event (the controls the plug-in adds).
package kd.bos.form.events;

import java.util.EventObject;

public class LoadCustomControlMetasArgs extends EventObject {
    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }
}
