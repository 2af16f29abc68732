// Stand-in for the Kingdee Cosmic platform: a multi-select basedata field; rows hold fbasedataid.
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    private final String baseEntityId;
    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata");
        this.baseEntityId = baseEntityId;
        itemType = new DynamicObjectType(name);
        itemType.addProperty(new DynamicProperty("id", "long"));
        itemType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    /** Takes a collection of rows, or of referenced objects or ids. */
    @Override
    public Object convert(Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
        if (value instanceof Object[]) {
            value = java.util.Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                DynamicObject row = rows.addNew();
                // A row of this field's own type gives its fbasedataid; any other object or id is
                // stored as the reference, and BasedataProp then converts it.
                Object ref = v instanceof DynamicObject && ((DynamicObject) v).getDynamicObjectType() == itemType ? ((DynamicObject) v).get("fbasedataid") : v;
                row.set("fbasedataid", ref);
            }
        }
        return rows;
    }
}
