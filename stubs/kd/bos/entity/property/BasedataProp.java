// Stand-in for the Kingdee Cosmic platform: a basedata field; it holds the referenced DynamicObject.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

import host.Store;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata");
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    @Override
    public Object defaultValue(DynamicObject owner) {
        return null;
    }

    /** Set by object, or by id: then the record is loaded from the store. */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof Number && ((Number) value).longValue() == 0L || "".equals(value) || "0".equals(value)) {
            return null;
        }
        return Store.ref(baseEntityId, value);
    }

    private String orgProp;

    public String getOrgProp() {
        return orgProp;
    }
}
