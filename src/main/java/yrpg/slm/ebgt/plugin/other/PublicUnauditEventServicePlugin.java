/*
 * Reacts to an unaudit event on public reimbursement bills by unwinding the work tied to each one.
 * For every bill it joins the messages of rejected approval groups into a reason. If a
 * yrpg_ebgt_reimbursement is linked through yrpg_reim_id1, it marks that record with a rejected
 * status and the reason, deletes the bill, unaudits and then deletes the yrpg_ebgt_records rows
 * listed in the reimbursement's yrpg_ebgt_authenticity1 entries, and unaudits the reimbursement
 * itself. Each operation's error messages are concatenated and logged, and a failure does not stop
 * later steps. The status and reason changes are saved in one batch after all bills are handled.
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

public class PublicUnauditEventServicePlugin implements IEventServicePlugin {
    private static final Log logger = LogFactory.getLog(PublicUnauditEventServicePlugin.class);

    @Override
    public Object handleEvent(KDBizEvent evt) {
        EntityEvent entityEvent = (EntityEvent) evt;

        // 获取单据ID：
        List<String> businesskeys = entityEvent.getBusinesskeys();

        // Non-numeric keys are printed to standard error and left out, so only parsable ids reach
        // the in-filter.
        Long[] longArray = businesskeys.stream()
                .map(s1 -> {
                    try {
                        return Long.parseLong(s1); // 将字符串转换为 long
                    } catch (NumberFormatException e) {
                        // 处理转换失败的情况
                        System.err.println("Error parsing string to long: " + s1);
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .toArray(Long[]::new);

        QFilter qFilterer = new QFilter("id", "in", longArray);
        DynamicObject[] erPublicreimbursebills = CommonUtils.getDynamicObjectArrayByMultiCondition("er_publicreimbursebill", qFilterer);
        // One option set, with ignorewarn, ignoreinteraction, ishasright and
        // skipCheckDataPermission all true, is shared by every delete and unaudit call below.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ishasright", String.valueOf(true));
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (DynamicObject erPublicreimbursebill : erPublicreimbursebills) {
            //获取某个单据的审批意见
            List<IApprovalRecordGroup> approvalRecords = WorkflowServiceHelper.getApprovalRecords("er_publicreimbursebill", String.valueOf(erPublicreimbursebill.getLong("id")), false);
            // Reset for each bill so that reasons from one bill never carry into the next.
            String rejectReason = "";
            for (IApprovalRecordGroup approvalRecord : approvalRecords) {
                // Only groups whose decision type is reject contribute. Their non-empty child
                // messages are appended with no separator, e.g. "wrong amount" and "no invoice"
                // give "wrong amountno invoice"; with none, the reason stays empty.
                if (approvalRecord.getGroupDecisionType().equals("reject")) {
                    List<IApprovalRecordItem> children = approvalRecord.getChildren();
                    for (IApprovalRecordItem child : children) {
                        if (StringUtils.isNotEmpty(child.getMessage())){
                            rejectReason = rejectReason + child.getMessage();
                        }

                    }
                }
            }
            //获取单据主键

            String pkValue = String.valueOf(erPublicreimbursebill.getLong("id"));
            String erbillno = erPublicreimbursebill.getString("billno");

            //获取上游报销单
            QFilter qFilter = new QFilter("yrpg_reim_id1", "=", pkValue);
            // A bill without a linked reimbursement gets no changes at all, and its rejection
            // reason is discarded.
            DynamicObject yrpgEbgtReimbursement = getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);


            if (yrpgEbgtReimbursement != null){
                // These changes stay in memory until the batch save after the loop, which runs
                // after the unaudit calls below.
                yrpgEbgtReimbursement.set("yrpg_xystate","已驳回");
                yrpgEbgtReimbursement.set("yrpg_rejectreason",rejectReason);
                dynamicObjects.add(yrpgEbgtReimbursement);


                //删除对公报销单
                if (erPublicreimbursebill != null){
                    // The bill is deleted before its downstream records are unwound. The outcome
                    // is only logged, so a failed delete still lets the record and reimbursement
                    // steps run.
                    OperationResult operationResultDelete = OperationServiceHelper.executeOperate("delete", "er_publicreimbursebill", new DynamicObject[]{erPublicreimbursebill}, option);
                    List<IOperateInfo> allErrorOrValidateInfo = operationResultDelete.getAllErrorOrValidateInfo();
                    // Messages from all error and validation entries are joined without separators
                    // into a single log line.
                    String error = "";
                    for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                        String message = iOperateInfo.getMessage();
                        error = error + message;
                    }
                    if (operationResultDelete.isSuccess()){
                        logger.info("PublicUnauditEventServicePlugin对公报销单"+erbillno+"删除成功");
                    }else {
                        logger.info("PublicUnauditEventServicePlugin对公报销单"+erbillno+"删除失败，报错:{} ",error);

                    }
                }

                //反审核下游流水
                String idstr = "";
                // The set drops repeated record ids across entries, e.g. entry values 7, 9, 7 give
                // ids {7, 9} and the log text "7,9," with a trailing comma.
                Set<Long> flowids = new HashSet<>();
                DynamicObjectCollection yrpgEbgtAuthenticity = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_ebgt_authenticity1");
                for (DynamicObject auth : yrpgEbgtAuthenticity) {
                    long yrpgYbigintfield = auth.getLong("yrpg_ybigintfield1");
                    if (!flowids.contains(yrpgYbigintfield)){
                        flowids.add(yrpgYbigintfield);
                        idstr = idstr + yrpgYbigintfield+",";
                    }
                }

                QFilter qFilterFlowIds = new QFilter("id", "in", flowids);
                DynamicObject[] yrpgEbgtRecords = CommonUtils.getDynamicObjectArrayByMultiCondition("yrpg_ebgt_records", qFilterFlowIds);
                // Records are unaudited before they are deleted, and both steps use the same id
                // filter.
                OperationResult unauditRecordsOperationResult = OperationServiceHelper.executeOperate("unaudit", "yrpg_ebgt_records", yrpgEbgtRecords, option);
                List<IOperateInfo> allErrorOrValidateInfounaudit = unauditRecordsOperationResult.getAllErrorOrValidateInfo();
                String errorunaudit = "";
                for (IOperateInfo iOperateInfo : allErrorOrValidateInfounaudit) {
                    String message = iOperateInfo.getMessage();
                    errorunaudit = errorunaudit + message;
                }
                if (unauditRecordsOperationResult.isSuccess()){
                    logger.info("PublicUnauditEventServicePlugin对公报销单"+erbillno+"下游流水表反审核成功,下游流水表id"+idstr);
                }else {
                    logger.info("PublicUnauditEventServicePlugin对公报销单"+erbillno+"下游流水表反审核失败，报错:{} ",errorunaudit);
                }


                //删除下游流水
                DynamicObject[] yrpgEbgtRecords1 = CommonUtils.getDynamicObjectArrayByMultiCondition("yrpg_ebgt_records", qFilterFlowIds);
                if (yrpgEbgtRecords1.length > 0){
                    OperationResult deleteRecordsOperationResult = OperationServiceHelper.executeOperate("delete", "yrpg_ebgt_records", yrpgEbgtRecords1, option);
                    List<IOperateInfo> allErrorOrValidateInfoDeleteRecords = deleteRecordsOperationResult.getAllErrorOrValidateInfo();
                    String errorDelete = "";
                    for (IOperateInfo iOperateInfo : allErrorOrValidateInfoDeleteRecords) {
                        String message = iOperateInfo.getMessage();
                        errorDelete = errorDelete + message;
                    }
                    if (deleteRecordsOperationResult.isSuccess()){
                        logger.info("PublicUnauditEventServicePlugin对公报销单"+erbillno+"下游流水表删除成功");
                    }else {
                        logger.info("PublicUnauditEventServicePlugin对公报销单"+erbillno+"下游流水表删除失败，报错:{} ",errorDelete);
                    }
                }

                // The reimbursement is unaudited last, after its downstream records have been
                // handled.
                OperationResult unauditEBGTReimOperationResult = OperationServiceHelper.executeOperate("unaudit", "yrpg_ebgt_reimbursement", new DynamicObject[]{yrpgEbgtReimbursement}, option);
                List<IOperateInfo> allErrorOrValidateInfounauditEBGTReim = unauditEBGTReimOperationResult.getAllErrorOrValidateInfo();
                String errorUnauditReim = "";
                for (IOperateInfo iOperateInfo : allErrorOrValidateInfounauditEBGTReim) {
                    String message = iOperateInfo.getMessage();
                    errorUnauditReim = errorUnauditReim + message;
                }
                if (unauditEBGTReimOperationResult.isSuccess()){
                    logger.info("PublicUnauditEventServicePlugin对公报销单"+erbillno+"上游费用报销单反审核成功");
                }else {
                    logger.info("PublicUnauditEventServicePlugin对公报销单"+erbillno+"上游费用报销单反审核失败，报错:{} ",errorUnauditReim);
                }


            }
        }
        // Writes the status and reason set on each linked reimbursement in one save; the list is
        // empty when no bill had a link.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));

        return IEventServicePlugin.super.handleEvent(evt);
    }



    private DynamicObject getDynamicObjectByMultiCondition(String entityName, QFilter... filters) {
        // Loads a single matching object, with every field named in the entity metadata joined by
        // commas into the select list.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()), filters);
        return dynamicObject;
    }

}
