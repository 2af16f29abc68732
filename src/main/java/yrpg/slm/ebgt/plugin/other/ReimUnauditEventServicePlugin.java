/*
 * Reacts to a business event carrying expense reimbursement bill ids. For each
 * er_dailyreimbursebill that has a matching yrpg_ebgt_reimbursement (linked through
 * yrpg_reim_id1), it gathers the rejection comments from the workflow approval records and deletes
 * the expense bill. It then unaudits and deletes the yrpg_ebgt_records rows referenced by the
 * reimbursement's authenticity entries, and unaudits the reimbursement itself. Every operation
 * shares one OperateOption that suppresses warnings and interactions and skips right and
 * data-permission checks. The 已驳回 status and the reason go onto the in-memory reimbursements and
 * are saved together in one call after every bill has been handled.
 */
package yrpg.slm.ebgt.plugin.other;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordItem;

import yrpg.slm.ebgt.common.utils.CommonUtils;

public class ReimUnauditEventServicePlugin implements IEventServicePlugin {

    private static final Log logger = LogFactory.getLog(ReimUnauditEventServicePlugin.class);


    @Override
    public Object handleEvent(KDBizEvent evt) {
        // The event is cast to EntityEvent, so any other event subtype fails here with a
        // ClassCastException before anything is loaded.
        EntityEvent entityEvent = (EntityEvent) evt;
//        事件参数
        List<String> businesskeys = entityEvent.getBusinesskeys();

        // Ids that do not parse as long are printed to stderr and dropped, so ["12", "x", "34"]
        // becomes [12, 34]. If none parse, the in-filter is built with an empty array.
        Long[] longArray = businesskeys.stream()
                .map(s -> {
                    try {
                        return Long.parseLong(s);
                    } catch (NumberFormatException e) {
//                        无法解析的id记录后返回null，随后被过滤掉
                        System.err.println("Error parsing string to long: " + s);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toArray(Long[]::new);
        QFilter qFilterer = new QFilter("id", "in", longArray);
//        事件涉及的费用报销单
        DynamicObject[] erDailyreimbursebills = CommonUtils.getDynamicObjectArrayByMultiCondition("er_dailyreimbursebill", qFilterer);
        // This option is passed to each delete and unaudit call below, so none of them stop for
        // warnings, interactive prompts or permission checks.
        OperateOption option = OperateOption.create();
//        处理相关交互提示
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));

        List<DynamicObject> dynamicObjects = new ArrayList<>();
        // Each bill is handled on its own, and a failed operation is only logged; the loop goes on
        // to the next step and the next bill.
        for (DynamicObject erDailyreimbursebill : erDailyreimbursebills) {
//            查询审批驳回信息
            List<IApprovalRecordGroup> approvalRecords = WorkflowServiceHelper.getApprovalRecords("er_dailyreimbursebill", String.valueOf(erDailyreimbursebill.getLong("id")), false);
            String rejectReason = "";
            // Only groups whose decision type is reject contribute. Their non-empty messages are
            // joined with no separator, so "A" and "B" give "AB". With no reject group, the reason
            // stays empty and that empty reason is still written.
            for (IApprovalRecordGroup approvalRecord : approvalRecords) {
//                只取驳回记录的审批意见
                if (approvalRecord.getGroupDecisionType().equals("reject")) {
                    List<IApprovalRecordItem> children = approvalRecord.getChildren();
                    for (IApprovalRecordItem child : children) {
                        if (StringUtils.isNotEmpty(child.getMessage())) {
                            rejectReason += child.getMessage();
                        }
                    }

                }
            }

            // The id is turned into a string because the reimbursement is matched on yrpg_reim_id1
            // by equality with this text.
            String pkValue = String.valueOf(erDailyreimbursebill.getLong("id"));
            String erbillno = erDailyreimbursebill.getString("billno");
//        根据费用报销单ID字段找到对应的报销单，驳回状态赋值为“已驳回”，并反写驳回原因
            QFilter qFilter = new QFilter("yrpg_reim_id1", "=", pkValue);
            // The helper loads all fields, so the authenticity entry read further down is present
            // on this object.
            DynamicObject yrpgEbgtReimbursement = getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
            // Expense bills with no linked reimbursement are skipped entirely: they are not
            // deleted, and no flow records are touched for them.
            if (yrpgEbgtReimbursement != null) {
//        驳回状态及驳回原因赋值
                yrpgEbgtReimbursement.set("yrpg_xystate", "已驳回");
                yrpgEbgtReimbursement.set("yrpg_rejectreason", rejectReason);
                dynamicObjects.add(yrpgEbgtReimbursement);
//        删除被驳回的费用报销单
                if (erDailyreimbursebill != null) {
                    // The error and validation messages are concatenated only for the log line. A
                    // failed delete does not stop the unaudit and delete steps that follow.
                    OperationResult operationResultDelete = OperationServiceHelper.executeOperate("delete", "er_dailyreimbursebill", new DynamicObject[]{erDailyreimbursebill}, option);
                    List<IOperateInfo> allErrorOrValidateInfo = operationResultDelete.getAllErrorOrValidateInfo();
                    String error = "";
                    for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                        String message = iOperateInfo.getMessage();
                        error = error + message;
                    }
                    if (operationResultDelete.isSuccess()) {
                        logger.info("ReimUnauditEventServicePlugin费用报销单" + erbillno + "删除成功");
                    } else {
                        logger.info("ReimUnauditEventServicePlugin费用报销单" + erbillno + "删除失败，报错:{} ", error);
                    }
                }
                try {
                    // The thread pauses 100 ms after each operation. An interrupt is rethrown
                    // unchecked, which ends handleEvent before the final save, so no rejection
                    // status is stored for any bill.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
//        获取报销单的真实性明细yrpg_ebgt_authenticity1中的流水id(关联yrpg_ebgt_records.id)，先对流水表反审核，再删除
                String idstr = "";
                // The set removes duplicate flow ids, while idstr keeps them only for logging.
                // Entries holding 5, 5, 7 give the set {5, 7} and the string "5,7,".
                Set<Long> flowids = new HashSet<>();
                DynamicObjectCollection yrpgEbgtAuthenticity = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_ebgt_authenticity1");
                for (DynamicObject auth : yrpgEbgtAuthenticity) {
                    long yrpgYbigintfield = auth.getLong("yrpg_ybigintfield1");
                    if (!flowids.contains(yrpgYbigintfield)) {
                        flowids.add(yrpgYbigintfield);
                        idstr += yrpgYbigintfield + ",";
                    }
                }
                // The same filter is reused below to query the records again after the unaudit.
                QFilter qFilterFlowIds = new QFilter("id", "in", flowids);
                DynamicObject[] yrpgEbgtRecords = CommonUtils.getDynamicObjectArrayByMultiCondition("yrpg_ebgt_records", qFilterFlowIds);
                // The flow records are unaudited before they are deleted. If the unaudit fails,
                // that is logged and the delete is still attempted.
                OperationResult unauditRecordsOperationResult = OperationServiceHelper.executeOperate("unaudit", "yrpg_ebgt_records", yrpgEbgtRecords, option);
                List<IOperateInfo> allErrorOrValidateInfounaudit = unauditRecordsOperationResult.getAllErrorOrValidateInfo();
                String errorunaudit = "";
                for (IOperateInfo iOperateInfo : allErrorOrValidateInfounaudit) {
                    String message = iOperateInfo.getMessage();
                    errorunaudit += message;
                }
                if (unauditRecordsOperationResult.isSuccess()) {
                    logger.info("ReimUnauditEventServicePlugin费用报销单" + erbillno + "下游流水表反审核成功,下游流水表id" + idstr);
                } else {
                    logger.info("ReimUnauditEventServicePlugin费用报销单" + erbillno + "下游流水表反审核失败，报错:{} ", errorunaudit);
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
//                根据流水表id重新查询并删除流水表
                DynamicObject[] yrpgEbgtRecords1 = CommonUtils.getDynamicObjectArrayByMultiCondition("yrpg_ebgt_records", qFilterFlowIds);
                if (yrpgEbgtRecords1.length > 0) {
                    OperationResult deleteRecordsOperationResult = OperationServiceHelper.executeOperate("delete", "yrpg_ebgt_records", yrpgEbgtRecords1, option);

                    List<IOperateInfo> allErrorOrValidateInfoDeleteRecords = deleteRecordsOperationResult.getAllErrorOrValidateInfo();
                    String errorDelete = "";
                    for (IOperateInfo iOperateInfo : allErrorOrValidateInfoDeleteRecords) {
                        String message = iOperateInfo.getMessage();
                        errorDelete += message;
                    }
                    if (deleteRecordsOperationResult.isSuccess()) {
                        logger.info("ReimUnauditEventServicePlugin费用报销单" + erbillno + "下游流水表删除成功");
                    } else {
                        logger.info("ReimUnauditEventServicePlugin费用报销单" + erbillno + "下游流水表删除失败，报错:{} ", errorDelete);
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
//        反审核报销单
                OperationResult unauditEBGTReimOperationResult = OperationServiceHelper.executeOperate("unaudit", "yrpg_ebgt_reimbursement", new DynamicObject[]{yrpgEbgtReimbursement}, option);
                List<IOperateInfo> allErrorOrValidateInfounauditEBGTReim = unauditEBGTReimOperationResult.getAllErrorOrValidateInfo();
                String errorUnauditReim = "";
                for (IOperateInfo iOperateInfo : allErrorOrValidateInfounauditEBGTReim) {
                    String message = iOperateInfo.getMessage();
                    errorUnauditReim = errorUnauditReim + message;
                }
                if (unauditEBGTReimOperationResult.isSuccess()) {
                    logger.info("ReimUnauditEventServicePlugin费用报销单" + erbillno + "上游费用报销单反审核成功");
                } else {
                    logger.info("ReimUnauditEventServicePlugin费用报销单" + erbillno + "上游费用报销单反审核失败，报错:{} ", errorUnauditReim);
                }
            }
        }
        // One save writes the status and reason for every matched reimbursement. The objects saved
        // are the instances loaded before the operations ran.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));

        // The event result is whatever the interface's default handleEvent returns.
        return IEventServicePlugin.super.handleEvent(evt);
    }

    /**
     * 多条件查询
     */
    private DynamicObject getDynamicObjectByMultiCondition(String entityName, QFilter... filters) {
        // The select list is every field key from the entity's metadata joined by commas, so the
        // whole object is loaded. The caller treats a null result as no match.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName,
                String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()),
                filters
        );
        return dynamicObject;
    }
}
