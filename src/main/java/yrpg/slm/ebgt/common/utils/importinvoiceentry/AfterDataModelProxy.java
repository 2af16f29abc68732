/*
 * Wraps an IDataModel so that each entry edit, value assignment and init bracket is first written
 * to the info log and then passed unchanged to the wrapped model. It is meant to trace what
 * post-processing steps do to the form data. Each override builds a message from its arguments,
 * logs it, and then delegates with the same arguments. The log line is written before the
 * delegated call, so it appears even when that call fails.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.alibaba.fastjson.JSON;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 【发票导入】AfterDataModelProxy
 * 基于IDataModel的代理。
 * 用于打印每个后置处理器接口里的操作，以便于调试
 */

public class AfterDataModelProxy  extends DataModelProxy {
    private static final Log log = LogFactory.getLog(AfterDataModelProxy.class);

    public AfterDataModelProxy(IDataModel dataModel) {
        // Passes the model to the parent, which holds it as the dataModel field that every
        // override here delegates to.
        super(dataModel);
    }

    @Override
    public void setValue(String propName, Object value) {
        String msg = "【发票导入】AfterDataModelProxy赋值   propName：" + propName + "，value：" + value;
        writeLog(msg);
        dataModel.setValue(propName, value);
    }

    @Override
    public void setValue(String propName, Object value, int rowIndex) {
        String msg = "【发票导入】AfterDataModelProxy赋值 propName：" + propName + "，rowIndex：" + rowIndex + "，value：" + value;
        writeLog(msg);
        dataModel.setValue(propName, value, rowIndex);
    }

    @Override
    public void setValue(String propName, Object value, int rowIndex, int parentRowIndex) {
        String msg = "【发票导入】AfterDataModelProxy赋值 propName：" + propName + "，rowIndex：" + rowIndex + "，parentRowIndex：" + parentRowIndex + "，value：" + value;
        writeLog(msg);
        dataModel.setValue(propName, value, rowIndex, parentRowIndex);
    }

    @Override
    public void setValue(IDataEntityProperty prop, DynamicObject dataEntity, Object value) {
        // The property's name is read for the message, so a null prop throws here before the model
        // is ever called.
        String msg = "【发票导入】AfterDataModelProxy赋值 propName：" + prop.getName() +"，value：" + value;
        writeLog(msg);
        dataModel.setValue(prop, dataEntity, value);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int index) {
        String msg = "【发票导入】AfterDataModelProxy 更新分录索引 entryKey：" + entryKey + "，index：" + index;
        writeLog(msg);
        dataModel.setEntryCurrentRowIndex(entryKey,index);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        String msg = "【发票导入】AfterDataModelProxy 删除分录数据 deleteEntryData：" + entryKey;
        writeLog(msg);
        dataModel.deleteEntryData(entryKey);
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        String msg = "【发票导入】AfterDataModelProxy 删除分录数据 deleteEntryRows：" + entryKey + "，rows：" + Collections.singletonList(rows);
        writeLog(msg);
        dataModel.deleteEntryRows(entryKey,rows);
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        String msg = "【发票导入】AfterDataModelProxy 删除分录数据 deleteEntryRow：" + entryKey + "，rowIndex：" + rowIndex;
        writeLog(msg);
        dataModel.deleteEntryRow(entryKey,rowIndex);
    }

    @Override
    public void createNewEntryRow(String entryKey) {
        String msg = "【发票导入】AfterDataModelProxy 创建分录行 createNewEntryRow：" + entryKey;
        writeLog(msg);
        dataModel.createNewEntryRow(entryKey);
    }

    @Override
    public void createNewEntryRow(String entryKey, DynamicObject dynamicObject) {
        // The whole row object is serialised to JSON for the log on every call, even when info
        // logging is off, which adds cost for large rows.
        String msg = "【发票导入】AfterDataModelProxy 创建分录行 createNewEntryRow：" + entryKey + "，dynamicObject：" + JSON.toJSONString(dynamicObject);
        writeLog(msg);
        dataModel.createNewEntryRow(entryKey,dynamicObject);
    }

    @Override
    public void createNewEntryRow(String entryKey, int rowIndex, DynamicObject dynamicObject) {
        // Same as the two-argument form, but the row is created at the given rowIndex and the
        // index is recorded in the message.
        String msg = "【发票导入】AfterDataModelProxy 创建分录行 createNewEntryRow：" + entryKey + "，rowIndex：" + rowIndex + "，dynamicObject：" + JSON.toJSONString(dynamicObject);
        writeLog(msg);
        dataModel.createNewEntryRow(entryKey,rowIndex,dynamicObject);
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, int rowCount) {
        String msg = "【发票导入】AfterDataModelProxy 批量创建分录行 batchCreateNewEntryRow：" + entryKey + "，rowCount：" + rowCount;
        writeLog(msg);
        dataModel.batchCreateNewEntryRow(entryKey,rowCount);
    }

    @Override
    public void batchInsertEntryRow(String entryKey, int startIndex, int rowCount) {
        String msg = "【发票导入】AfterDataModelProxy 批量插入分录行 batchInsertEntryRow：" + entryKey + "，startIndex："+ startIndex +"，rowCount：" + rowCount;
        writeLog(msg);
        dataModel.batchInsertEntryRow(entryKey,startIndex,rowCount);
    }

    @Override
    public void insertEntryRow(String entryKey, int rowIndex) {
        String msg = "【发票导入】AfterDataModelProxy 批量插入分录行 insertEntryRow：" + entryKey + "，rowIndex："+ rowIndex;
        writeLog(msg);
        dataModel.insertEntryRow(entryKey,rowIndex);
    }

    @Override
    public void beginInit() {
        // The log text marks the start of a span where value linkage is switched off. Model edits
        // made before the matching endInit do not trigger field linkage.
        String msg = "【发票导入】AfterDataModelProxy 取消值联动begin";
        writeLog(msg);
        dataModel.beginInit();
    }

    @Override
    public void endInit() {
        // Closes the span opened by beginInit. Unmatched begin and end calls would show up in the
        // log as unpaired lines.
        String msg = "【发票导入】AfterDataModelProxy 取消值联动end";
        writeLog(msg);
        dataModel.endInit();
    }


    /**
     * Every message goes out at info level, so whether these traces appear depends on the logger's
     * configured level.
     */
    private void writeLog(String msg) {
        // 输出打印日志
        log.info(msg);
    }

}
