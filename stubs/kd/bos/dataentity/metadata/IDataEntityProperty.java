// Stand-in for the Kingdee Cosmic platform: a property of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    IDataEntityType getParent();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    Class<?> getPropertyType();

    default Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    default void setValueFast(Object dataEntity, Object value) {
        setValue(dataEntity, value);
    }

    /** The field's column in the database: its name (entries have none of their own). */
    default String getAlias() {
        return getName();
    }
}
