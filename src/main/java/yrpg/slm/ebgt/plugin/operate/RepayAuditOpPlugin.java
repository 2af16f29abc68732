/*
 * Reacts to the unaudit and audit operations on repayment bills. On unaudit, each bill's source
 * loan bill is found, the sub-entry matching yrpg_srcsubentryid is set to status A, and the
 * touched loan bills are saved. A second pass then reloads each source loan bill and, if any
 * sub-entry has status A, sets its billstatus to C and saves again. The second pass reads fresh
 * copies, so it depends on the first save having stored the status changes. On audit, the
 * repaypushad operation runs on all audited bills with warnings ignored, and a fixed message
 * reports how it went.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.common.utils.CommonUtils;

/**
 * 还款信息审核插件
 */
public class RepayAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        String billEntityTypename = billEntityType.getName();
        super.onPreparePropertys(e);
        // Loads every field of the operated bill type, as listed by CommonUtils.getAllFieldSet for
        // its entity name.
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet(billEntityTypename));
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
        // 获取当前操作标识
        String operationKey = e.getOperationKey();
        if (operationKey.equals("unaudit")) {
            List<DynamicObject> dyUnAuditList1 = new ArrayList<>();
            // Caches loan bills by id, so repayment bills from the same loan share one object.
            // Their status edits then accumulate on that object, which is saved once.
            Map<Object, DynamicObject> jkdMap = new HashMap<>();
            for (ExtendedDataEntity selectedRow : selectedRows) {
                DynamicObject hkd = selectedRow.getDataEntity();
                // 获取当前还款单分录原始借款单ID
                Object yrpgSrentryid = hkd.get("yrpg_srcid");
                if (yrpgSrentryid != null) {
                    // 获取当前借款单分录原始借款单对象
                    DynamicObject jkd = jkdMap.computeIfAbsent(yrpgSrentryid, id -> BusinessDataServiceHelper.loadSingle(id, "yrpg_ebgt_loanbill"));
                    if (jkd != null) {
                        // 获取当前还款单头部来源分录id
                        Long srcsubentryid = hkd.getLong("yrpg_srcsubentryid");
                        // 获取当前原始借款单所有分录
                        DynamicObjectCollection jkdentry = jkd.getDynamicObjectCollection("yrpg_entryloan");
                        if (jkdentry != null) {
                            for (DynamicObject jkdentryentity : jkdentry) {
                                DynamicObjectCollection subentryentity1 = jkdentryentity.getDynamicObjectCollection("yrpg_subentryentity1");
                                for (DynamicObject dynamicObject : subentryentity1) {
                                    // Every sub-entry under every loan entry is searched, since
                                    // only the sub-entry id is known. The contains check keeps
                                    // each cached loan bill in the save list once, even when
                                    // several matches are found.
                                    if (dynamicObject.getLong("id") == srcsubentryid) {
                                        dynamicObject.set("yrpg_entry2_status", "A");
                                        if (!dyUnAuditList1.contains(jkd)) {
                                            dyUnAuditList1.add(jkd);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Stores the status changes before the second pass, which reads loan bills fresh from
            // storage.
            SaveServiceHelper.save(dyUnAuditList1.toArray(new DynamicObject[0]));

            List<DynamicObject> dyUnAuditList2 = new ArrayList<>();
            for (ExtendedDataEntity selectedRow : selectedRows) {
                DynamicObject hkd = selectedRow.getDataEntity();
                // 获取当前还款单分录原始借款单ID
                Object yrpgSrentryid = hkd.get("yrpg_srcid");

                // 获取当前借款单分录原始借款单对象
                DynamicObject jkd = yrpgSrentryid == null ? null : BusinessDataServiceHelper.loadSingle(yrpgSrentryid, "yrpg_ebgt_loanbill");
                if (jkd != null) {
                    // 获取当前原始借款单所有借款信息
                    DynamicObjectCollection jkdentry = jkd.getDynamicObjectCollection("yrpg_entryloan");
                    // 原始借款单是否存在正常状态分录行
                    int openSize = 0;
                    if (jkdentry != null) {
                        for (DynamicObject jkdentryentity : jkdentry) {
                            DynamicObjectCollection subentryentity1 = jkdentryentity.getDynamicObjectCollection("yrpg_subentryentity1");
                            for (DynamicObject dynamicObject : subentryentity1) {
                                if ("A".equals(dynamicObject.getString("yrpg_entry2_status"))) {
                                    openSize += 1;
                                }
                            }
                        }
                        // A single sub-entry with status A is enough. A loan bill with none keeps
                        // its billstatus and is not saved again.
                        if (openSize > 0) {
                            jkd.set("billstatus", "C");
                            dyUnAuditList2.add(jkd);
                        }
                    }

                }
            }
            SaveServiceHelper.save(dyUnAuditList2.toArray(new DynamicObject[0]));
        }

        // This is a separate if rather than an else, but a key cannot equal both, so at most one
        // branch runs.
        if (operationKey.equals("audit")) {
            // 获取所有单据
            List<DynamicObject> dynamicObjects = new ArrayList<>();
            for (ExtendedDataEntity selectedRow : selectedRows) {
                DynamicObject hkd = selectedRow.getDataEntity();
                dynamicObjects.add(hkd);
            }
            // 调用BOTP
            OperateOption operateOption = OperateOption.create();
            // The ignorewarn variable set to true lets repaypushad proceed past warnings.
            operateOption.setVariableValue("ignorewarn", String.valueOf(true));
            // repaypushad is run on the same in-memory bills that were just audited, all in one
            // call.
            OperationResult result = OperationServiceHelper.executeOperate("repaypushad", "yrpg_ebgt_repaybill", dynamicObjects.toArray(new DynamicObject[0]), operateOption);
            // Only the shown message depends on the outcome; this operation's own success flag is
            // left as it was.
            if (result.isSuccess()) {
                getOperationResult().setMessage("审核后成功调用BOTP！");
                getOperationResult().setShowMessage(true);
            } else {
                getOperationResult().setMessage("审核后调用BOTP失败！");
                getOperationResult().setShowMessage(true);
            }
        }
    }
}
