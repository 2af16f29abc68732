// Stand-in for the Kingdee Cosmic platform: an entry (a collection of rows) of an entity.
package kd.bos.entity.property;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    public EntryType getItemType() {
        return itemType;
    }

    public EntryType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    @Override
    public Object convert(Object value) {
        // Rows set from outside get no parent here; any value that is not a collection gives an
        // empty entry.
        DynamicObjectCollection rows = new DynamicObjectCollection(itemType, null);
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                rows.add((DynamicObject) v);
            }
        }
        return rows;
    }
}
