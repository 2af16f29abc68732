/*
 * Builds log records for the yrpg_ebgt_log entity in memory and saves them together. Callers add
 * entries through addLog or a wrapper that fixes the operation label, then call batchSave. Until
 * then the entries exist only in this instance's set, so a record added after a save is not
 * written unless batchSave runs again.
 */
package yrpg.slm.ebgt.business.service;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.slm.ebgt.common.utils.CommonUtils;

/**
 * 日志业务，将错误日志等内容记录到业务日志表中
 */
public class LogService {

    /**
     * Pending records held until batchSave; a plain HashSet, which is not thread-safe.
     */
    private Set<DynamicObject> logSet;

    public LogService() {
        logSet = new HashSet<>();
    }

    public void addLog(String entityName, String billNumber, String log, String operation) {
        DynamicObject logInfo = BusinessDataServiceHelper.newDynamicObject("yrpg_ebgt_log");
        // A newly generated long id becomes the record number, so two logs for the same bill still
        // get different numbers.
        logInfo.set("billno", ID.genLongId());
        logInfo.set("yrpg_billno", billNumber);
        logInfo.set("yrpg_entity", entityName);
        logInfo.set("yrpg_operation", operation);
        logInfo.set("createtime", TimeServiceHelper.now());
        logInfo.set("yrpg_log_tag", log);
        logInfo.set("yrpg_log", log);
        logInfo.set("yrpg_log1", log);
        logSet.add(logInfo);
    }

    public void addErrorLog4BOTPPush(String entityName, String billNumber, String log) {
        addLog(entityName, billNumber, log, "下推保存");
    }

    public void addErrorLog4Submit(String entityName, String billNumber, String log) {
        addLog(entityName, billNumber, log, "下游单据提交");
    }

    public void addErrorLog4Cal(String entityName, String billNumber, String log) {
        // The short labels "C" and "D" are passed through unchanged as the operation value.
        addLog(entityName, billNumber, log, "C");
    }

    public void addErrorLog4Ori(String entityName, String billNumber, String log) {
        addLog(entityName, billNumber, log, "D");
    }

    public void batchSave() {
        // Returns early on an empty set, so save is never called with zero objects.
        if (logSet.isEmpty()) {
            return;
        }
        // CommonUtils splits the records into groups, and the next line flattens them back into
        // one list, so every record still goes to a single save call.
        List<Set<DynamicObject>> splitList = CommonUtils.getSplitDynList(logSet);
        List<DynamicObject> dynamicObjects = splitList.stream().flatMap(Collection::stream).collect(Collectors.toList());
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
    }
}
