/*
 * When the operation key is "statusconvert", sets every row of entry "yrpg_entryentity1" on each
 * bill to status "B" after the operation transaction, then saves all bills in one
 * SaveServiceHelper.save call. Loading every field in onPreparePropertys ensures the entry
 * collection is present, so the save writes back complete bills.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class LoanBillCloseOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        //必须全字段查询
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Other operations bound to this plugin pass through with no change.
        if (e.getOperationKey().equals("statusconvert")) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject data : dataEntities) {
                DynamicObjectCollection entryCol = data.getDynamicObjectCollection("yrpg_entryentity1");
                for (DynamicObject entry : entryCol) {
                    entry.set("yrpg_entry_status","B");
                }
            }
            // The edits are made after the operation's own transaction, so they are written by
            // this separate save.
            SaveServiceHelper.save(dataEntities);
        }
    }
}
