/*
 * Blocks submission of a bill when any invoice row links a customs-clearance flow record that is
 * already marked used. For each bill it walks the invoice entry and then each row's multi-valued
 * link field. Every linked record is reloaded, and one error is added per used record, naming the
 * invoice row and the record's number.
 */
package yrpg.slm.ebgt.plugin.form.SWK;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 提交校验：入境单关联的保关流水号不能已被使用（提交时设置为已使用，撤销提交时设置为未使用）
 */
public class SWKValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject bill = dataEntity.getDataEntity();
            int rowIndex = 0;
            for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
                // Incremented before any check, so messages number rows from 1 and count every
                // invoice row, including rows with no links.
                rowIndex++;
                for (DynamicObject bfinfo : invoice.getDynamicObjectCollection("yrpg_bfinfos1")) {
                    DynamicObject flow = (DynamicObject) bfinfo.get("fbasedataid");
                    if (flow == null) {
                        continue;
                    }
                    // 取流水的最新状态
                    DynamicObject flowDB = BusinessDataServiceHelper.loadSingle(flow.getPkValue(), flow.getDataEntityType().getName());
                    // A null reload result is skipped, not treated as used; a row linking several
                    // used records produces one message for each.
                    if (flowDB != null && flowDB.getBoolean("yrpg_isuse")) {
                        this.addErrorMessage(dataEntity, "入境单第" + rowIndex + "行关联的保关流水号" + flowDB.getString("number") + "已被使用，不允许提交！");
                    }
                }
            }
        }
    }
}
