// Stand-in for the Kingdee Cosmic platform: a bill handed to validators and convert plug-ins.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int index;

    public ExtendedDataEntity(DynamicObject dataEntity, int index) {
        this.dataEntity = dataEntity;
        this.index = index;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return index;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        return dataEntity.getString("billno");
    }

    public Object getValue(String name) {
        return values.containsKey(name) ? values.get(name) : dataEntity.get(name);
    }

    private final java.util.Map<String, Object> values = new java.util.HashMap<>();

    /** A value the host attaches to the bill (e.g. "ConvertSource": the source rows a converted bill came from). */
    public void setValue(String name, Object value) {
        values.put(name, value);
    }
}
