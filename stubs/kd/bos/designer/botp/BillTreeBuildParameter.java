// Stand-in for the Kingdee Cosmic platform: what the field tree of a bill is built from.
package kd.bos.designer.botp;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType entityType;
    private final Set<Class<?>> forbidRefPropFieldTypes = new HashSet<>();

    public BillTreeBuildParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public BillTreeBuildParameter(MainEntityType entityType, HashSet<?> entityKeys, IDataEntityProperty refProp) {
        this(entityType);
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    /** Field types whose referenced fields are not offered. */
    public Set<Class<?>> getForbidRefPropFieldTypes() {
        return forbidRefPropFieldTypes;
    }
}
