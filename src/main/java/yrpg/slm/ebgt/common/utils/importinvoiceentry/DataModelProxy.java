/*
 * Thin wrapper that exposes part of IDataModel to extension services and validators. It reads a
 * value or row count, sets values at head, row or child-row level, creates, inserts and deletes
 * entry rows, moves the current row, and brackets bulk changes with beginInit and endInit. Every
 * method forwards straight to the wrapped model with the same arguments, so index rules and
 * behaviour are those of IDataModel, and the proxy adds no checks of its own.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 【发票导入】基于IDataModel的代理，供二开服务与校验器读写单据数据
 */
public class DataModelProxy {

    /**
     * Protected, so subclasses can reach the full model beyond the forwarded methods.
     */
    protected IDataModel dataModel;

    public DataModelProxy(IDataModel dataModel) {
        this.dataModel = dataModel;
    }


    public Object getValue(String propName) {
        return dataModel.getValue(propName);
    }

    public int getEntryRowCount(String entryKey) {
        return dataModel.getEntryRowCount(entryKey);
    }

    public void setValue(String propName, Object value) {
        dataModel.setValue(propName, value);
    }

    public void setValue(String propName, Object value, int rowIndex) {
        dataModel.setValue(propName, value, rowIndex);
    }

    public void setValue(String propName, Object value, int rowIndex, int parentRowIndex) {
        dataModel.setValue(propName, value, rowIndex, parentRowIndex);
    }

    public void setValue(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
        dataModel.setValue(prop, dataEntity, value);
    }

    public void setEntryCurrentRowIndex(String entryKey, int index) {
        dataModel.setEntryCurrentRowIndex(entryKey, index);
    }

    public void deleteEntryData(String entryKey) {
        dataModel.deleteEntryData(entryKey);
    }

    public void deleteEntryRows(String entryKey, int[] rows) {
        dataModel.deleteEntryRows(entryKey, rows);
    }

    public void deleteEntryRow(String entryKey, int rowIndex) {
        dataModel.deleteEntryRow(entryKey, rowIndex);
    }

    /**
     * The row index the model returns is dropped, so callers of this proxy cannot learn the new
     * row's index from this call.
     */
    public void createNewEntryRow(String entryKey) {
        dataModel.createNewEntryRow(entryKey);
    }

    public void createNewEntryRow(String entryKey, DynamicObject dynamicObject) {
        dataModel.createNewEntryRow(entryKey, dynamicObject);
    }

    public void createNewEntryRow(String entryKey, int rowIndex, DynamicObject dynamicObject) {
        dataModel.createNewEntryRow(entryKey, rowIndex, dynamicObject);
    }

    /**
     * Adds rowCount rows in one call instead of one createNewEntryRow call per row.
     */
    public void batchCreateNewEntryRow(String entryKey, int rowCount) {
        dataModel.batchCreateNewEntryRow(entryKey, rowCount);
    }

    public void batchInsertEntryRow(String entryKey, int startIndex, int rowCount) {
        dataModel.batchInsertEntryRow(entryKey, startIndex, rowCount);
    }

    public void insertEntryRow(String entryKey, int rowIndex) {
        dataModel.insertEntryRow(entryKey, rowIndex);
    }

    /**
     * Pair every beginInit with a later endInit so the model leaves its init state.
     */
    public void beginInit() {
        dataModel.beginInit();
    }

    public void endInit() {
        dataModel.endInit();
    }
}
