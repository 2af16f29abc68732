// Stand-in for the Kingdee Cosmic platform: the data model of a form, as plug-ins call it.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    void deleteEntryRow(String entryKey, int row);

    Object getValue(String key, int row, int parentRow);

    void setValue(String key, Object value, int row, int parentRow);

    void setValue(IDataEntityProperty property, DynamicObject dataEntity, Object value);

    IDataEntityProperty getProperty(String key);

    int createNewEntryRow(String entryKey, DynamicObject row);

    int createNewEntryRow(String entryKey, int index, DynamicObject row);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    int[] batchInsertEntryRow(String entryKey, int index, int count);

    int insertEntryRow(String entryKey, int index);

    void deleteEntryRows(String entryKey, int[] rows);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    void setDataChanged(boolean changed);

    void updateEntryCache(DynamicObjectCollection rows);
}
