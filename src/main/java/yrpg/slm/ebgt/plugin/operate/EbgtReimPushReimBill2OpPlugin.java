/*
 * On audit, pushes each selected reimbursement record to a downstream daily or public
 * reimbursement bill, chosen by its bill type, then enriches, saves and submits the generated
 * bills and writes the outcome back onto the source. The work runs in separate new transactions in
 * a fixed order. First the relation rows for the selected bill numbers are deleted and committed.
 * Then each branch pushes and saves in one transaction and post-processes in another. A submit
 * failure deletes the failed downstream bills and still lets that transaction commit, while other
 * failures roll it back. Changed source records and the error log are saved in a finally block
 * whatever the outcome.
 */
package yrpg.slm.ebgt.plugin.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.business.service.LogService;
import yrpg.slm.ebgt.common.utils.BOTPUtils;
import yrpg.slm.ebgt.common.utils.CommonUtils;

/**
 * Operation plugin whose real work is in afterExecuteOperationTransaction; the other two hooks
 * widen the loaded fields and keep the default validators.
 */
public class EbgtReimPushReimBill2OpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    private static final Log logger = LogFactory.getLog(EbgtReimPushReimBill2OpPlugin.class);
    /**
     * Receives error entries from push, save and submit failures of both branches; they are
     * written out by the single batchSave call in the finally block, even when a step throws.
     */
    private LogService logService = new LogService();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Requests every field of the bill entity, so the data entities handed to later hooks
        // carry all properties rather than a subset.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // No custom validator is registered here, so audit validity rests on the platform's own
        // checks.
        super.onAddValidators(e);
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        String operationKey = e.getOperationKey();
        // Any other operation key leaves the hook without effect; equals is called on the key, so
        // it is expected to be non-null.
        if (operationKey.equals("audit")) {

            // Source records whose yrpg_xystate is set after submit; all are saved together in the
            // finally block, and the same record can appear twice if several submit errors point
            // at it.
            List<DynamicObject> dynamicObjects = new ArrayList<>();
            List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
            // Selected rows are split here: FYBX records go to the daily branch and DGBX records
            // to the public branch; the selection size is only an upper bound for the capacity.
            List<ListSelectedRow> selectedRowsListReim = new ArrayList<>(selectedRows.size());
            List<ListSelectedRow> selectedRowsListPublic = new ArrayList<>(selectedRows.size());
            // Distinct source bill numbers drive the relation deletion; billnos is only a
            // comma-joined string for the log line, e.g. selecting A and B gives "A,B,".
            List<String> billnosList=new ArrayList<>();
            String billnos ="";
            for (ExtendedDataEntity selectedRow : selectedRows) {

                Object pkValue = selectedRow.getDataEntity().getPkValue();
                // The primary key is rendered as text and parsed as Long, so a non-numeric key
                // throws NumberFormatException before anything is deleted.
                QFilter qFilter = new QFilter("id", QCP.equals, Long.valueOf(String.valueOf(pkValue)));

                // Re-reads the record from the database instead of using the selected entity, so
                // bill type and number come from stored data.
                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
                String srcbillno = yrpgEbgtReimbursement.getString("billno");
                billnos=billnos+srcbillno+",";
                // The contains check keeps the numbers unique, so two rows sharing a number add it
                // once and the IN filter below has no repeats.
                if(!billnosList.contains(srcbillno)){
                    billnosList.add(srcbillno);
                }
                // The bill type number selects the destination. A record of any other type is
                // pushed nowhere, though its bill number still takes part in the relation deletion
                // above.
                if (yrpgEbgtReimbursement.getString("yrpg_billtypefield.number").equals("yrpg_ebgt_reimbursement_FYBX")) {
                    // The ListSelectedRow wraps only the primary key; the push reads the source
                    // data itself.
                    ListSelectedRow selectedRowListSingle = new ListSelectedRow(pkValue);
                    selectedRowsListReim.add(selectedRowListSingle);
                } else if (yrpgEbgtReimbursement.getString("yrpg_billtypefield.number").equals("yrpg_ebgt_reimbursement_DGBX")) {
                    ListSelectedRow selectedRowListSingle = new ListSelectedRow(pkValue);
                    selectedRowsListPublic.add(selectedRowListSingle);
                }
            }
            logger.error("EbgtReimPushReimBillOp2Plugin删除关联关系的单号:"+billnos);
                   // Deletion of rim_expense_relation rows runs in its own new transaction, which
                   // commits when this block closes and before any push starts, so a later push or
                   // submit failure does not bring those rows back.
                   try (TXHandle h = TX.requiresNew("EbgtReimPushReimBill2OpPlugin")) {
                    try {
                        if (billnosList.size() > 0) {
                            DeleteServiceHelper.delete("rim_expense_relation", new QFilter[]{new QFilter("expense_num", "in", billnosList)});
                        } else {
                            // Reached only when nothing was selected. The inner catch rolls back,
                            // and the outer catch rewraps the message. The finally block further
                            // down is not reached, because its try begins after this block.
                            throw new KDBizException("未选择审核数据，无法审核");
                        }
                    }catch (Throwable exc) {
                        // markRollback before rethrowing makes the try-with-resources close roll
                        // the transaction back instead of committing it.
                        h.markRollback();
                        throw exc;
                    }
                } catch (Exception exc) {
                logger.error("EbgtReimPushReimBillOp2Plugin 发生异常: {}", exc.getMessage(), exc);
                // Every failure here, including the empty-selection exception, is logged with its
                // stack and rethrown with a prefixed message, which ends the whole audit
                // post-processing.
                throw new KDBizException("处理过程中发生异常："+exc.getMessage());
            }
            // From here on, the error log and the collected source records are saved by the
            // finally block however the branches end.
            try {
            // The daily branch runs only when at least one FYBX record was selected.
            if (selectedRowsListReim.size() != 0) {

                PushArgs pushArgs = new PushArgs();
                pushArgs.setSourceEntityNumber("yrpg_ebgt_reimbursement");
                String targetCode="er_dailyreimbursebill";
                pushArgs.setTargetEntityNumber(targetCode);
                // Requests a conversion report so that getBillReports later yields one report per
                // source bill, each with its own failure message.
                pushArgs.setBuildConvReport(true);
                // The conversion rule id is not fixed in code; it is resolved from the static code
                // EBGT_REIM_TO_REIM_MERGE_CODE at each run.
                pushArgs.setRuleId(CommonUtils.getNumberByStaticCode("EBGT_REIM_TO_REIM_MERGE_CODE"));
                pushArgs.setSelectedRows(selectedRowsListReim);
                ConvertOperationResult pushResult;
                // Push and save of the generated bills run in their own new transaction, which is
                // committed before enrichment starts; the next transaction reloads those bills by
                // id.
                try(TXHandle h = TX.requiresNew("EbgtReimPushReimBill2OpPluginPushreimbursement")){
                    try {
                        // pushAndSave converts the selected sources and persists the resulting
                        // target bills in one call; pushResult is used again after this block to
                        // locate them.
                        pushResult=ConvertServiceHelper.pushAndSave(pushArgs);
                        // On failure, the overall message goes to the log table with an empty bill
                        // number, then each failed source report adds its own entry, and the
                        // thrown message concatenates all failed bill messages after the prefix.
                        if (!pushResult.isSuccess()) {
                            String failMessage = BOTPUtils.getFailMessage(pushResult);
                            logger.info("EbgtReimPushReimBillOpPlugin:{}",failMessage);
                            String errMessage = pushResult.getMessage();
                            if(!StringUtils.isEmpty(errMessage)) {
                                logger.info("EbgtReimPushReimBillOpPlugin 下推错误摘要:{}",failMessage +"targetCode:"+targetCode);
                                logService.addErrorLog4BOTPPush(targetCode,"", errMessage);
                            }
                            //将错误的单据写进日志表里
                            String billMessage="";
                            String tips="下游单据-费用报销单：下推报错：";
                            // Only reports with isSuccess false contribute, and their messages are
                            // appended without a separator, e.g. two failures give prefix + msg1 …
                            // billno:B1 + msg2 … billno:B2.
                            for(SourceBillReport billReport:pushResult.getBillReports()) {
                                if(!billReport.isSuccess()) {
                                    billMessage=billReport.getFailMessage();
                                    logger.info("EbgtReimPushReimBillOpPlugin 下推错误摘要2:{}",billMessage +"targetCode:"+targetCode + " billno:"+billReport.getBillNo());
                                    logService.addErrorLog4BOTPPush(targetCode,billReport.getBillNo(), billMessage);
                                    tips=tips+ billMessage + "targetCode:" + targetCode +" billno:"+billReport.getBillNo();
                                }
                            }
                            // Thrown inside the inner try, so the catch below marks this
                            // transaction for rollback and the bills saved by pushAndSave are
                            // discarded.
                            throw new KDBizException(tips);
                        }
                    }catch (Throwable exc) {
                        h.markRollback();
                        throw exc;
                    }
                } catch (Exception exc) {
                    logger.error("EbgtReimPushReimBill2OpPluginPushreimbursement 发生异常: {}", exc.getMessage(), exc);
                    // Rethrowing here stops the method before enrichment, so the public branch is
                    // not attempted either; the finally block still persists the logged errors.
                    throw new KDBizException("处理过程中发生异常："+exc.getMessage());
                }
        // Second transaction, covering enrichment, save, submit and clean-up of the daily bills;
        // whether it commits is decided by failedBillsDeleted in the catch at its end.
        try(TXHandle h = TX.requiresNew("EbgtReimPushReimBill2OpPluginMakereimbursement")) {
            // Becomes true only after the failed bills have been deleted. While it is false, any
            // exception rolls the whole transaction back, including the save below.
            boolean failedBillsDeleted = false;
            try {
                MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
                // Fills the reference data of the target objects held in pushResult through
                // BusinessDataReader.loadRefence, using the target entity metadata.
                pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                    public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                        BusinessDataReader.loadRefence(objs, dType);
                    }
                }, targetMainType);
                // The bills are then reloaded by their target ids, so the loop works on stored
                // copies with the ids assigned by pushAndSave; these array elements are what gets
                // saved and submitted.
                Object[] targetids = pushResult.getTargetBillIds().toArray();
                DynamicObject[] targetBillObjs = BusinessDataServiceHelper.load(targetids, targetMainType);
                for (int i = 0; i < targetBillObjs.length; i++) {
                    DynamicObject dataEntity = targetBillObjs[i];
                    logger.info("EbgtReimToExpenseReimbursementConvertPlugin dataEntitygetid :{}", dataEntity.getLong("id"));
                    DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("billId", dataEntity.getString("id"));
                    dataObject.put("billNo", dataEntity.getString("billno"));
                    // Reads the number of the bill type reference on the target, so every target
                    // bill is expected to have yrpg_billtypefield set.
                    dataObject.put("billType", dataEntity.getDynamicObject("yrpg_billtypefield").getString("number"));
                    dataObject.put("resource", "resource");
                    dataObject.put("status", "60");
                    JSONArray invoiceArray = new JSONArray();
                    for (DynamicObject invoiceentry : invoiceentrys) {
                        JSONObject invoice = new JSONObject();
                        invoice.put("serialNo", invoiceentry.getString("serialno"));
                        invoiceArray.add(invoice);
                    }
                    dataObject.put("invoiceData", invoiceArray);
                    JSONArray attacheArray = new JSONArray();
                    // Attachments come from the source record's attachment panel, addressed by the
                    // yrpg_ebgt_id the conversion wrote onto the target; that field must be filled
                    // for toString to succeed.
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", dataEntity.get("yrpg_ebgt_id").toString(), "attachmentpanel");

                    DynamicObjectCollection invoiceattachinfos = dataEntity.getDynamicObjectCollection("invoiceattachinfo");
                    // The invoice attachment entries are cleared and rebuilt from the source
                    // attachments, so each run replaces them instead of appending to them.
                    invoiceattachinfos.clear();
                    for (Map<String, Object> att : attachments) {
                        // Normalises the uid. With an underscore, everything after the first one
                        // is kept: "x_ab_c" becomes "ab_c". Otherwise, with hyphens, the fourth
                        // piece is kept, which needs at least four pieces: "a-b-c-d-e" becomes
                        // "d". A uid with neither character stays unchanged.
                        String uid =String.valueOf(att.get("uid")) ;
                        if (uid.contains("_")) {
                            String[] parts = uid.split("_", 2);
                            uid = parts[1];
                        } else if (uid.contains("-")) {
                            String[] parts = uid.split("-");
                            uid = parts[3];
                        }
                        String url=(String) att.get("url");
                        String name=(String) att.get("name");
                        String type=(String) att.get("type");
                        JSONObject attach= new JSONObject();
                        attach.put("attachno",uid);
                        attach.put("attachurl",url);
                        attach.put("attachname",name);
                        attach.put("attachData",type);
                        // An attachment entry row is added for every source attachment, even when
                        // no rim_attach record matches below.
                        DynamicObject invoiceattachinfo = invoiceattachinfos.addNew();
                        invoiceattachinfo.set("attachno",uid);
                        invoiceattachinfo.set("attachname",name);
                        invoiceattachinfo.set("originalname",name);
                        invoiceattachinfo.set("attachremark",(String) att.get("description"));
                        // createdate must be a Long epoch-millisecond value; the cast and unboxing
                        // throw on any other type or on null.
                        invoiceattachinfo.set("gathertime",new Date((Long) att.get("createdate")));
                        invoiceattachinfo.set("attachtype",type);
                        invoiceattachinfo.set("attachurl",url);
                        //向附件关系表中添加数据
                        QFilter qFilter = new QFilter("attach_no", QCP.equals,uid);
                        // The normalised uid must equal attach_no of a rim_attach record for a
                        // relation row to be written; without a match the loop moves on to the
                        // next attachment.
                        DynamicObject rimAttach = CommonUtils.getDynamicObjectByMultiCondition("rim_attach", qFilter);
                        if (rimAttach == null) {
                            continue;
                        }
                        Object pkValue = rimAttach.getPkValue();
                        attach.put("attachId",pkValue.toString());
                        attacheArray.add(attach);
                        // Inserts a relation row directly with SQL on the fi route. It holds a
                        // fresh id from ID.genLongId, the rim_attach key as text, the fixed
                        // relation type '2' and the target bill id.
                        Long l=ID.genLongId();
                        Object[] params = {l, pkValue.toString(), '2', dataEntity.getString("id")};
                        String insertSql = "insert into t_rim_attach_relation " + "(fid,fattach_id,frelation_type,fexpense_id) values (?,?,?,?)";
                        CommonUtils.execute(DBRoute.of("fi"), insertSql, params);
                        System.out.println("附件面板 附件no: "+uid+", URL: "+url);
                    }

                }

                // Second pass over the same bills, after the attachments: copies the creator from
                // the source and builds invoice-to-expense link rows from the source relation
                // entries.
                for (int i = 0; i < targetBillObjs.length; i++) {
                    DynamicObject dataEntity = targetBillObjs[i];
                    logger.info("EbgtReimPushReimBillOpPlugin dataEntitygetid2 :{}", dataEntity.getLong("id"));
                    DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
                    // yrpg_ebgt_id links each target bill back to its source reimbursement record,
                    // which is read again by that id.
                    Long yrpgEbgtId = dataEntity.getLong("yrpg_ebgt_id");
                    QFilter qFilter = new QFilter("id", QCP.equals, yrpgEbgtId);


                    DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
                    // The target bill takes the source record's creator, so the saved downstream
                    // bill shows the original creator.
                    dataEntity.set("creator",yrpgEbgtReimbursement.get("creator"));
                    String srcbillno=yrpgEbgtReimbursement.getString("billno");
                    QFilter qFilterNumber = new QFilter("expense_num", QCP.equals, srcbillno);
                    CommonUtils.getDynamicObjectByMultiCondition("rim_expense_relation", qFilterNumber);
                   DynamicObjectCollection invoiceandexpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                    DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");
                    if(yrpgEbgtReimbursement!=null) {
                        DynamicObjectCollection yrpgRealaffiliations = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_realaffiliations1");
                        if(yrpgRealaffiliations.size()>0){
                            logger.info("EbgtReimPushReimBillOpPlugin yrpgRealaffiliations :{}", yrpgRealaffiliations.stream().toArray().toString());
                            // Each relation row pairs a source expense entry id with a source
                            // invoice entry id. Target expense entries whose wbsrcentryid equals
                            // the first are matched with target invoice entries whose
                            // invoicesrcentryid equals the second. One invoiceandexpense row is
                            // added per matching pair.
                            for(int j=0;j<yrpgRealaffiliations.size();j++){
                                DynamicObject relations=yrpgRealaffiliations.get(j);
                                long expenseentryid = relations.getLong("yrpg_exryid1");
                               long invoiceentryid = relations.getLong("yrpg_invoid1");
                              for (DynamicObject expenseentryentity : expenseentryentitys) {
                                    long wbsrcentryid = expenseentryentity.getLong("wbsrcentryid");
                                   logger.info("EbgtReimPushReimBillOpPlugin 费用明细源分录IDwbsrcentryid :{}",wbsrcentryid);
                                  if (wbsrcentryid==expenseentryid){
                                       logger.info("EbgtReimPushReimBillOpPlugin expensewbsrcentryid == relationExpenseentryid第一个匹配到 :{}",wbsrcentryid==expenseentryid);
                                       for(DynamicObject invoiceentry:invoiceentrys){
                                           long invoicesrcentryid = invoiceentry.getLong("invoicesrcentryid");
                                           logger.info("EbgtReimPushReimBillOpPlugin 发票明细源分录invoicesrcentryid :{}",invoicesrcentryid);
                                           if (invoicesrcentryid==invoiceentryid){
                                               logger.info("EbgtReimPushReimBillOpPlugin invoicesrcentryid == relationInvoiceentryid 第二个匹配到 :{}",wbsrcentryid==expenseentryid);
                                               // Example: relation (101, 201), target expense entry
                                               // 9001 with wbsrcentryid 101, and target invoice
                                               // entry 9501 with invoicesrcentryid 201 and number
                                               // N. This yields link row (9001, 9501) and sets
                                               // invoiceno_entry of 9001 to N. If an expense entry
                                               // matches several relations, the last invoice number
                                               // wins.
                                               DynamicObject invoiceandexpenseEntry = invoiceandexpenseEntrys.addNew();
                                               String invoiceno = invoiceentry.getString("invoiceno");
                                               logger.info("EbgtReimPushReimBillOpPlugin invoiceno :{}",invoiceno);
                                               expenseentryentity.set("invoiceno_entry",invoiceno);
                                               logger.info("EbgtReimPushReimBillOpPlugin expenseentryentity.getLong(\"id\") :{}",expenseentryentity.getLong("id"));
                                               invoiceandexpenseEntry.set("expenseentryid", expenseentryentity.getLong("id"));
                                               logger.info("EbgtReimPushReimBillOpPlugin invoiceentry.getLong(\"id\") :{}",invoiceentry.getLong("id"));
                                               invoiceandexpenseEntry.set("invoiceentryid",invoiceentry.getLong("id"));
                                           }
                                       }
                                   }
                               }
                            }
                            // The link count is logged only when the source has relation rows; a
                            // source without them leaves invoiceandexpense untouched.
                            logger.info("EbgtReimPushReimBillOpPlugin invoiceandexpenseEntrys size :{}",invoiceandexpenseEntrys.size());
                        }
                    }
                }
                // Save runs with warnings and interactions ignored and with right and
                // data-permission checks bypassed; each flag is passed as the string "true".
                OperateOption saveOption = OperateOption.create();
                saveOption.setVariableValue("ignorewarn", String.valueOf(true));
                saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                saveOption.setVariableValue("ishasright", String.valueOf(true));
                saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));

                // Maps each target id to its bill, because error entries carry only a primary key.
                // The Long cast below requires that key type. An unknown key yields an empty bill
                // number.
                Map<Long, DynamicObject> billMap = new HashMap<>();
                for (DynamicObject bill : targetBillObjs) {
                    billMap.put(bill.getLong("id"), bill);
                }

                // 保存单据
                OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs, saveOption);
                // A failed save logs each error and throws while failedBillsDeleted is still
                // false, so the transaction rolls back while the bills created by the committed
                // push transaction remain.
                if (!saveResult.isSuccess()) {
                    String detailMessage="";
                    String tips="下游单据-费用报销单：保存报错：";
                    for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                        detailMessage = errInfo.getMessage();
                        DynamicObject bill = billMap.get((Long) errInfo.getPkValue());
                        String billNum="";
                        if (bill != null) {
                            billNum = bill.getString("billno");
                        }
                        logger.info("EbgtReimPushReimBillOpPlugin 保存错误摘要:{}",detailMessage + "targetCode:" + targetCode + " billNum:" +billNum);
                        logService.addErrorLog4BOTPPush(targetCode,billNum, detailMessage);
                        tips = tips + "billNum:"+billNum+"detail"+ detailMessage + "targetCode:" + targetCode +",";
                    }
                    throw new KDBizException(tips);
                }

                // Submit gets its own option object carrying the same four flags as the save.
                OperateOption submitOption = OperateOption.create();

                submitOption.setVariableValue("ignorewarn", String.valueOf(true));
                submitOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                submitOption.setVariableValue("ishasright", String.valueOf(true));
                submitOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                // Target bills to remove because their submit failed; it can hold the same bill
                // more than once when one bill has several error entries.
                List<DynamicObject> deleteDynamicObject = new ArrayList<>();
                // All enriched bills are submitted in one call; successes are read from getBillNos
                // below and failures from the error entries.
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "er_dailyreimbursebill", targetBillObjs, submitOption);
                if (!submitResult.isSuccess()) {
                    String detailMessage="";
                    String tips="下游单据-费用报销单：提交报错：";
                    // For each error whose key maps to a loaded bill, the stored bill is found
                    // again by number, and its source record is marked 提交失败 and queued for the
                    // final save. The stored bill is queued for deletion. Errors with an unknown
                    // key are neither logged nor added to the message.
                    for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
                        detailMessage = errInfo.getMessage();
                        DynamicObject bill = billMap.get((Long) errInfo.getPkValue());
                        String billNum="";
                        if (bill != null) {
                            billNum=bill.getString("billno");
                            QFilter qFilter = new QFilter("billno", QCP.equals, billNum);
                            DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_dailyreimbursebill", qFilter);
                            if(erDailyreimbursebill!=null){
                                Long yrpgEbgtId = erDailyreimbursebill.getLong("yrpg_ebgt_id");
                                QFilter qFilterEBGT = new QFilter("id", QCP.equals, yrpgEbgtId);
                                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                                if(yrpgEbgtReimbursement!=null){
                                    // The source state is only set in memory here; it reaches the
                                    // database through the save in the finally block.
                                    yrpgEbgtReimbursement.set("yrpg_xystate","提交失败");
                                    dynamicObjects.add(yrpgEbgtReimbursement);
                                }
                                deleteDynamicObject.add(erDailyreimbursebill);
                            }
                            logger.info("EbgtReimPushReimBillOpPlugin 提交错误摘要:{}",detailMessage +"targetCode:" + targetCode+" billNum:"+ billNum);
                            tips = tips + billNum+detailMessage +"," ;
                            logService.addErrorLog4Submit(targetCode,billNum, detailMessage);
                        }
                    }
                    // Deletion uses the same four flags as save and submit.
                    OperateOption deleteOperation = OperateOption.create();
                    deleteOperation.setVariableValue("ignorewarn", String.valueOf(true));
                    deleteOperation.setVariableValue("ignoreinteraction", String.valueOf(true));
                    deleteOperation.setVariableValue("ishasright", String.valueOf(true));
                    deleteOperation.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                    //根据提交失败的id删除对象
                    Map<Long, DynamicObject> uniqueObjectsMap = deleteDynamicObject.stream()
                            .collect(Collectors.toMap(obj -> (Long) obj.get("id"), obj -> obj, (existing, replacement) -> existing)); // 处理重复键冲突，保留第一个出现的对象
                    // The map keeps one object per id, so two errors on bill 9001 produce a single
                    // delete of 9001.
                    List<DynamicObject> uniqueObjects = new ArrayList<>(uniqueObjectsMap.values());
                    if (uniqueObjects.size() > 0) {
                        // If this delete fails, the exception is thrown while failedBillsDeleted
                        // is false, so the transaction rolls back, undoing the enrichment save.
                        OperationResult operationResultDelete =OperationServiceHelper.executeOperate("delete", "er_dailyreimbursebill", uniqueObjects.toArray(new DynamicObject[uniqueObjects.size()]), deleteOperation);
                        boolean success = operationResultDelete.isSuccess();
                        List<IOperateInfo> allErrorOrValidateInfo = operationResultDelete.getAllErrorOrValidateInfo();
                        String deleteMessage="";
                        for (IOperateInfo deleteerrInfo : allErrorOrValidateInfo) {
                            deleteMessage=deleteMessage+deleteerrInfo.getMessage();
                        }
                        logger.info("EbgtReimPushReimBillOpPlugin 删除错误摘要:{}",deleteMessage +"targetCode:" + targetCode);
                        if (!success) {
                            throw new KDBizException("EbgtReimPushReimBill2OpPlugin 提交不成功删除错误:"+deleteMessage);
                        }
                    }

                    // Setting the flag before throwing makes the catch skip markRollback. The
                    // transaction then commits on close, so the deletions and the save above take
                    // effect while the audit still reports the submit errors.
                    failedBillsDeleted = true;
                    throw new KDBizException(tips);
                }
                // getBillNos maps each successfully submitted bill's key to its number; entries
                // with an empty number are skipped.
                Map<Object, String> billNos = submitResult.getBillNos();
                for (Map.Entry<Object, String> entry : billNos.entrySet()) {
                    String billno=entry.getValue();
                    logger.info("EbgtReimPushReimBillOpPlugin 提交成功 下游 billno:{}",billno);
                    if (!StringUtils.isEmpty(billno)) {

                        QFilter qFilter = new QFilter("billno", QCP.equals, billno);
                        // The target bill is re-read by number to reach yrpg_ebgt_id; the source
                        // record it points to is marked 提交成功 for the final save.
                        DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_dailyreimbursebill", qFilter);
                        if(erDailyreimbursebill!=null){
                            Long yrpgEbgtId = erDailyreimbursebill.getLong("yrpg_ebgt_id");
                            QFilter qFilterEBGT = new QFilter("id", QCP.equals, yrpgEbgtId);
                            DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                            if(yrpgEbgtReimbursement!=null){
                                logger.info("EbgtReimPushReimBillOpPlugin 提交成功 上游 billno:{}",yrpgEbgtReimbursement.getString("billno"));
                                yrpgEbgtReimbursement.set("yrpg_xystate","提交成功");
                                dynamicObjects.add(yrpgEbgtReimbursement);
                            }
                        }
                    }
                }




            } catch (Throwable exc) {
                // 提交失败的单据已删除时提交事务，删除才生效
                if (!failedBillsDeleted) {
                    // Rollback happens unless failed bills were already deleted; the rethrow
                    // passes the original exception, including Errors, to the outer catch.
                    h.markRollback();
                }
                throw exc;
            }
        } catch (Exception exc) {
         logger.error("EbgtReimPushReimBill2OpPluginMakereimbursement 发生异常: {}", exc.getMessage(), exc);
          // Rethrown with a prefix; the public branch below is therefore skipped for this audit,
          // while the finally block still saves the state changes gathered so far.
          throw new KDBizException("处理过程中发生异常："+exc.getMessage());
           }

       }
       // Repeats the daily flow against er_publicreimbursebill; it runs only if the daily branch
       // finished without throwing and at least one DGBX record was selected.
       if(selectedRowsListPublic.size()!=0){
                PushArgs pushArgs = new PushArgs();
                pushArgs.setSourceEntityNumber("yrpg_ebgt_reimbursement");
                String targetCode="er_publicreimbursebill";
                pushArgs.setTargetEntityNumber(targetCode);
                pushArgs.setBuildConvReport(true);
                // The public conversion rule id is resolved from the static code
                // EBGT_REIM_TO_PUB_MERGE_CODE.
                pushArgs.setRuleId(CommonUtils.getNumberByStaticCode("EBGT_REIM_TO_PUB_MERGE_CODE"));
                pushArgs.setSelectedRows(selectedRowsListPublic);
                ConvertOperationResult pushResult;

                try(TXHandle h = TX.requiresNew("EbgtReimPushReimBill2OpPluginPushpublicreimbursement")){
                    try {
                        // Public bills are pushed and saved in their own transaction. A failure
                        // rolls it back, discarding the generated bills, and the thrown message
                        // lists each failed source bill.
                        pushResult=ConvertServiceHelper.pushAndSave(pushArgs);
                        if (!pushResult.isSuccess()) {
                            String failMessage = BOTPUtils.getFailMessage(pushResult);
                            logger.info("EbgtReimPushReimBillOpPlugin:{}",failMessage);
                            String errMessage = pushResult.getMessage();
                            if(!StringUtils.isEmpty(errMessage)) {
                                logger.info("EbgtReimPushReimBillOpPlugin 下推错误摘要:{}",failMessage +"targetCode:"+targetCode);
                                logService.addErrorLog4BOTPPush(targetCode,"", errMessage);
                            }
                            String billMessage="";
                            String tips="下游单据-对公报销单：下推报错：";
                            for(SourceBillReport billReport:pushResult.getBillReports()) {
                                if(!billReport.isSuccess()) {
                                    billMessage=billReport.getFailMessage();
                                    logger.info("EbgtReimPushReimBillOpPlugin 下推错误摘要2:{}",billMessage +"targetCode:"+targetCode + " billno:"+billReport.getBillNo());
                                    logService.addErrorLog4BOTPPush(targetCode,billReport.getBillNo(), billMessage);
                                    tips=tips+ billMessage + "targetCode:" + targetCode +" billno:"+billReport.getBillNo();
                                }
                            }
                            throw new KDBizException(tips);
                        }
                    }catch (Throwable exc) {
                        h.markRollback();
                        throw exc;
                    }
                } catch (Exception exc) {
                    logger.error("EbgtReimPushReimBill2OpPluginPushpublicreimbursement 发生异常: {}", exc.getMessage(), exc);
                    throw new KDBizException("处理过程中发生异常："+exc.getMessage());
                }
                // Enrichment, save, submit and failed-bill deletion for public bills share this
                // transaction, with the same commit-after-deletion rule as the daily branch.
                try(TXHandle h = TX.requiresNew("EbgtReimPushReimBill2OpPluginPushpublicreimbursement")){
                    boolean failedBillsDeleted = false;
                    try{
                MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
                pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                    public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                        BusinessDataReader.loadRefence(objs, dType);
                    }
                }, targetMainType);

                Object[] targetids = pushResult.getTargetBillIds().toArray();
                    // The public bills are reloaded by the ids pushAndSave assigned; these objects
                    // are the ones later saved and submitted.
                    DynamicObject[] targetBillObjs = BusinessDataServiceHelper.load(targetids, targetMainType);
                    for (int i = 0; i < targetBillObjs.length; i++) {
                        DynamicObject dataEntity = targetBillObjs[i];
                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin dataEntitygetid :{}", dataEntity.getLong("id"));


                        DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");

                        JSONObject dataObject = new JSONObject();
                        dataObject.put("billId", dataEntity.getString("id"));
                        dataObject.put("billNo", dataEntity.getString("billno"));
                        dataObject.put("billType", dataEntity.getDynamicObject("yrpg_billtypefield").getString("number"));
                        dataObject.put("resource", "resource");
                        dataObject.put("status", "60");
                        JSONArray invoiceArray = new JSONArray();
                        for (DynamicObject invoiceentry : invoiceentrys) {
                            JSONObject invoice = new JSONObject();
                            invoice.put("serialNo", invoiceentry.getString("serialno"));
                            invoiceArray.add(invoice);
                        }
                        dataObject.put("invoiceData", invoiceArray);
                        JSONArray attacheArray = new JSONArray();
                        // Attachments come from the source record's panel, addressed by the
                        // target's yrpg_ebgt_id, which must be filled.
                        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", dataEntity.get("yrpg_ebgt_id").toString(), "attachmentpanel");

                        DynamicObjectCollection invoiceattachinfos = dataEntity.getDynamicObjectCollection("invoiceattachinfo");
                        // Cleared first, so the attachment entries mirror the current source
                        // attachments after every run.
                        invoiceattachinfos.clear();
                        for (Map<String, Object> att : attachments) {
                            // Same normalisation as the daily branch: keep the text after the
                            // first underscore, else the fourth hyphen-separated piece, else the
                            // uid unchanged.
                            String uid =String.valueOf(att.get("uid"));
                            if (uid.contains("_")) {
                                String[] parts = uid.split("_", 2);
                                uid = parts[1];
                            } else if (uid.contains("-")) {
                                String[] parts = uid.split("-");
                                uid = parts[3];
                            }
                            String url=(String) att.get("url");
                            String name=(String) att.get("name");
                            String type=(String) att.get("type");
                            JSONObject attach= new JSONObject();
                            attach.put("attachno",uid);
                            attach.put("attachurl",url);
                            attach.put("attachname",name);
                            attach.put("attachData",type);
                            DynamicObject invoiceattachinfo = invoiceattachinfos.addNew();
                            invoiceattachinfo.set("attachno",uid);
                            invoiceattachinfo.set("attachname",name);
                            invoiceattachinfo.set("originalname",name);
                            invoiceattachinfo.set("attachremark",(String) att.get("description"));
                            // createdate must be a non-null Long epoch-millisecond value for this
                            // Date to be built.
                            invoiceattachinfo.set("gathertime",new Date((Long) att.get("createdate")));
                            invoiceattachinfo.set("attachtype",type);
                            invoiceattachinfo.set("attachurl",url);
                            //向附件关系表中添加数据
                            QFilter qFilter = new QFilter("attach_no", QCP.equals,uid);
                            DynamicObject rimAttach = CommonUtils.getDynamicObjectByMultiCondition("rim_attach", qFilter);
                            // Without a rim_attach record for this uid, the entry row stays but no
                            // relation row is inserted.
                            if (rimAttach == null) {
                                continue;
                            }
                            Object pkValue = rimAttach.getPkValue();
                            attach.put("attachId",pkValue.toString());
                            attacheArray.add(attach);
                            Long l=ID.genLongId();
                            // The relation row carries a fresh generated id, the rim_attach key,
                            // the fixed type '2' and the public bill id.
                            Object[] params = {l, pkValue.toString(), '2', dataEntity.getString("id")};
                            String insertSql = "insert into t_rim_attach_relation " + "(fid,fattach_id,frelation_type,fexpense_id) values (?,?,?,?)";
                            CommonUtils.execute(DBRoute.of("fi"), insertSql, params);
                            System.out.println("附件面板 附件no: "+uid+", URL: "+url);
                        }

                    }

                    for (int i = 0; i < targetBillObjs.length; i++) {
                        DynamicObject dataEntity = targetBillObjs[i];
                        logger.info("EbgtReimPushReimBillOpPlugin dataEntitygetid2 :{}", dataEntity.getLong("id"));
                        DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
                        Long yrpgEbgtId = dataEntity.getLong("yrpg_ebgt_id");
                        QFilter qFilter = new QFilter("id", QCP.equals, yrpgEbgtId);
                        DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
                        // The creator is copied from the source record onto the public bill before
                        // saving.
                        dataEntity.set("creator",yrpgEbgtReimbursement.get("creator"));
                        String srcbillno=yrpgEbgtReimbursement.getString("billno");
                        QFilter qFilterNumber = new QFilter("expense_num", QCP.equals, srcbillno);
                        CommonUtils.getDynamicObjectByMultiCondition("rim_expense_relation", qFilterNumber);
                        DynamicObjectCollection invoiceandexpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                        DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");
                        if(yrpgEbgtReimbursement!=null) {
                            DynamicObjectCollection yrpgRealaffiliations = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_realaffiliations1");
                            if (yrpgRealaffiliations.size() > 0) {
                                logger.info("EbgtReimPushReimBillOpPlugin yrpgRealaffiliations :{}", yrpgRealaffiliations.stream().toArray().toString());
                                for (int j = 0; j < yrpgRealaffiliations.size(); j++) {
                                    DynamicObject relations = yrpgRealaffiliations.get(j);
                                    long expenseentryid = relations.getLong("yrpg_exryid1");
                                    long invoiceentryid = relations.getLong("yrpg_invoid1");
                                    for (DynamicObject expenseentryentity : expenseentryentitys) {
                                        long wbsrcentryid = expenseentryentity.getLong("wbsrcentryid");
                                        logger.info("EbgtReimPushReimBillOpPlugin 费用明细源分录IDwbsrcentryid :{}", wbsrcentryid);
                                        // The same pairing as the daily branch: expense entries
                                        // matched by wbsrcentryid and invoice entries by
                                        // invoicesrcentryid against each relation row's ids.
                                        if (wbsrcentryid == expenseentryid) {
                                            logger.info("EbgtReimPushReimBillOpPlugin expensewbsrcentryid == relationExpenseentryid第一个匹配到 :{}", wbsrcentryid == expenseentryid);
                                            for (DynamicObject invoiceentry : invoiceentrys) {
                                                long invoicesrcentryid = invoiceentry.getLong("invoicesrcentryid");
                                                logger.info("EbgtReimPushReimBillOpPlugin 发票明细源分录invoicesrcentryid :{}", invoicesrcentryid);
                                                if (invoicesrcentryid == invoiceentryid) {
                                                    logger.info("EbgtReimPushReimBillOpPlugin invoicesrcentryid == relationInvoiceentryid 第二个匹配到 :{}", wbsrcentryid == expenseentryid);
                                                    // One link row per matched pair; the expense entry's
                                                    // invoiceno_entry ends with the invoice number of
                                                    // its last match.
                                                    DynamicObject invoiceandexpenseEntry = invoiceandexpenseEntrys.addNew();
                                                    String invoiceno = invoiceentry.getString("invoiceno");
                                                    logger.info("EbgtReimPushReimBillOpPlugin invoiceno :{}", invoiceno);
                                                    expenseentryentity.set("invoiceno_entry", invoiceno);
                                                    logger.info("EbgtReimPushReimBillOpPlugin expenseentryentity.getLong(\"id\") :{}", expenseentryentity.getLong("id"));
                                                    invoiceandexpenseEntry.set("expenseentryid", expenseentryentity.getLong("id"));
                                                    logger.info("EbgtReimPushReimBillOpPlugin invoiceentry.getLong(\"id\") :{}", invoiceentry.getLong("id"));
                                                    invoiceandexpenseEntry.set("invoiceentryid", invoiceentry.getLong("id"));
                                                }
                                            }
                                        }
                                    }
                                }
                                logger.info("EbgtReimPushReimBillOpPlugin invoiceandexpenseEntrys size :{}", invoiceandexpenseEntrys.size());
                            }
                        }
                    }


                    // The same four flags as the daily save, passed as the string "true".
                    OperateOption saveOption = OperateOption.create();
                    saveOption.setVariableValue("ignorewarn", String.valueOf(true));
                    saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                    saveOption.setVariableValue("ishasright", String.valueOf(true));
                    saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));


                    // The id-to-bill map lets error entries keyed by a Long primary key be
                    // reported with a bill number.
                    Map<Long, DynamicObject> billMap = new HashMap<>();
                    for (DynamicObject bill : targetBillObjs) {
                        billMap.put(bill.getLong("id"), bill);
                    }


                    // 保存单据
                    OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs, saveOption);
                    // A failed save throws with failedBillsDeleted still false, so this
                    // transaction rolls back.
                    if (!saveResult.isSuccess()) {
                        String detailMessage="";
                        String tips="下游单据-对公报销单：保存报错：";
                        for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                            detailMessage = errInfo.getMessage();
                            DynamicObject bill = billMap.get((Long) errInfo.getPkValue());
                            String billNum="";
                            if (bill != null) {
                                billNum = bill.getString("billno");
                            }
                            logger.info("EbgtReimPushReimBillOpPlugin 保存错误摘要:{}",detailMessage + "targetCode:" + targetCode + " billNum:" +billNum);
                            logService.addErrorLog4BOTPPush(targetCode,billNum, detailMessage);
                            tips = tips + "billNum:"+billNum+"detail"+ detailMessage + "targetCode:" + targetCode +",";
                        }
                        throw new KDBizException(tips);
                    }

                    // The submit call reuses saveOption, so it runs with exactly the save's four
                    // flags.
                    OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "er_publicreimbursebill", targetBillObjs, saveOption);
                    List<DynamicObject> deleteDynamicObject = new ArrayList<>();
                    if (!submitResult.isSuccess()) {
                        String detailMessage="";
                        String tips="下游单据-费用报销单：提交报错：";
                        // Failed bills are re-read by number from er_publicreimbursebill, their
                        // source records are marked 提交失败, and they are queued for deletion; errors
                        // with an unknown key are skipped.
                        for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
                            detailMessage = errInfo.getMessage();
                            DynamicObject bill = billMap.get((Long) errInfo.getPkValue());
                            String billNum="";
                            if (bill != null) {
                                billNum=bill.getString("billno");
                                QFilter qFilter = new QFilter("billno", QCP.equals, billNum);
                                DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_publicreimbursebill", qFilter);
                                if(erDailyreimbursebill!=null){
                                    Long yrpgEbgtId = erDailyreimbursebill.getLong("yrpg_ebgt_id");
                                    QFilter qFilterEBGT = new QFilter("id", QCP.equals, yrpgEbgtId);
                                    DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                                    if(yrpgEbgtReimbursement!=null){
                                        yrpgEbgtReimbursement.set("yrpg_xystate","提交失败");
                                        dynamicObjects.add(yrpgEbgtReimbursement);
                                    }
                                    deleteDynamicObject.add(erDailyreimbursebill);
                                }
                                logger.info("EbgtReimPushReimBillOpPlugin 提交错误摘要:{}",detailMessage +"targetCode:" + targetCode+" billNum:"+ billNum);
                                tips = tips + billNum+detailMessage +"," ;
                                logService.addErrorLog4Submit(targetCode,billNum, detailMessage);
                            }
                        }
                        OperateOption deleteOperation = OperateOption.create();
                        deleteOperation.setVariableValue("ignorewarn", String.valueOf(true));
                        deleteOperation.setVariableValue("ignoreinteraction", String.valueOf(true));
                        deleteOperation.setVariableValue("ishasright", String.valueOf(true));
                        deleteOperation.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                        //根据提交失败的id删除对象
                        Map<Long, DynamicObject> uniqueObjectsMap = deleteDynamicObject.stream()
                                .collect(Collectors.toMap(obj -> (Long) obj.get("id"), obj -> obj, (existing, replacement) -> existing)); // 处理重复键冲突，保留第一个出现的对象
                        // Deduplicated by id, keeping the first object, so each failed bill is
                        // deleted once.
                        List<DynamicObject> uniqueObjects = new ArrayList<>(uniqueObjectsMap.values());
                        if (uniqueObjects.size() > 0) {
                            // A failed delete throws before the flag is set, so the transaction
                            // rolls back.
                            OperationResult operationResultDelete =OperationServiceHelper.executeOperate("delete", "er_publicreimbursebill", uniqueObjects.toArray(new DynamicObject[uniqueObjects.size()]), deleteOperation);
                            boolean success = operationResultDelete.isSuccess();
                            List<IOperateInfo> allErrorOrValidateInfo = operationResultDelete.getAllErrorOrValidateInfo();
                            String deleteMessage="";
                            for (IOperateInfo deleteerrInfo : allErrorOrValidateInfo) {
                                deleteMessage=deleteMessage+deleteerrInfo.getMessage();
                            }
                            logger.info("EbgtReimPushReimBillOpPlugin 删除错误摘要:{}",deleteMessage +"targetCode:" + targetCode);
                            if (!success) {
                                throw new KDBizException("EbgtReimPushReimBill2OpPlugin 删除错误:"+deleteMessage);
                            }
                        }
                        // The flag lets this transaction commit despite the throw, so the
                        // deletions persist and the submit errors still reach the caller.
                        failedBillsDeleted = true;
                        throw new KDBizException(tips);
                    }
                    // Each successfully submitted public bill leads back through yrpg_ebgt_id to
                    // its source record, which is marked 提交成功.
                    Map<Object, String> billNos = submitResult.getBillNos();
                    for (Map.Entry<Object, String> entry : billNos.entrySet()) {
                        String billno=entry.getValue();
                        if (!StringUtils.isEmpty(billno)) {
                            QFilter qFilter = new QFilter("billno", QCP.equals, billno);
                            logger.info("EbgtReimPushReimBillOpPlugin 提交成功 下游 billno:{}",billno);
                            DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_publicreimbursebill", qFilter);
                            if(erDailyreimbursebill!=null){
                                Long yrpgEbgtId = erDailyreimbursebill.getLong("yrpg_ebgt_id");
                                QFilter qFilterEBGT = new QFilter("id", QCP.equals, yrpgEbgtId);
                                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                                if(yrpgEbgtReimbursement!=null){
                                    yrpgEbgtReimbursement.set("yrpg_xystate","提交成功");
                                    logger.info("EbgtReimPushReimBillOpPlugin 提交成功 上游 billno:{}",billno);
                                    dynamicObjects.add(yrpgEbgtReimbursement);
                                }
                            }
                        }
                    }
                } catch (Throwable exc) {
                    // 提交失败的单据已删除时提交事务，删除才生效
                    if (!failedBillsDeleted) {
                        // Rollback is skipped only after failed public bills were deleted;
                        // otherwise all writes of this transaction are undone.
                        h.markRollback();
                    }
                    throw exc;
                }
           } catch (Exception exc) {
            logger.error("EbgtReimPushReimBill2OpPluginPushpublicreimbursement 发生异常: {}", exc.getMessage(), exc);
            // Final rewrap for the public branch; the finally block below runs before this
            // exception leaves the method.
            throw new KDBizException("处理过程中发生异常："+exc.getMessage());
        }

        }
            } finally {
            // Writes out every error entry recorded by either branch; this runs on success and on
            // any exception thrown after the relation deletion.
            logService.batchSave();
            // Saves every source record whose yrpg_xystate was set, after the branch transactions
            // have closed, so submit outcomes are kept even when a branch later threw; with no
            // changes the array is empty.
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            }
        }
    }
}
