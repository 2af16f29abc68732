// Stand-in for the Kingdee Cosmic platform: an entity event naming the ids of the bills it concerns.
package kd.bos.bec.model;

import java.util.List;

public class EntityEvent extends KDBizEvent {
    private final List<String> businesskeys;

    public EntityEvent(String source, List<String> businesskeys) {
        super(source);
        this.businesskeys = businesskeys;
    }

    public List<String> getBusinesskeys() {
        return businesskeys;
    }
}
