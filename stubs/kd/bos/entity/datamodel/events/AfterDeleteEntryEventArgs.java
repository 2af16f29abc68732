// Stand-in for the Kingdee Cosmic platform: all rows deleted from an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.property.EntryProp;

public class AfterDeleteEntryEventArgs {
    private final EntryProp entryProp;

    public AfterDeleteEntryEventArgs(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }
}
