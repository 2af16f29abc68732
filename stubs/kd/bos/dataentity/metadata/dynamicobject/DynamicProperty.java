// Stand-in for the Kingdee Cosmic platform: a simple property (text, decimal, integer, long, boolean, date).
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected String type;
    DynamicObjectType parent;

    public DynamicProperty(String name, String type) {
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    /** text, decimal, integer, long, boolean, date, or object when not declared. */
    public String getType() {
        return type;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The value a new object holds. */
    public Object defaultValue(DynamicObject owner) {
        switch (type) {
            case "text": return "";
            case "decimal": return BigDecimal.ZERO;
            case "integer": return 0;
            case "long": return 0L;
            case "boolean": return false;
            default: return null;
        }
    }

    /** Converts what is set to the property's own kind of value. */
    public Object convert(Object value) {
        if (value == null) {
            return defaultValue(null);
        }
        try {
            switch (type) {
                case "text": return value.toString();
                case "decimal": return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
                case "integer": return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
                case "long": return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
                case "boolean": return value instanceof Boolean ? value : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
                case "date": return toDate(value);
                default: return value;
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + ": " + value + " is no " + type, e);
        }
    }

    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    private int ordinal;

    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** The Java type of the values: String, BigDecimal, Integer, Long, Boolean, Date, DynamicObject (basedata). */
    @Override
    public Class<?> getPropertyType() {
        switch (type) {
            case "text": return String.class;
            case "decimal": return BigDecimal.class;
            case "integer": return Integer.class;
            case "long": return Long.class;
            case "boolean": return Boolean.class;
            case "date": return Date.class;
            case "basedata": return DynamicObject.class;
            default: return Object.class;
        }
    }
}
