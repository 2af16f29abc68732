package yrpg.slm.ebgt.plugin.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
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
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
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
 * EBGT报销单审核 审核-》下推为费用报销单或对公报销单
 *
 */
public class EbgtReimPushReimBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private final static Log logger = LogFactory.getLog(EbgtReimPushReimBillOpPlugin.class);

    /**
     * Collects push, save and submit error logs during this operation. They are written in one
     * batch at the end of the after-transaction step.
     */
    private LogService logService = new LogService();
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Loads every field of the bill entity, so later reads such as billno and the bill type
        // are available on the operation's data entities.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    /**
     * Runs before the audit transaction. It clears old expense relation rows for the selected bill
     * numbers and rejects an empty selection.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        //仅处理审核操作
        String operationKey = e.getOperationKey();
        // Only the "audit" operation is handled. Other operation keys pass through with no effect.
        if (operationKey.equals("audit")){
            //如果是执行的审核操作

            //获取报销单据
            DynamicObject[] dataEntities = e.getDataEntities();
            List<ListSelectedRow> selectedRowsList = new ArrayList<>(dataEntities.length);

            //定义一个QFilter列表，表后续判断更新的单据条件
            List<QFilter> qfilterList = new ArrayList<>();
            for (DynamicObject yrpgEbgtReimbursement : dataEntities) {

                //获取报销单据的主键信息（ID）
                Object pkValue = yrpgEbgtReimbursement.getPkValue();
                QFilter qFilter = new QFilter("id","=", Long.valueOf(String.valueOf(pkValue)));

                //获取报销单单据编号
                String srcbillno = yrpgEbgtReimbursement.getString("billno");

                //生成源单的banilist参数
                ListSelectedRow selectedRowListSingle = new ListSelectedRow(pkValue);
                selectedRowsList.add(selectedRowListSingle);

                // Builds one expense_num filter per selected bill. They are combined with OR
                // below.
                QFilter qFilterNumber = new QFilter("expense_num", "=", srcbillno);
                qfilterList.add(qFilterNumber);

            }
            // 删除expense_num 为所选报销单编号的关系数据
            if (qfilterList.size() > 0) {
                // One OR-combined filter removes every rim_expense_relation row whose expense_num
                // equals any selected bill number. Calling get() cannot fail because the list was
                // checked as non-empty.
                DeleteServiceHelper.delete("rim_expense_relation", new QFilter[]{qfilterList.stream().reduce(QFilter::or).get()});
            } else {
                // With no selected bills the audit is stopped before the transaction begins.
                throw new KDBizException("未选择审核数据，无法审核");
            }
        }
    }

    /**
     * Flow after the audit: delete old relation rows, push each bill type to its target, then link
     * attachments, map invoices to expense entries, save, submit, and write the submit state back
     * to the EBGT bills.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        //仅处理审核操作
        String operationKey = e.getOperationKey();
        if (operationKey.equals("audit")){
            //如果是执行的审核操作

            List<ExtendedDataEntity> selectedRows = e.getSelectedRows();
            //生成下推算法所需要的数据（报销类型为费用报销的数据）
            List<ListSelectedRow> selectedRowsListReim = new ArrayList<>(selectedRows.size());
            //生成下推算法所需要的数据（报销类型为对公报销的数据）
            List<ListSelectedRow> selectedRowsListPublic = new ArrayList<>(selectedRows.size());
            //定义一个QFilter列表，表后续判断更新的单据条件
            List<QFilter> qfilterList = new ArrayList<>();
            for (ExtendedDataEntity selectedRow : selectedRows) {
                //获取报销单据的主键信息（ID）
                Object pkValue = selectedRow.getDataEntity().getPkValue();
                QFilter qFilter = new QFilter("id","=", Long.valueOf(String.valueOf(pkValue)));

                // The bill is read again from the database by id rather than taken from the
                // in-memory entity. Its bill type number decides which target it is pushed to.
                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
                //获取报销单单据编号
                String srcbillno = yrpgEbgtReimbursement.getString("billno");

                //根据单据类型生成下推的数据
                if (yrpgEbgtReimbursement.getString("yrpg_billtypefield.number").equals("yrpg_ebgt_reimbursement_FYBX")){
                    //生成单据Id与单据编号的List表，供下推算法使用
                    ListSelectedRow selectedRowListSingle = new ListSelectedRow(pkValue);
                    selectedRowsListReim.add(selectedRowListSingle);
                }else if (yrpgEbgtReimbursement.getString("yrpg_billtypefield.number").equals("yrpg_ebgt_reimbursement_DGBX")){
                    //生成单据Id与单据编号的List表，供下推算法使用
                    ListSelectedRow selectedRowListSingle = new ListSelectedRow(pkValue);
                    selectedRowsListPublic.add(selectedRowListSingle);
                }

                // Builds one expense_num filter per selected bill, whatever its type.
                QFilter qFilterNumber = new QFilter("expense_num", "=", srcbillno);
                qfilterList.add(qFilterNumber);

            }
            // 删除expense_num 为所选报销单编号的关系数据
            if (qfilterList.size() > 0) {
                // The same delete already ran before the transaction. Repeating it here clears any
                // relation rows for these bill numbers written in between, before the push.
                DeleteServiceHelper.delete("rim_expense_relation", new QFilter[]{qfilterList.stream().reduce(QFilter::or).get()});
            } else {
                throw new KDBizException("未选择审核数据，无法审核");
            }

            // Pushes only when at least one FYBX bill was selected.
            if (selectedRowsListReim.size()!=0){
                //下推

                PushArgs pushArgs = new PushArgs();
                //当前调用的单据
                pushArgs.setSourceEntityNumber("yrpg_ebgt_reimbursement");
                //下推的目标单据
                String targetCode = "er_dailyreimbursebill";
                pushArgs.setTargetEntityNumber(targetCode);
                //生成转换报告
                pushArgs.setBuildConvReport(true);
                //获取生成下游单据算法 static_code_id (通过静态 CODE 获取单据 NUMBER 提高统一性)
                pushArgs.setRuleId(CommonUtils.getNumberByStaticCode("EBGT_REIM_TO_REIM_MERGE_CODE"));
                //下推所选的行
                pushArgs.setSelectedRows(selectedRowsListReim);
                //result为下推的单据结果，接下来可以把下推结果提交
                ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);

                // Push failures are only logged and queued in logService. The audit itself is not
                // failed.
                if (!pushResult.isSuccess()) {
                    String failMessage = BOTPUtils.getFailMessage(pushResult);
                    logger.info("EbgtReimPushReimBillOpPlugin:{}",failMessage);
                    String errMessage = pushResult.getMessage();
                    if(!StringUtils.isEmpty(errMessage))
                    {
                        logger.info("EbgtReimPushReimBillOpPlugin 下推错误摘要:{}", failMessage + "targetCode:"+ targetCode);
                        // An empty bill number is passed because the overall message is not tied
                        // to a single bill.
                        logService.addErrorLog4BOTPPush(targetCode, "", errMessage);
                    }
                    String billMessage = "";
                    String tips = "下游单据-费用报销单："+"下推报错：";
                    for(SourceBillReport billReport : pushResult.getBillReports())
                    {
                        if(!billReport.isSuccess())
                        {
                            billMessage = billReport.getFailMessage();
                            logger.info("EbgtReimPushReimBillOpPlugin 下推错误摘要2:{}", billMessage + "targetCode:"+ targetCode + " billno:" + billReport.getBillNo());
                            logService.addErrorLog4BOTPPush(targetCode, billReport.getBillNo(), billMessage);

                            tips += billMessage+"targetCode:"+ targetCode + " billno:" + billReport.getBillNo();
                        }
                    }
                }

                //当建设的下游数据是在你当前操作的上下文中之外加载
                MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);

                // 加载下游单据数据
                pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                    @Override
                    public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                        BusinessDataReader.loadRefence(objs, dType);
                    }
                }, targetMainType);

                // 获取加载后的下游单据 id，便于通过静态 ID load 得到 DynamicObject 数组BusinessDataServiceHelper
                Object[] targetids = pushResult.getTargetBillIds().toArray();
                // 不论目标单如何设定，下游单据都已经持久化到数据库中，load 出来的单据即可以保存，也可以在此基础上提交
                //ER-报销单
                //er_dailyreimbursebill
                DynamicObject[] targetBillObjs = BusinessDataServiceHelper.load(targetids, targetMainType);
                for(int i= 0; i< targetBillObjs.length; i++) {
                    //组装单据、发票及附件数据，并登记附件使用关系
                    DynamicObject dataEntity =  targetBillObjs[i];
                    logger.info("EbgtReimToExpenseReimbursementConvertPlugin dataEntitygetid :{}",dataEntity.getLong("id"));
                    // Invoice serial numbers and attachment data are gathered per target bill
                    // alongside the relation rows.
                    DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("billId",dataEntity.getString("id"));
                    dataObject.put("billNo",dataEntity.getString("billno"));
                    // Expects yrpg_billtypefield to be set on every target bill.
                    dataObject.put("billType",dataEntity.getDynamicObject("yrpg_billtypefield").getString("number"));
                    dataObject.put("resource","resource");
                    dataObject.put("status","60");

                    JSONArray invoiceArray = new JSONArray();
                    for (DynamicObject invoiceentry:invoiceentrys){
                        JSONObject invoice = new JSONObject();
                        invoice.put("serialNo",invoiceentry.getString("serialno"));
                        invoiceArray.add(invoice);
                    }
                    dataObject.put("invoiceData",invoiceArray);

                    JSONArray attacheArray = new JSONArray();
                    // Attachments are read from the source EBGT bill's "attachmentpanel", keyed by
                    // the target's yrpg_ebgt_id, not from the target bill. A target without
                    // yrpg_ebgt_id cannot be processed here.
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", dataEntity.get("yrpg_ebgt_id").toString(), "attachmentpanel");
                    for (Map<String, Object> att : attachments) {
                        String uid = String.valueOf(att.get("uid"));
                        // A uid with an underscore keeps everything after the first underscore,
                        // for example "ab_12_34" becomes "12_34". Otherwise a dashed uid keeps its
                        // fourth segment, for example "a-b-c-d-e" becomes "d", so it must have at
                        // least four segments. A uid with neither character is used unchanged. The
                        // result must equal rim_attach.attach_no for the attachment to be linked.
                        if(uid.contains("_")){
                            // 使用split方法分割字符串
                            String[] parts = uid.split("_",2);
                            uid = parts[1];
                        }else if(uid.contains("-")){
                            String[] parts = uid.split("-");
                            uid = parts[3];
                        }
                        String url = (String) att.get("url");
                        String name = (String) att.get("name");
                        String type = (String) att.get("type");
                        JSONObject attach = new JSONObject();
                        attach.put("attachno",uid);
                        attach.put("attachurl",url);
                        attach.put("attachname",name);
                        attach.put("attachData",type);
                        //检索rim_attach表的单据编号
                        QFilter qFilter = new QFilter("attach_no", "=", uid);
                        DynamicObject rimAttach = CommonUtils.getDynamicObjectByMultiCondition("rim_attach", qFilter);
                        // Attachments with no rim_attach row of the same attach_no are skipped
                        // entirely. They get no relation row and are not added to the array.
                        if (rimAttach == null) {
                            continue;
                        }
                        //获取rim_attach 表的单据ID
                        Object pkValue = rimAttach.getPkValue();
                        attach.put("attachId",pkValue.toString());
                        attacheArray.add(attach);

                        // 保存附件使用情况进入rim_attach_relation
                        // 下游单据 id dataEntity.getString("id")
                        // 上游 yrpg_ebgt_reimbursement 单据的id为 dataEntity.get("yrpg_ebgt_id").toString()
                        long l = ID.genLongId();
                        // One relation row per linked attachment: a fresh id, the rim_attach
                        // primary key as a string, the literal relation type '2', and the target
                        // bill id as fexpense_id.
                        Object[] params = new Object[]{l,pkValue.toString(),'2',dataEntity.getString("id")};
                        String insertSql = "insert into t_rim_attach_relation (fid,fattach_id,frelation_type,fexpense_id) values (?,?,?,?)";
                        // Written by direct SQL on the "fi" route rather than through the entity
                        // save below. These rows are inserted whatever the later save or submit
                        // result is.
                        CommonUtils.execute(DBRoute.of("fi"), insertSql, params);
                        System.out.println("附件面板 附件no: " +uid + ", URL: " +url);
                    }
                }
                //绑定费用明细关系
                for(int i= 0; i< targetBillObjs.length; i++) {
                    DynamicObject dataEntity =  targetBillObjs[i];
                    logger.info("EbgtReimPushReimBillOpPlugin dataEntitygetid2 :{}",dataEntity.getLong("id"));
                    DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
                    //EBGT报销单ID
                    Long yrpgEbgtId = dataEntity.getLong("yrpg_ebgt_id");

                    QFilter qFilter = new QFilter("id", "=", yrpgEbgtId);
                    DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
                    //获取报销单单据编号
                    String srcbillno = yrpgEbgtReimbursement.getString("billno");
                    QFilter qFilterNumber = new QFilter("expense_num", "=", srcbillno);
                    // Relation rows for this bill number were deleted before the push, so this
                    // lookup reads whatever rows exist after the push.
                    DynamicObject rimrelationExpenseView = CommonUtils.getDynamicObjectByMultiCondition("rim_expense_relation", qFilterNumber);

                    //对应关系
                    DynamicObjectCollection invoiceandexpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");

                    //费用明细
                    DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");


                    // The creator copy and the invoice-to-expense mapping are skipped when the
                    // source bill cannot be found.
                    if (yrpgEbgtReimbursement!=null) {
                        // The target's creator is overwritten with the source bill's creator and
                        // persisted by the save below.
                        dataEntity.set("creator", yrpgEbgtReimbursement.get("creator"));

                        DynamicObjectCollection yrpgRealaffiliations =
                                yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_realaffiliations1");
                        // Each row of yrpg_realaffiliations1 pairs a source expense entry id
                        // (yrpg_exryid1) with a source invoice entry id (yrpg_invoid1). The target
                        // entries carry those source ids in wbsrcentryid and invoicesrcentryid.
                        if (yrpgRealaffiliations.size() > 0) {
                            logger.info("EbgtReimPushReimBillOpPlugin yrpgRealaffiliations :{}",yrpgRealaffiliations.stream().toArray().toString());
                            for (int j = 0; j < yrpgRealaffiliations.size(); j++)
                            {
                                DynamicObject relations = yrpgRealaffiliations.get(j);
                                long relationExpenseentryid = relations.getLong("yrpg_exryid1");
                                long relationInvoiceentryid = relations.getLong("yrpg_invoid1");

                                for (DynamicObject expenseentryentity : expenseentryentitys) {
                                    long expensewbsrcentryid = expenseentryentity.getLong("wbsrcentryid");
                                    logger.info("EbgtReimPushReimBillOpPlugin 费用明细源分录IDwbsrcentryid :{}",expensewbsrcentryid);
                                    // Every matching pair of target expense entry and target
                                    // invoice entry adds one mapping row. If several target
                                    // entries share a source id, each combination gets its own
                                    // row.
                                    if (expensewbsrcentryid == relationExpenseentryid) {
                                        logger.info("EbgtReimPushReimBillOpPlugin expensewbsrcentryid == relationExpenseentryid第一个匹配到 :{}",expensewbsrcentryid == relationExpenseentryid);
                                        for (DynamicObject invoiceentry : invoiceentrys) {
                                            long invoicesrcentryid = invoiceentry.getLong("invoicesrcentryid");
                                            logger.info("EbgtReimPushReimBillOpPlugin 发票明细源分录invoicesrcentryid :{}",invoicesrcentryid);
                                            if (invoicesrcentryid == relationInvoiceentryid){
                                                logger.info("EbgtReimPushReimBillOpPlugin invoicesrcentryid == relationInvoiceentryid 第二个匹配到 :{}",expensewbsrcentryid == relationExpenseentryid);

                                                // 创建一个 DynamicObject
                                                DynamicObject invoiceandexpenseEntry = invoiceandexpenseEntrys.addNew();
                                                String invoiceno = invoiceentry.getString("invoiceno");
                                                logger.info("EbgtReimPushReimBillOpPlugin invoiceno :{}",invoiceno);
                                                // When several invoices match one expense entry, the
                                                // last matched invoice number is the one left in
                                                // invoiceno_entry.
                                                expenseentryentity.set("invoiceno_entry",invoiceno);
                                                logger.info("EbgtReimPushReimBillOpPlugin expenseentryentity.getLong(\"id\") :{}",expenseentryentity.getLong("id"));
                                                // Target-side entry ids are stored here. These exist
                                                // only because the targets were reloaded from the
                                                // database after pushAndSave.
                                                invoiceandexpenseEntry.set("expenseentryid",expenseentryentity.getLong("id"));
                                                logger.info("EbgtReimPushReimBillOpPlugin invoiceentry.getLong(\"id\") :{}",invoiceentry.getLong("id"));
                                                invoiceandexpenseEntry.set("invoiceentryid",invoiceentry.getLong("id"));

                                            }
                                        }
                                    }
                                }
                            }
                            logger.info("EbgtReimPushReimBillOpPlugin invoiceandexpenseEntrys size :{}",invoiceandexpenseEntrys.size());

                        }

                    }

                }


                // The save must not stop for warnings, confirmations, right checks or
                // data-permission checks, because no user can answer them at this point.
                OperateOption saveOption = OperateOption.create();
                saveOption.setVariableValue("ignorewarn", String.valueOf(true));
                saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                saveOption.setVariableValue("ishasright", String.valueOf(true));
                saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                // This save persists the creator change, the invoice numbers and the mapping rows.
                // Its errors are logged, but processing continues.
                OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs, saveOption);
                // Maps target id to bill so that error infos, which only carry a primary key, can
                // be reported with a bill number.
                Map<Long, DynamicObject> billMap = new HashMap<>();

                for (DynamicObject bill : targetBillObjs) {
                    billMap.put((Long) bill.getLong("id"), bill);
                }
                if (!saveResult.isSuccess()) {
                    String detailMessage = "";
                    String tips = "下游单据-费用报销单："+"保存报错：";
                    for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                        detailMessage = errInfo.getMessage();
                        // Error infos whose primary key matches no target bill are logged with an
                        // empty bill number.
                        DynamicObject bill = billMap.get((Long)errInfo.getPkValue());
                        String billNum = "";
                        if(bill != null)
                        {
                            billNum = bill.getString("billno");
                        }
                        logger.info("EbgtReimPushReimBillOpPlugin 保存错误摘要:{}", detailMessage + "targetCode:"+ targetCode + " billNum:" + billNum);
                        logService.addErrorLog4BOTPPush(targetCode, billNum, detailMessage);

                        tips += "billNum:" + billNum + "detail"+ detailMessage+"targetCode:"+ targetCode + ",";

                    }
                }

                // Submit runs on all target bills even when the save above reported errors.
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "er_dailyreimbursebill",
                        targetBillObjs, OperateOption.create());
                List<DynamicObject> dynamicObjects = new ArrayList<>();
                // If any bill fails, only bills named in the error infos are marked "提交失败". Bills
                // that did submit in the same batch get no status here. "提交成功" is set only when
                // the whole submit succeeds.
                if (!submitResult.isSuccess()) {
                    String detailMessage = "";
                    String tips = "下游单据-费用报销单："+"提交报错：";
                    for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
                        detailMessage = errInfo.getMessage();
                        DynamicObject bill = billMap.get((Long)errInfo.getPkValue());
                        String billNum = "";
                        if(bill != null)
                        {
                            billNum = bill.getString("billno");
                            //根据单据编号获取生成的费用报销单
                            QFilter qFilter = new QFilter("billno", "=", billNum);
                            // The target is looked up again by bill number to read yrpg_ebgt_id.
                            // The EBGT bill whose status is written back is found from that id.
                            DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_dailyreimbursebill", qFilter);
                            if (erDailyreimbursebill!=null){
                                //获取生成费用报销单下的EBGT报销单ID
                                Long yrpgEbgtId = erDailyreimbursebill.getLong("yrpg_ebgt_id");
                                //通过EBGT报销单ID获取EBGT报销单
                                QFilter qFilterEBGT = new QFilter("id", "=", yrpgEbgtId);
                                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                                if (yrpgEbgtReimbursement!=null){
                                    yrpgEbgtReimbursement.set("yrpg_xystate","提交失败");
                                    dynamicObjects.add(yrpgEbgtReimbursement);
                                }
                            }
                        }
                        logger.info("EbgtReimPushReimBillOpPlugin 提交错误摘要:{}", detailMessage + "targetCode:"+ targetCode + " billNum:" + billNum);
                        tips += " billNum:" + billNum + "detail"+ detailMessage+"targetCode:"+ targetCode + ",";
                        // Submit errors go to addErrorLog4Submit, while push and save errors go to
                        // addErrorLog4BOTPPush.
                        logService.addErrorLog4Submit(targetCode, billNum, detailMessage);
                    }

                } else {
                    // Every target bill with a non-empty bill number in the submit result gets
                    // "提交成功" written back to its EBGT bill.
                    Map<Object, String> billNos = submitResult.getBillNos();

                    for (Map.Entry<Object, String> entry : billNos.entrySet()) {
                        // 获取键（即 ID）
                        Object id = entry.getKey();
                        // 获取值（即 billno）
                        String billno = entry.getValue();
                        //根据单据编号回写EBGT报销单的状态
                        if (!StringUtils.isEmpty(billno)) {
                            //根据单据编号获取生成的费用报销单
                            QFilter qFilter = new QFilter("billno", "=", billno);
                            DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_dailyreimbursebill", qFilter);
                            if (erDailyreimbursebill!=null){
                                //获取生成费用报销单下的EBGT报销单ID
                                Long yrpgEbgtId = erDailyreimbursebill.getLong("yrpg_ebgt_id");
                                //通过EBGT报销单ID获取EBGT报销单
                                QFilter qFilterEBGT = new QFilter("id", "=", yrpgEbgtId);
                                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                                if (yrpgEbgtReimbursement!=null){
                                    // Status updates are only collected here. They are saved once,
                                    // in a single call, after this branch finishes.
                                    yrpgEbgtReimbursement.set("yrpg_xystate","提交成功");
                                    dynamicObjects.add(yrpgEbgtReimbursement);
                                }
                            }
                        }

                    }
                }


                //提交一次更新EBGT报销单的状态
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            }
            // Mirrors the daily branch, using er_publicreimbursebill as the target and the
            // EBGT_REIM_TO_PUB_MERGE_CODE rule.
            if (selectedRowsListPublic.size()!=0){
                //下推

                PushArgs pushArgs = new PushArgs();
                //当前调用的单据
                pushArgs.setSourceEntityNumber("yrpg_ebgt_reimbursement");
                //下推的目标单据
                String targetCode = "er_publicreimbursebill";
                pushArgs.setTargetEntityNumber(targetCode);
                //生成转换报告
                pushArgs.setBuildConvReport(true);
                //获取生成下游单据算法 static_code_id (通过静态 CODE 获取单据 NUMBER 提高统一性)
                pushArgs.setRuleId(CommonUtils.getNumberByStaticCode("EBGT_REIM_TO_PUB_MERGE_CODE"));
                //下推所选的行
                pushArgs.setSelectedRows(selectedRowsListPublic);
                //result为下推的单据结果，接下来可以把下推结果提交
                ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);

                if (!pushResult.isSuccess()) {
                    String failMessage = BOTPUtils.getFailMessage(pushResult);
                    logger.info("EbgtReimPushReimBillOpPlugin:{}",failMessage);
                    String errMessage = pushResult.getMessage();
                    if(!StringUtils.isEmpty(errMessage))
                    {
                        logger.info("EbgtReimPushReimBillOpPlugin 下推错误摘要:{}", failMessage + "targetCode:"+ targetCode);
                        logService.addErrorLog4BOTPPush(targetCode, "", errMessage);
                    }
                    String billMessage = "";
                    String tips = "下游单据-对公报销单："+"下推报错：";
                    for(SourceBillReport billReport : pushResult.getBillReports())
                    {
                        if(!billReport.isSuccess())
                        {
                            billMessage = billReport.getFailMessage();
                            logger.info("EbgtReimPushReimBillOpPlugin 下推错误摘要2:{}", billMessage + "targetCode:"+ targetCode + " billno:" + billReport.getBillNo());
                            logService.addErrorLog4BOTPPush(targetCode, billReport.getBillNo(), billMessage);

                            tips += billMessage+"targetCode:"+ targetCode + " billno:" + billReport.getBillNo();
                        }
                    }
                }

                //当建设的下游数据是在你当前操作的上下文中之外加载
                MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);

                // 加载下游单据数据
                pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                    @Override
                    public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                        BusinessDataReader.loadRefence(objs, dType);
                    }
                }, targetMainType);

                // 获取加载后的下游单据 id，便于通过静态 ID load 得到 DynamicObject 数组BusinessDataServiceHelper
                Object[] targetids = pushResult.getTargetBillIds().toArray();
                // 不论目标单如何设定，下游单据都已经持久化到数据库中，load 出来的单据即可以保存，也可以在此基础上提交
                DynamicObject[] targetBillObjs = BusinessDataServiceHelper.load(targetids, targetMainType);
                for(int i= 0; i< targetBillObjs.length; i++) {
                    //组装单据、发票及附件数据，并登记附件使用关系
                    DynamicObject dataEntity =  targetBillObjs[i];
                    logger.info("EbgtReimToExpenseReimbursementConvertPlugin dataEntitygetid :{}",dataEntity.getLong("id"));
                    DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("billId",dataEntity.getString("id"));
                    dataObject.put("billNo",dataEntity.getString("billno"));
                    dataObject.put("billType",dataEntity.getDynamicObject("yrpg_billtypefield").getString("number"));
                    dataObject.put("resource","resource");
                    dataObject.put("status","60");

                    JSONArray invoiceArray = new JSONArray();
                    for (DynamicObject invoiceentry:invoiceentrys){
                        JSONObject invoice = new JSONObject();
                        invoice.put("serialNo",invoiceentry.getString("serialno"));
                        invoiceArray.add(invoice);
                    }
                    dataObject.put("invoiceData",invoiceArray);

                    JSONArray attacheArray = new JSONArray();
                    // As in the daily branch, attachments come from the source EBGT bill
                    // identified by yrpg_ebgt_id.
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", dataEntity.get("yrpg_ebgt_id").toString(), "attachmentpanel");
                    for (Map<String, Object> att : attachments) {
                        String uid = String.valueOf(att.get("uid"));
                        // Same uid normalization as the daily branch: underscores keep the tail
                        // after the first underscore, otherwise dashes keep the fourth segment.
                        if(uid.contains("_")){
                            // 使用split方法分割字符串
                            String[] parts = uid.split("_",2);
                            uid = parts[1];
                        }else if(uid.contains("-")){
                            String[] parts = uid.split("-");
                            uid = parts[3];
                        }
                        String url = (String) att.get("url");
                        String name = (String) att.get("name");
                        String type = (String) att.get("type");
                        JSONObject attach = new JSONObject();
                        attach.put("attachno",uid);
                        attach.put("attachurl",url);
                        attach.put("attachname",name);
                        attach.put("attachData",type);
                        //检索rim_attach表的单据编号
                        QFilter qFilter = new QFilter("attach_no", "=", uid);
                        DynamicObject rimAttach = CommonUtils.getDynamicObjectByMultiCondition("rim_attach", qFilter);
                        if (rimAttach == null) {
                            continue;
                        }
                        //获取rim_attach 表的单据ID
                        Object pkValue = rimAttach.getPkValue();
                        attach.put("attachId",pkValue.toString());
                        attacheArray.add(attach);

                        // 保存附件使用情况进入rim_attach_relation
                        // 下游单据 id dataEntity.getString("id")
                        // 上游 yrpg_ebgt_reimbursement 单据的id为 dataEntity.get("yrpg_ebgt_id").toString()
                        long l = ID.genLongId();
                        Object[] params = new Object[]{l,pkValue.toString(),'2',dataEntity.getString("id")};
                        String insertSql = "insert into t_rim_attach_relation (fid,fattach_id,frelation_type,fexpense_id) values (?,?,?,?)";
                        // Relation rows are inserted directly and are not undone by a later save
                        // or submit failure.
                        CommonUtils.execute(DBRoute.of("fi"), insertSql, params);
                        System.out.println("附件面板 附件no: " +uid + ", URL: " +url);
                    }

                }
                //绑定费用明细关系
                for(int i= 0; i< targetBillObjs.length; i++) {
                    DynamicObject dataEntity =  targetBillObjs[i];
                    logger.info("EbgtReimPushReimBillOpPlugin dataEntitygetid2 :{}",dataEntity.getLong("id"));
                    DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
                    Long yrpgEbgtId = dataEntity.getLong("yrpg_ebgt_id");

                    QFilter qFilter = new QFilter("id", "=", yrpgEbgtId);
                    DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
                    //获取报销单单据编号
                    String srcbillno = yrpgEbgtReimbursement.getString("billno");
                    QFilter qFilterNumber = new QFilter("expense_num", "=", srcbillno);
                    DynamicObject rimrelationExpenseView = CommonUtils.getDynamicObjectByMultiCondition("rim_expense_relation", qFilterNumber);

                    //对应关系
                    DynamicObjectCollection invoiceandexpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");

                    //费用明细
                    DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");


                    if (yrpgEbgtReimbursement!=null) {
                        dataEntity.set("creator", yrpgEbgtReimbursement.get("creator"));

                        DynamicObjectCollection yrpgRealaffiliations =
                                yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_realaffiliations1");
                        if (yrpgRealaffiliations.size() > 0) {
                            logger.info("EbgtReimPushReimBillOpPlugin yrpgRealaffiliations :{}",yrpgRealaffiliations.stream().toArray().toString());
                            for (int j = 0; j < yrpgRealaffiliations.size(); j++)
                            {
                                DynamicObject relations = yrpgRealaffiliations.get(j);
                                long relationExpenseentryid = relations.getLong("yrpg_exryid1");
                                long relationInvoiceentryid = relations.getLong("yrpg_invoid1");

                                for (DynamicObject expenseentryentity : expenseentryentitys) {
                                    long expensewbsrcentryid = expenseentryentity.getLong("wbsrcentryid");
                                    logger.info("EbgtReimPushReimBillOpPlugin 费用明细源分录IDwbsrcentryid :{}",expensewbsrcentryid);
                                    if (expensewbsrcentryid == relationExpenseentryid) {
                                        logger.info("EbgtReimPushReimBillOpPlugin expensewbsrcentryid == relationExpenseentryid第一个匹配到 :{}",expensewbsrcentryid == relationExpenseentryid);
                                        for (DynamicObject invoiceentry : invoiceentrys) {
                                            long invoicesrcentryid = invoiceentry.getLong("invoicesrcentryid");
                                            logger.info("EbgtReimPushReimBillOpPlugin 发票明细源分录invoicesrcentryid :{}",invoicesrcentryid);
                                            if (invoicesrcentryid == relationInvoiceentryid){
                                                logger.info("EbgtReimPushReimBillOpPlugin invoicesrcentryid == relationInvoiceentryid 第二个匹配到 :{}",expensewbsrcentryid == relationExpenseentryid);

                                                // 创建一个 DynamicObject
                                                DynamicObject invoiceandexpenseEntry = invoiceandexpenseEntrys.addNew();
                                                String invoiceno = invoiceentry.getString("invoiceno");
                                                logger.info("EbgtReimPushReimBillOpPlugin invoiceno :{}",invoiceno);
                                                expenseentryentity.set("invoiceno_entry",invoiceno);
                                                logger.info("EbgtReimPushReimBillOpPlugin expenseentryentity.getLong(\"id\") :{}",expenseentryentity.getLong("id"));
                                                invoiceandexpenseEntry.set("expenseentryid",expenseentryentity.getLong("id"));
                                                logger.info("EbgtReimPushReimBillOpPlugin invoiceentry.getLong(\"id\") :{}",invoiceentry.getLong("id"));
                                                invoiceandexpenseEntry.set("invoiceentryid",invoiceentry.getLong("id"));

                                            }
                                        }
                                    }
                                }
                            }
                            logger.info("EbgtReimPushReimBillOpPlugin invoiceandexpenseEntrys size :{}",invoiceandexpenseEntrys.size());

                        }

                    }

                }


                // Same background save options as the daily branch.
                OperateOption saveOption = OperateOption.create();
                saveOption.setVariableValue("ignorewarn", String.valueOf(true));
                saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                saveOption.setVariableValue("ishasright", String.valueOf(true));
                saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs, saveOption);
                Map<Long, DynamicObject> billMap = new HashMap<>();

                for (DynamicObject bill : targetBillObjs) {
                    billMap.put((Long) bill.getLong("id"), bill);
                }
                if (!saveResult.isSuccess()) {
                    String detailMessage = "";
                    String tips = "下游单据-对公报销单："+"保存报错：";
                    for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                        detailMessage = errInfo.getMessage();
                        DynamicObject bill = billMap.get((Long)errInfo.getPkValue());
                        String billNum = "";
                        if(bill != null)
                        {
                            billNum = bill.getString("billno");
                        }
                        logger.info("EbgtReimPushReimBillOpPlugin 保存错误摘要:{}", detailMessage + "targetCode:"+ targetCode + " billNum:" + billNum);
                        logService.addErrorLog4BOTPPush(targetCode, billNum, detailMessage);

                        tips += "billNum:" + billNum + "detail"+ detailMessage+"targetCode:"+ targetCode + ",";

                    }
                }


                // Submit runs on all public target bills regardless of the save result.
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "er_publicreimbursebill",
                        targetBillObjs, OperateOption.create());
                List<DynamicObject> dynamicObjects = new ArrayList<>();
                // On partial failure only the failed bills are marked. Successful bills in the
                // same batch get no status here.
                if (!submitResult.isSuccess()) {
                    String detailMessage = "";
                    String tips = "下游单据-费用报销单："+"提交报错：";
                    for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
                        detailMessage = errInfo.getMessage();
                        DynamicObject bill = billMap.get((Long)errInfo.getPkValue());
                        String billNum = "";
                        if(bill != null)
                        {
                            billNum = bill.getString("billno");
                            //根据单据编号获取生成的对公报销单
                            QFilter qFilter = new QFilter("billno", "=", billNum);
                            DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_publicreimbursebill", qFilter);
                            if (erDailyreimbursebill!=null){
                                //获取生成对公报销单下的EBGT报销单ID
                                Long yrpgEbgtId = erDailyreimbursebill.getLong("yrpg_ebgt_id");
                                //通过EBGT报销单ID获取EBGT报销单
                                QFilter qFilterEBGT = new QFilter("id", "=", yrpgEbgtId);
                                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                                if (yrpgEbgtReimbursement!=null){
                                    yrpgEbgtReimbursement.set("yrpg_xystate","提交失败");
                                    dynamicObjects.add(yrpgEbgtReimbursement);
                                }
                            }
                        }
                        logger.info("EbgtReimPushReimBillOpPlugin 提交错误摘要:{}", detailMessage + "targetCode:"+ targetCode + " billNum:" + billNum);
                        tips += " billNum:" + billNum + "detail"+ detailMessage+"targetCode:"+ targetCode + ",";
                        logService.addErrorLog4Submit(targetCode, billNum, detailMessage);
                    }

                } else {
                    Map<Object, String> billNos = submitResult.getBillNos();

                    for (Map.Entry<Object, String> entry : billNos.entrySet()) {
                        // 获取键（即 ID）
                        Object id = entry.getKey();
                        // 获取值（即 billno）
                        String billno = entry.getValue();
                        //根据单据编号回写EBGT报销单的状态
                        if (!StringUtils.isEmpty(billno)) {
                            //根据单据编号获取生成的对公报销单
                            QFilter qFilter = new QFilter("billno", "=", billno);
                            DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_publicreimbursebill", qFilter);
                            if (erDailyreimbursebill!=null){
                                //获取生成对公报销单下的EBGT报销单ID
                                Long yrpgEbgtId = erDailyreimbursebill.getLong("yrpg_ebgt_id");
                                //通过EBGT报销单ID获取EBGT报销单
                                QFilter qFilterEBGT = new QFilter("id", "=", yrpgEbgtId);
                                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                                if (yrpgEbgtReimbursement!=null){
                                    yrpgEbgtReimbursement.set("yrpg_xystate","提交成功");
                                    dynamicObjects.add(yrpgEbgtReimbursement);
                                }
                            }
                        }

                    }
                }


                //提交一次更新EBGT报销单的状态
                SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
            }
            // Persists every log queued by logService in both branches. It is reached only when
            // neither branch throws.
            logService.batchSave();
        }
    }
}
