/*
 * Operation service plugin that, after a submit or unsubmit transaction, walks the invoice entry
 * rows of each processed bill and collects the flow records referenced by each row's yrpg_bfinfos1
 * field. It sets their yrpg_isuse flag to true on submit or false on unsubmit, then saves them in
 * one batch per bill. onPreparePropertys runs before the operation so the entry fields read later
 * are loaded with the bill.
 */
package yrpg.slm.ebgt.plugin.form.SWK;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 提交时将入境单关联的流水号设置为已使用，撤销提交时设置为未使用
 */
public class SWKChangeFlowStatusOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // 将保关流水信息字段加入到预加载字段中
        Set<String> binfoFields = billEntityType.getAllEntities().get("yrpg_bfinfoentity11")
                .getFields().keySet();
        // Fields not added to the key list may be absent from the data entities handed to the
        // later operation events.
        e.getFieldKeys().addAll(binfoFields);

        // 将保关单入境单对象字段预加载
        Set<String> invoiceFields = billEntityType.getAllEntities().get("invoiceentry")
                .getFields().keySet();
        e.getFieldKeys().addAll(invoiceFields);

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        // Null marks any other operation key and leaves flow records untouched, so one plugin
        // serves both submit and unsubmit.
        Boolean isOperation = null;
        if (StringUtils.equals(operationKey, "submit")){
            isOperation = true;
        }else if (StringUtils.equals(operationKey, "unsubmit")){
            isOperation = false;
        }
        if (isOperation != null){
            for (DynamicObject rowDataEntity : e.getDataEntities()) {
                DynamicObjectCollection invoice = rowDataEntity.getDynamicObjectCollection("invoiceentry");
                changeFlowStatusAfterOperate(invoice,isOperation);
            }
        }

    }

    private void changeFlowStatusAfterOperate(DynamicObjectCollection invoice, Boolean status) {
        // Rows with an empty yrpg_bfinfos1 are skipped; the HashSet below removes equal records
        // referenced from several rows, and an empty set still reaches save as an empty array.
        Set<DynamicObject> invoiceSet = invoice.stream().filter(x -> x.getDynamicObjectCollection("yrpg_bfinfos1").size()>0).collect(Collectors.toSet());
        Set<DynamicObject> flowSet = new HashSet<>();
        for (DynamicObject obj : invoiceSet) {
            DynamicObjectCollection yrpg_bfinfos1 = obj.getDynamicObjectCollection("yrpg_bfinfos1");
            for (DynamicObject dynamicObject : yrpg_bfinfos1) {
                DynamicObject baseData = (DynamicObject) dynamicObject.get("fbasedataid");
                baseData.set("yrpg_isuse", status);
                flowSet.add(baseData);
            }
        }
        // All updated flow records of this bill are written in a single save call.
        SaveServiceHelper.save(flowSet.toArray(new DynamicObject[0]));
    }
}
