/*
 * Runs when reimbursement bills go through a workflow audit. A validator first rebuilds each
 * bill's merged authorization entry (授权管理1) and its invoice relation rows, then saves the bills
 * and deletes their old rim_expense_relation rows. It then pushes the bills through conversion
 * rules to daily or public reimbursement bills. Each generated bill gets attachment relation rows
 * and invoice-to-expense links, and is saved and submitted in a new transaction. A failed submit
 * deletes the generated bills and blocks the audit with an error. A successful submit is withdrawn
 * and the bills are deleted again, while queued error logs are saved at the end in every case.
 */
package yrpg.slm.ebgt.plugin.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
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
import kd.bos.entity.validate.AbstractValidator;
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
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.business.service.LogService;
import yrpg.slm.ebgt.common.utils.BOTPUtils;
import yrpg.slm.ebgt.common.utils.CommonUtils;
import yrpg.slm.ebgt.common.utils.InvoiceItemVo;

/**
 * Operation plugin whose work all happens in the validator added by onAddValidators.
 * onPreparePropertys makes the fields that validator reads part of the load. The private helpers
 * copy authorization rows into merged rows and sum their amounts. The validator calls them with
 * the bill's entry collections, and they change those collections in place.
 */
public class EbgtReimPushReimBill3OpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private static final Log logger = LogFactory.getLog(EbgtReimPushReimBill3OpPlugin.class);
    private LogService logService = new LogService(); // 同步日志service

    /**
     * Adds every field key of the bill entity type to the field list, so the data entities given
     * to the validator carry all the entries and fields it reads, such as yrpg_realaffiliations,
     * invoiceentry and the cost center and person references of the authorization rows.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    /**
     * Registers one anonymous validator. Nothing runs in the operation's own execution phase, so
     * every side effect below (saves, deletes, pushes, submits) happens while validating.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            // The whole flow runs inside validate(). It can stop the audit in two ways: through
            // addErrorMessage on the first data entity, or by throwing KDBizException from any of
            // its transactional steps.
            @Override
            public void validate() {
                // Any operation key other than workflowaudit leaves the validator with nothing to
                // do, so other operations bound to this plugin pass unchanged.
                String opKey = getOperateKey();
                // 仅在工作流审核时处理
                if(opKey.equals("workflowaudit")){
                    // State collected across the whole batch: the rows to push to daily
                    // reimbursement bills, the rows to push to public ones, one expense_num filter
                    // per bill for the relation cleanup, and the bills to save once their entries
                    // are rebuilt.
                    ExtendedDataEntity[] dataEntities = getDataEntities();
                    List<ListSelectedRow> selectedRowsListReim = new ArrayList<>(dataEntities.length);
                    List<ListSelectedRow> selectedRowsListPublic = new ArrayList<>(dataEntities.length);
                    List<QFilter> qfilterList = new ArrayList<>();
                    List<DynamicObject> recordSaveList = new ArrayList<>();
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        // For each bill the code reads five entries: 授权管理 (source authorization
                        // rows), 授权管理1 (merged rows), the original relation entry (yrpg_exryid to
                        // yrpg_invoid), the merged relation entry (yrpg_exryid1 to yrpg_invoid1),
                        // and the invoice entry. 授权管理1 is then either patched in place or cleared
                        // and rebuilt from 授权管理.
                        DynamicObject data = dataEntity.getDataEntity();
                        //授权管理1
                        DynamicObjectCollection yrpgEbgtAuthenticity1 = data.getDynamicObjectCollection("yrpg_ebgt_authenticity1");
                        //授权管理1关联出的发票和授权管理关联关系
                        DynamicObjectCollection yrpgRealaffiliations1 = data.getDynamicObjectCollection("yrpg_realaffiliations1");
                        //授权管理原分录的发票和授权管理关联关系
                        DynamicObjectCollection yrpgRealaffiliations = data.getDynamicObjectCollection("yrpg_realaffiliations");
                        //授权管理
                        DynamicObjectCollection yrpgEbgtAuthenticity = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                        //发票
                        DynamicObjectCollection invoiceentry = data.getDynamicObjectCollection("invoiceentry");
                        // hasNull is true when any 授权管理 row lacks a cost center. Such a bill, like
                        // a bill whose sale team number is 03 or 04, takes the full rebuild in the
                        // outer else branch. The cost center numbers read in the next step are
                        // non-null only because this check came first.
                        Boolean hasNull;
                        hasNull = yrpgEbgtAuthenticity.stream().anyMatch(auth1 -> auth1.get("yrpg_costcenter")==null);

                        if(!hasNull && !"03".equals(data.getString("yrpg_ebgt_saleteam.number")) && !"04".equals(data.getString("yrpg_ebgt_saleteam.number"))){
                            // Both checks compare every row with row 0, so the patch path needs
                            // one shared cost center and one shared person. An empty 授权管理 entry
                            // makes allMatch return true without ever evaluating get(0), so an
                            // empty entry also takes the patch path.
                            boolean noDiffrents = yrpgEbgtAuthenticity.stream().allMatch(auth1->auth1.getString("yrpg_costcenter.number").equals(yrpgEbgtAuthenticity.get(0).getString("yrpg_costcenter.number")));
                            boolean noPerDiffrents = yrpgEbgtAuthenticity.stream().allMatch(auth1->auth1.getString("yrpg_ebgt_person.number").equals(yrpgEbgtAuthenticity.get(0).getString("yrpg_ebgt_person.number")));
                            if(noDiffrents && noPerDiffrents) {
                                // 无关联发票的授权行不合并，直接按id更新金额
                                DynamicObjectCollection noInvoiceAuth = (DynamicObjectCollection) yrpgEbgtAuthenticity.clone();
                                noInvoiceAuth.removeIf(auth1 -> !StringUtils.isEmpty(auth1.getString("yrpg_ebgt_invoiceno")));
                                updateAmountNorelationAll(noInvoiceAuth, yrpgEbgtAuthenticity1);

                                // Rows that carry an invoice number are the only candidates that
                                // the relation loop below can tie to invoices.
                                List<DynamicObject> hasInvoiceAuth = yrpgEbgtAuthenticity.stream().filter(auth1 -> !StringUtils.isEmpty(auth1.getString("yrpg_ebgt_invoiceno"))).collect(Collectors.toList());
                                // 根据比较因子相同的发票分组
                                List<DynamicObject> invoiceList = invoiceentry.stream().collect(Collectors.toList());
                                // Invoices with equal yrpg_comparestring values form one group,
                                // and each group later yields one temporary merged line. Example:
                                // strings A, A, B give two groups of sizes 2 and 1.
                                // Collectors.groupingBy throws NullPointerException on a null key,
                                // so every invoice row needs a compare string.
                                Map<String, List<DynamicObject>> compareInvoiceMap = invoiceList.stream().collect(Collectors.groupingBy(a -> a.getString("yrpg_comparestring")));
                                List<InvoiceItemVo> invoiceItemVos = new ArrayList<>();
                                // For each group, an InvoiceItemVo holds the group's invoices and
                                // every invoice-bearing auth row that some relation row ties to
                                // one of them. A tie means yrpg_invoid equals the invoice id and
                                // yrpg_exryid equals the auth row id.
                                for (Map.Entry<String, List<DynamicObject>> entry : compareInvoiceMap.entrySet()) {
                                    String compareString = entry.getKey();
                                    List<DynamicObject> invoiceentryList = entry.getValue();
                                    InvoiceItemVo invoiceItemVo = new InvoiceItemVo();
                                    invoiceItemVo.setCompareString(compareString);
                                    invoiceItemVo.setInvoiceList(invoiceentryList);
                                    List<DynamicObject> authList = new ArrayList<>();
                                    // The set keeps an auth row once even when several invoices of
                                    // the group link to it. authList then follows set iteration
                                    // order, so the row that genAuthenticityToAuthenticity1 treats
                                    // as authList.get(0) need not be the first in entry order.
                                    HashSet<DynamicObject> dynamicObjects = new HashSet<>();
                                    // Three nested loops over invoices, auth rows and relation
                                    // rows. With 5 invoices in a group, 4 auth rows and 10
                                    // relation rows, that is 200 comparisons for that group alone.
                                    for (DynamicObject invoice : invoiceentryList) {
                                        String invoiceno = invoice.getString("invoiceno");
                                        long invoiceid = invoice.getLong("id");
                                        for (DynamicObject dynamicObject : hasInvoiceAuth) {
                                            Long authid = dynamicObject.getLong("id");
                                            for (DynamicObject yrpgRealaffiliation : yrpgRealaffiliations) {
                                                long yrpgExryid = yrpgRealaffiliation.getLong("yrpg_exryid");
                                                long yrpgInvoid = yrpgRealaffiliation.getLong("yrpg_invoid");
                                                if (invoiceid == yrpgInvoid && yrpgExryid == authid) {
                                                    dynamicObjects.add(dynamicObject);
                                                }
                                            }
                                        }
                                    }
                                    // The set is copied into a list because InvoiceItemVo and
                                    // genAuthenticityToAuthenticity1 work with List and read the
                                    // first element by index.
                                    for (DynamicObject dynamicObject : dynamicObjects) {
                                        authList.add(dynamicObject);
                                    }
                                    invoiceItemVo.setAuthList(authList);
                                    invoiceItemVos.add(invoiceItemVo);
                                }
                                // linshiList collects one computed temporary line per group that
                                // has linked auth rows. Each line carries an expense project,
                                // amount and remark for the copy loop below.
                                List<DynamicObject> linshiList = new ArrayList<>();
                                for (InvoiceItemVo invoiceItemVo : invoiceItemVos) {
                                    List<DynamicObject> invoiceList1 = invoiceItemVo.getInvoiceList();
                                    List<DynamicObject> authList = invoiceItemVo.getAuthList();
                                    // A cleared clone of 授权管理1 provides a new row of the merged
                                    // entry's type to act as a scratch carrier. Only its values
                                    // are read afterwards, by the copy loop.
                                    DynamicObjectCollection yrpgEbgtAuthenticityLinshi = (DynamicObjectCollection) yrpgEbgtAuthenticity1.clone();
                                    yrpgEbgtAuthenticityLinshi.clear();
                                    DynamicObject linshiDy = yrpgEbgtAuthenticityLinshi.addNew();
                                    // A group that no auth row links to gets no values, and its
                                    // empty scratch row never reaches linshiList.
                                    if (authList.size() != 0) {
                                        genAuthenticityToAuthenticity1(linshiDy, authList, invoiceList1, yrpgRealaffiliations);
                                        // 只保留生成了发票号的临时行
                                        if(!StringUtils.isEmpty(linshiDy.getString("yrpg_ebgt_invoiceno2"))){
                                            // genAuthenticityToAuthenticity1 always appends at
                                            // least one number plus a comma when authList is
                                            // non-empty, because each auth row in the list was
                                            // found through a relation to one of these invoices.
                                            // This check therefore passes for every group that
                                            // reached it.
                                            linshiList.add(linshiDy);
                                        }
                                    }

                                }
                                // Each temporary line overwrites the amount and remark on every
                                // 授权管理1 row that has the same expense project number and a
                                // non-empty invoice number. Example: a group whose invoices total
                                // 100 and 50 writes 150 onto all such rows of its project. If two
                                // groups share a project, the one iterated last wins, following
                                // the grouping map's order.
                                for (DynamicObject linshi : linshiList) {
                                    String exprj2Linshi = linshi.getString("yrpg_ebgt_expprj2.number");
                                    for (DynamicObject dynamicObject : yrpgEbgtAuthenticity1) {
                                        String exprj2 = dynamicObject.getString("yrpg_ebgt_expprj2.number");
                                        // exprj2Linshi is null when the group's first invoice has
                                        // no expense project, and then no merged row is touched
                                        // for that group.
                                        if (exprj2Linshi != null && exprj2Linshi.equals(exprj2) && !StringUtils.isEmpty(dynamicObject.getString("yrpg_ebgt_invoiceno2"))) {
                                            dynamicObject.set("yrpg_ebgt_realexpamount2", linshi.get("yrpg_ebgt_realexpamount2"));
                                            dynamicObject.set("yrpg_lineremark2", linshi.get("yrpg_lineremark2"));
                                        }
                                    }
                                }
                            }else{
                                // 重新合并
                                yrpgEbgtAuthenticity1.clear();
                                // mergerAll appends one copy per 授权管理 row to the emptied 授权管理1.
                                // For each copy it also appends every original relation row to
                                // yrpg_realaffiliations1, which is not cleared, so repeated pairs
                                // are expected and are removed by the block below.
                                mergerAll(yrpgEbgtAuthenticity, yrpgRealaffiliations, yrpgEbgtAuthenticity1, yrpgRealaffiliations1);
                            }

                        }else{
                            // Same full rebuild, reached when a cost center is missing or the sale
                            // team number is 03 or 04.
                            yrpgEbgtAuthenticity1.clear();
                            mergerAll(yrpgEbgtAuthenticity, yrpgRealaffiliations, yrpgEbgtAuthenticity1, yrpgRealaffiliations1);
                        }

                        // The dedup key for a relation row is exryid1_invoid1, e.g. 1001_2002. The
                        // first row with a key stays and later rows with the same key are flagged.
                        // Example: from an empty entry, 3 auth rows and 4 distinct relations give
                        // 12 rows after mergerAll; 8 are flagged, leaving one per pair.
                        if(yrpgRealaffiliations1.size()>0){
                            logger.info("EbgtReimPushReimBill3OpPlugin去重前yrpgRealaffiliations1的长度"+ yrpgRealaffiliations1.size());
                            // 关联关系去重
                            int count = 0;
                            // leftRelationStr is a list, so contains scans it linearly. n relation
                            // rows cost on the order of n²/2 string comparisons.
                            List<String> leftRelationStr = new ArrayList<>();
                            for (DynamicObject relationMerge : yrpgRealaffiliations1) {
                                long exryid1 = relationMerge.getLong("yrpg_exryid1");
                                long invoid1 = relationMerge.getLong("yrpg_invoid1");
                                String linkStr = exryid1+"_"+invoid1;
                                // 如果映射关系包含了，设置为重复
                                if(leftRelationStr.contains(linkStr)){
                                    // Rows are flagged here instead of removed, because the
                                    // collection cannot be changed while this for-each loop
                                    // iterates over it. The removeIf after the loop does the
                                    // removal.
                                    relationMerge.set("yrpg_isdelete", "是");
                                    count++;
                                }else{
                                    leftRelationStr.add(linkStr);
                                }
                            }
                            logger.info("EbgtReimPushReimBill3OpPlugin去重时应删除的yrpgRealaffiliations1的长度"+ count);
                            yrpgRealaffiliations1.removeIf(o -> o.getString("yrpg_isdelete").equals("是"));
                            logger.info("EbgtReimPushReimBill3OpPlugin去重后yrpgRealaffiliations1的长度"+ yrpgRealaffiliations1.size());
                        }
                        // 对于授权管理1，如果是重新生成关联交易号的时候，需要刷入关联交易号
                        QFilter qFilterRecord = new QFilter("yrpg_originheaderid", "=", data.getLong("id"));
                        // Finds the record bill whose yrpg_originheaderid equals this bill's id.
                        // For each record entry row whose yrpg_originlineid equals a 授权管理1 row id,
                        // the record header id and entry id are written onto that row. After a
                        // rebuild the merged rows keep the original auth row ids, so these matches
                        // still work. With no record bill, nothing is written.
                        DynamicObject yrpgEbgtRecords = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_records", qFilterRecord);
                        if(yrpgEbgtRecords != null){
                            DynamicObjectCollection recordAuths = yrpgEbgtRecords.getDynamicObjectCollection("yrpg_entryentity");
                            for (DynamicObject recordAuth : recordAuths) {
                                long recordAuthSrcEntryid = recordAuth.getLong("yrpg_originlineid");
                                for (DynamicObject auth : yrpgEbgtAuthenticity1) {
                                    if(recordAuthSrcEntryid == auth.getLong("id")){
                                        // 回写记录单据id和记录分录id
                                        auth.set("yrpg_ybigintfield1",yrpgEbgtRecords.getLong("id"));
                                        auth.set("yrpg_originrecordid1", recordAuth.getLong("id"));

                                    }
                                }
                            }
                        }
                        // The bill, with its rebuilt entries, flagged-and-removed relations and
                        // record ids, is queued for one batch save.
                        recordSaveList.add(data);
                    }
                    // Saves all bills of the batch before anything is pushed. The conversions and
                    // the later reloads, which fetch each source bill by id, can therefore see the
                    // rebuilt 授权管理1 and the deduplicated yrpg_realaffiliations1 rather than the
                    // old stored rows.
                    SaveServiceHelper.save(recordSaveList.toArray(new DynamicObject[0]));

                    // A separate new transaction reloads each bill, sorts it into a push list by
                    // bill type number, and deletes old rim_expense_relation rows whose
                    // expense_num equals a bill number. Any throwable marks this transaction for
                    // rollback, so a failed delete leaves the old relations in place.
                    try(TXHandle h = TX.requiresNew("EbgtReimPushReimBill3OpPlugin");){
                        try {
                            for (ExtendedDataEntity selectedRow : dataEntities) {
                                Object pkValue = selectedRow.getDataEntity().getPkValue();
                                // The primary key is turned into a Long through its string form,
                                // so it must be a numeric value.
                                QFilter qFilter = new QFilter("id", "=", Long.valueOf(String.valueOf(pkValue)));
                                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
                                // 授权编号billno
                                String srcbillno = yrpgEbgtReimbursement.getString("billno");
                                String srcsaleteamno =  yrpgEbgtReimbursement.getString("yrpg_ebgt_saleteam.number");
                                // FYBX bills feed the daily reimbursement push and DGBX bills feed
                                // the public one. A bill of any other type is pushed nowhere, but
                                // its expense_num filter is still added below, so its old expense
                                // relations are deleted too.
                                if(yrpgEbgtReimbursement.getString("yrpg_billtypefield.number").equals("yrpg_ebgt_reimbursement_FYBX")){
                                    ListSelectedRow selectedRowListSingle = new ListSelectedRow(pkValue);
                                    selectedRowsListReim.add(selectedRowListSingle);
                                }else if(yrpgEbgtReimbursement.getString("yrpg_billtypefield.number").equals("yrpg_ebgt_reimbursement_DGBX")){
                                    ListSelectedRow selectedRowListSingle = new ListSelectedRow(pkValue);
                                    selectedRowsListPublic.add(selectedRowListSingle);
                                }
                                QFilter  qFilterNumber= new QFilter("expense_num", "=", srcbillno);
                                qfilterList.add(qFilterNumber);
                            }
                            // All per-bill filters are or-ed into one filter, e.g. expense_num =
                            // B1 or expense_num = B2, so a single delete call covers the batch. An
                            // empty batch reaches the else branch and aborts with a business
                            // error.
                            if(qfilterList.size()>0){
                                // 删除已有的费用关联记录
                                DeleteServiceHelper.delete("rim_expense_relation", new QFilter[]{qfilterList.stream().reduce(QFilter::or).get()});

                            }else{
                                throw new KDBizException("未选择审核数据，无法审核");
                            }
                        } catch (Throwable thre) {
                            h.markRollback();
                            throw thre;
                        }
                    } catch (Exception e1) {
                        // Every failure of the cleanup, including the KDBizException thrown just
                        // above, is logged with its stack trace and rethrown as a new
                        // KDBizException whose message gets a fixed prefix.
                        logger.error("EbgtReimPushReimBillOp3Plugin 发生异常: {}", e1.getMessage(), e1);
                        throw new KDBizException("处理过程中发生异常：" + e1.getMessage());
                    }
                    // The try/finally makes logService.batchSave run whether the pushes succeed or
                    // throw. Error entries queued by addErrorLog4BOTPPush and addErrorLog4Submit
                    // are therefore handed over in both cases.
                    try {
                    if(selectedRowsListReim.size() != 0){
                        // Daily reimbursement push. The conversion rule id is looked up through
                        // the static code EBGT_REIM_TO_REIM_MERGE_CODE, and all FYBX bills of the
                        // batch are pushed together. Building the conversion report makes the
                        // per-bill SourceBillReport entries available for the messages below.
                        PushArgs pushArgs = new PushArgs();
                        pushArgs.setSourceEntityNumber("yrpg_ebgt_reimbursement");
                        String targetCode = "er_dailyreimbursebill";
                        pushArgs.setTargetEntityNumber(targetCode);
                        pushArgs.setBuildConvReport(true);
                        pushArgs.setRuleId(CommonUtils.getNumberByStaticCode("EBGT_REIM_TO_REIM_MERGE_CODE"));
                        pushArgs.setSelectedRows(selectedRowsListReim);
                        ConvertOperationResult pushResult;
                        // pushAndSave runs in its own new transaction, so its generated bills are
                        // committed once this block ends without error. On failure the thrown
                        // KDBizException marks rollback. pushResult is always assigned after this
                        // block, because every failing path leaves by an exception.
                        try(TXHandle h = TX.requiresNew("EbgtReimPushReimBill3OpPluginPushreimbursement");){
                            try {
                                pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
                                if (!pushResult.isSuccess()) {
                                    String failMessage = BOTPUtils.getFailMessage(pushResult);
                                    logger.info("EbgtReimPushReimBillOpPlugin:{}", failMessage);
                                    String errMessage = pushResult.getMessage();
                                    if (!kd.bos.util.StringUtils.isEmpty(errMessage)) {
                                        logger.info("EbgtReimPushReimBillOpPlugin 下推错误摘要:{}", failMessage + "targetCode:" + targetCode);
                                        logService.addErrorLog4BOTPPush(targetCode, "", errMessage);
                                    }
                                    String billMessage = "";
                                    String tips = "下游单据-费用报销单：下推报错：";
                                    // Only unsuccessful bill reports contribute. Each adds its
                                    // message, target code and source bill number to tips with no
                                    // separator between reports, and is queued for the sync log
                                    // under its bill number.
                                    for (SourceBillReport billReport : pushResult.getBillReports()) {
                                        if (!billReport.isSuccess()) {
                                            billMessage = billReport.getFailMessage();
                                            logger.info("EbgtReimPushReimBillOpPlugin 下推错误摘要2:{}", billMessage + "targetCode:" + targetCode + " billno:" + billReport.getBillNo());
                                            logService.addErrorLog4BOTPPush(targetCode, billReport.getBillNo(), billMessage);
                                            tips += billMessage + "targetCode:" + targetCode + " billno:" + billReport.getBillNo();
                                        }
                                    }
                                    throw new KDBizException(tips);
                                }
                            } catch (Throwable thre) {
                                h.markRollback();
                                throw thre;
                            }
                        } catch (Exception e1) {
                            logger.error("EbgtReimPushReimBill3OpPluginPushreimbursement 发生异常: {}", e1.getMessage(), e1);
                            throw new KDBizException("处理过程中发生异常：" + e1.getMessage());
                        }
                        // 保存目标实例
                        try(TXHandle h = TX.requiresNew("EbgtReimPushReimBill3OpPluginMakereimbursement");) {
                            // failedBillsDeleted starts false and is set only after a failed
                            // submit has deleted its generated bills. While it is false, any
                            // throwable in this transaction marks rollback.
                            boolean failedBillsDeleted = false;
                            try {
                                // 加载下推生成的目标单数据并填充引用数据
                                MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
                                // Reference data of the converted objects is filled through
                                // BusinessDataReader.loadRefence. The bills worked on afterwards,
                                // though, are loaded again from the database by the target ids the
                                // push reports.
                                pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                                    public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                                        BusinessDataReader.loadRefence(objs, dType);
                                    }
                                }, targetMainType);
                                // 根据id查询目标单实体所有单据转换为 DynamicObject[]
                                Object[] targetids = pushResult.getTargetBillIds().toArray();
                                DynamicObject[] targetBillObjs = BusinessDataServiceHelper.load(targetids, targetMainType);
                                //是否与财务清单核销
                                for (DynamicObject dataEntity : targetBillObjs) {
                                    // yrpg_verification is set only if the target type defines
                                    // that property, so bill types without it pass untouched.
                                    if(dataEntity.containsProperty("yrpg_verification")){
                                        dataEntity.set("yrpg_verification",true);
                                    }
                                    logger.info("EbgtReimToExpenseReimbursementConvertPlugin dataEntitygetid :{}", dataEntity.getLong("id"));
                                    DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
                                    JSONObject dataObject = new JSONObject();
                                    dataObject.put("billId", dataEntity.getString("id"));
                                    dataObject.put("billNo", dataEntity.getString("billno"));
                                    dataObject.put("billType", dataEntity.getDynamicObject("yrpg_billtypefield").getString("number"));
                                    dataObject.put("resource","resource");
                                    dataObject.put("status","60");
                                    JSONArray invoiceArray = new JSONArray();
                                    for (DynamicObject invoiceentry : invoiceentrys) {
                                        JSONObject invoice = new JSONObject();
                                        invoice.put("serialNo", invoiceentry.getString("serialno"));
                                        invoiceArray.add(invoice);
                                    }
                                    dataObject.put("invoiceData", invoiceArray);
                                    JSONArray attacheArray = new JSONArray();
                                    // Attachments are read from the source bill's attachmentpanel.
                                    // The generated bill's yrpg_ebgt_id holds the source bill id,
                                    // which is also how the later loop finds the source bill.
                                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", dataEntity.get("yrpg_ebgt_id").toString(), "attachmentpanel");
                                    for (Map<String, Object> att : attachments) {
                                        // The uid is reduced to the key looked up as
                                        // rim_attach.attach_no. With an underscore it keeps
                                        // everything after the first one; split with limit 2 keeps
                                        // later underscores, so a_b_c gives b_c. Otherwise, with a
                                        // dash, it keeps the fourth part (p-q-r-s-t gives s),
                                        // which needs at least four parts. Otherwise the uid is
                                        // used as it is.
                                        String uid = String.valueOf(att.get("uid"));
                                        // 检查uid是否包含"_"
                                        if (uid.contains("_")) {
                                            // 按"_"分割uid，并获取第二部分
                                            String[] parts = uid.split("_", 2);
                                            uid = parts[1];
                                        }else if (uid.contains("-")){
                                            // 按"-"分割uid，并获取第四部分
                                            String[] parts = uid.split("-");
                                            uid = parts[3];
                                        }
                                        // url, name and type are cast straight to String, so the
                                        // attachment map must hold strings or nulls under these
                                        // keys.
                                        String url = (String) att.get("url");
                                        String name = (String) att.get("name");
                                        String type = (String) att.get("type");
                                        JSONObject attach = new JSONObject();
                                        attach.put("attachno", uid);
                                        attach.put("attachurl", url);
                                        attach.put("attachname", name);
                                        attach.put("attachData", type);
                                        // The attachment is looked up by the reduced uid. Only one
                                        // matching rim_attach row is used, as returned by
                                        // CommonUtils.getDynamicObjectByMultiCondition.
                                        QFilter qFilter = new QFilter("attach_no", "=", uid);
                                        DynamicObject rimAttach = CommonUtils.getDynamicObjectByMultiCondition("rim_attach", qFilter);
                                        // An attachment with no rim_attach row gets no relation
                                        // row and is not added to attacheArray.
                                        if (rimAttach == null) {
                                            continue;
                                        }
                                        Object pkValue = rimAttach.getPkValue();

                                        attach.put("attachId", pkValue.toString());
                                        attacheArray.add(attach);
                                        // 建立附件面板和费用报销单，影像附件之间的关系
                                        long l = ID.genLongId();
                                        // The relation row gets a freshly generated id, the
                                        // rim_attach primary key, relation type '2' and the
                                        // generated bill's id. It is written with plain SQL
                                        // through CommonUtils.execute on the fi route, separately
                                        // from the entity save further down.
                                        Object[] params = {l, pkValue.toString(), '2', dataEntity.getString("id")};
                                        String insertSql = "insert into t_rim_attach_relation (fid,fattach_id,frelation_type,fexpense_id) values (?,?,?,?)";
                                        CommonUtils.execute(DBRoute.of("fi"), insertSql, params);

                                        System.out.println("附件面板 附件no: " + uid + ", URL: " + url);
                                    }
                                }
                                // Second pass over the generated bills. Each bill's creator is
                                // copied from its source bill. Each saved 授权管理1 relation
                                // (yrpg_exryid1, yrpg_invoid1) of the source becomes an
                                // invoiceandexpense row wherever an expense row's wbsrcentryid and
                                // an invoice row's invoicesrcentryid match the pair.
                                for (int i=0;i<targetBillObjs.length;i++) {
                                    DynamicObject dataEntity = targetBillObjs[i];
                                    logger.info("EbgtReimPushReimBillOpPlugin dataEntitygetid2 :{}", dataEntity.getLong("id"));
                                    DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
                                    Long yrpgEbgtId = dataEntity.getLong("yrpg_ebgt_id");
                                    QFilter qFilter = new QFilter("id", "=", yrpgEbgtId);
                                    // The source bill is fetched again by id, so its
                                    // yrpg_realaffiliations1 reflects the save earlier in this
                                    // validator, after deduplication.
                                    DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
                                    dataEntity.set("creator", yrpgEbgtReimbursement.get("creator"));
                                    String srcbillno = yrpgEbgtReimbursement.getString("billno");
                                    QFilter  qFilterNumber= new QFilter("expense_num", "=", srcbillno);
                                    DynamicObject rimExpenseRelation = CommonUtils.getDynamicObjectByMultiCondition("rim_expense_relation", qFilterNumber);
                                    // 设置发票和费用明细之间一对一的关系
                                    DynamicObjectCollection invoiceandexpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                                    DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");
                                    if (yrpgEbgtReimbursement != null) {
                                        DynamicObjectCollection yrpgRealaffiliations = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_realaffiliations1");
                                        if(yrpgRealaffiliations.size()>0){
                                            logger.info("EbgtReimPushReimBillOpPlugin yrpgRealaffiliations :{}", yrpgRealaffiliations.stream().toArray().toString());
                                            // The relation, expense and invoice loops are nested,
                                            // so one relation can link several expense and invoice
                                            // rows when several carry the same source entry ids.
                                            for(int j = 0; j < yrpgRealaffiliations.size(); j++){
                                                DynamicObject relations = yrpgRealaffiliations.get(j);
                                                long relationExpenseentryid = relations.getLong("yrpg_exryid1");
                                                long relationInvoiceentryid = relations.getLong("yrpg_invoid1");
                                                for (DynamicObject expenseentryentity : expenseentryentitys) {
                                                    long expensewbsrcentryid = expenseentryentity.getLong("wbsrcentryid");
                                                    logger.info("EbgtReimPushReimBillOpPlugin 费用明细源分录IDwbsrcentryid :{}", expensewbsrcentryid);
                                                    // Expense rows link to the merged row through
                                                    // wbsrcentryid, the source entry id the conversion
                                                    // put on them. A relation whose exryid1 matches no
                                                    // expense row adds nothing.
                                                    if(expensewbsrcentryid == relationExpenseentryid){
                                                        logger.info("EbgtReimPushReimBillOpPlugin expensewbsrcentryid == relationExpenseentryid第一个匹配到 :{}", expensewbsrcentryid == relationExpenseentryid);
                                                        for (DynamicObject invoiceentry : invoiceentrys) {
                                                            long invoicesrcentryid = invoiceentry.getLong("invoicesrcentryid");
                                                            logger.info("EbgtReimPushReimBillOpPlugin 发票明细源分录invoicesrcentryid :{}", invoicesrcentryid);
                                                            // Example: relations (E1, I1) and (E1, I2), with one
                                                            // expense row from E1 and invoice rows from I1 and
                                                            // I2, add two invoiceandexpense rows. The expense
                                                            // row's invoiceno_entry ends up with the number of
                                                            // the invoice matched last.
                                                            if(invoicesrcentryid == relationInvoiceentryid){
                                                                logger.info("EbgtReimPushReimBillOpPlugin invoicesrcentryid == relationInvoiceentryid 第二个匹配到 :{}", expensewbsrcentryid == relationExpenseentryid);
                                                                // 如果发票明细和费用明细都能通过源分录找到，则此时这张发票与这行费用明细形成了关联关系,认为这组发票行和费用行是一对一关系
                                                                // 设置发票和费用明细之间一对一的关系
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
                                            logger.info("EbgtReimPushReimBillOpPlugin invoiceandexpenseEntrys size :{}",invoiceandexpenseEntrys.size());
                                        }

                                    }
                                }

                                // The same four variables, ignorewarn, ignoreinteraction,
                                // ishasright and skipCheckDataPermission, all set to true, are
                                // reused for every save, submit, unsubmit and delete in both push
                                // branches.
                                OperateOption saveOption = OperateOption.create();
                                saveOption.setVariableValue("ignorewarn", String.valueOf(true));
                                saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                                saveOption.setVariableValue("ishasright", String.valueOf(true));
                                saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                                OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs, saveOption);
                                // 构建 Map，key 为单据 ID，value 为单据对象
                                Map<Long, DynamicObject> billMap = new HashMap<>();
                                // billMap lets error infos, which carry only a primary key, be
                                // reported by bill number. An error whose key matches no loaded
                                // bill is reported with an empty number.
                                for (DynamicObject bill : targetBillObjs) {
                                    billMap.put(bill.getLong("id"), bill);
                                }
                                // A failed save rejects the audit. Each error is logged, queued
                                // for the sync log and appended to tips, and the exception rolls
                                // back this transaction.
                                if(!saveResult.isSuccess()){
                                    String detailMessage = "";
                                    String tips = "下游单据-费用报销单：保存报错：";
                                    for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                                        detailMessage=errInfo.getMessage();
                                        // 从 Map 中获取单据对象
                                        DynamicObject bill = billMap.get((Long) errInfo.getPkValue());
                                        String billNum = "";
                                        if (bill != null) {
                                            billNum = bill.getString("billno");
                                        }
                                        logger.info("EbgtReimPushReimBillOpPlugin 保存错误摘要:{}", detailMessage + "targetCode:" + targetCode + " billNum:" + billNum);
                                        logService.addErrorLog4BOTPPush(targetCode, billNum, detailMessage);
                                        tips += "billNum:" + billNum + "detail" + detailMessage + "targetCode:" + targetCode + ",";
                                    }

                                    throw new KDBizException(tips);
                                }

                                OperateOption submitOption = OperateOption.create();
                                submitOption.setVariableValue("ignorewarn", String.valueOf(true));
                                submitOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                                submitOption.setVariableValue("ishasright", String.valueOf(true));
                                submitOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                                // Submit runs on the same in-memory bills that were just saved,
                                // under submitOption, which carries the same four variables.
                                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "er_dailyreimbursebill", targetBillObjs, submitOption);
                                List<DynamicObject> dynamicObjects = new ArrayList<>();

                                // deleteOperation is the option set reused for every unsubmit and
                                // delete below.
                                List<DynamicObject> deleteDynamicObject=new ArrayList<>();
                                OperateOption deleteOperation = OperateOption.create();
                                deleteOperation.setVariableValue("ignorewarn", String.valueOf(true));
                                deleteOperation.setVariableValue("ignoreinteraction", String.valueOf(true));
                                deleteOperation.setVariableValue("ishasright", String.valueOf(true));
                                deleteOperation.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                                // Failed submit. For each error, the generated bill is found again
                                // by bill number and its source bill through yrpg_ebgt_id. The
                                // source's yrpg_xystate is set on the loaded object to the
                                // submit-failed text, and the generated bill is queued for
                                // deletion. Bill numbers and messages build up in tips.
                                if(!submitResult.isSuccess()){
                                    String detailMessage = "";
                                    String tips = "下游单据-费用报销单：提交报错：";
                                    for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
                                        detailMessage = errInfo.getMessage();
                                        // 从 Map 中获取单据对象
                                        DynamicObject bill = billMap.get((Long) errInfo.getPkValue());
                                        String billNum = "";
                                        if (bill != null) {
                                            billNum = bill.getString("billno");
                                            QFilter qFilter = new QFilter("billno", "=", billNum);
                                            DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_dailyreimbursebill", qFilter);
                                            if (erDailyreimbursebill != null) {
                                                Long yrpgEbgtId = erDailyreimbursebill.getLong("yrpg_ebgt_id");
                                                QFilter qFilterEBGT = new QFilter("id", "=", yrpgEbgtId);
                                                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                                                if (yrpgEbgtReimbursement != null) {
                                                    yrpgEbgtReimbursement.set("yrpg_xystate", "提交失败");
                                                    dynamicObjects.add(yrpgEbgtReimbursement);
                                                }
                                                deleteDynamicObject.add(erDailyreimbursebill);
                                            }
                                            logger.info("EbgtReimPushReimBillOpPlugin 提交不成功错误摘要:{}", detailMessage + "targetCode:" + targetCode + " billNum:" + billNum);
                                            tips += billNum + detailMessage + ",";
                                            logService.addErrorLog4Submit(targetCode, billNum, detailMessage);
                                        }

                                    }
                                    // When no error info had a message, tips takes submitResult's
                                    // overall message.
                                    if (kd.bos.util.StringUtils.isEmpty(detailMessage)){
                                        tips += submitResult.getMessage();
                                    }
                                    // Keeps the first object per id. The merge function is needed
                                    // because toMap throws IllegalStateException on a duplicate
                                    // key, for example when two errors belong to the same bill.
                                    Map<Long, DynamicObject> uniqueObjectsMap = deleteDynamicObject.stream()
                                            .collect(Collectors.toMap(
                                                    obj -> (Long) obj.get("id"),
                                                    obj -> obj,
                                                    (existing, replacement) -> existing
                                            ));
                                    List<DynamicObject> uniqueObjects = new ArrayList<>(uniqueObjectsMap.values());
                                    DynamicObject dataEntity = dataEntities[0].getDataEntity();
                                    // When no generated bill was found through the errors, the
                                    // fallback looks up a bill by the id of the first source bill
                                    // only. It can find at most one bill.
                                    if (uniqueObjects.size() == 0){
                                        String reimid = String.valueOf(dataEntity.getLong("id"));
                                        QFilter qFilter = new QFilter("yrpg_ebgt_id", "=", reimid);
                                        DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_dailyreimbursebill", qFilter);
                                        uniqueObjects.add(erDailyreimbursebill);
                                    }
                                    if (uniqueObjects.size()>0){
                                        // The delete messages are joined for the log. A failed
                                        // delete throws before failedBillsDeleted is set, so the
                                        // catch still rolls back this transaction.
                                        OperationResult operationResultDelete = OperationServiceHelper.executeOperate("delete", "er_dailyreimbursebill", uniqueObjects.toArray(new DynamicObject[uniqueObjects.size()]), deleteOperation);
                                        boolean success = operationResultDelete.isSuccess();
                                        List<IOperateInfo> allErrorOrValidateInfo = operationResultDelete.getAllErrorOrValidateInfo();
                                        String deleteMessage2 = "";
                                        for (IOperateInfo deleteerrInfo : allErrorOrValidateInfo) {
                                            deleteMessage2 += deleteerrInfo.getMessage();
                                        }
                                        logger.info("EbgtReimPushReimBillOpPlugin 提交不成功删除错误摘要:{}", deleteMessage2 + "targetCode:" + targetCode);
                                        if(!success){
                                            throw new KDBizException("EbgtReimPushReimBill3OpPlugin 提交不成功删除错误:" + deleteMessage2);
                                        }
                                    }
                                    // The error is attached only to the first data entity of the
                                    // batch. Once the flag is set, the next throw skips
                                    // markRollback, so the deletions above are committed while the
                                    // audit is rejected.
                                    addErrorMessage(dataEntities[0], tips + ",不允许审核！");
                                    failedBillsDeleted = true;
                                    throw new KDBizException(tips);
                                }
                                // Successful submit. Each returned bill number is used to reload
                                // the generated bill and its source bill, whose yrpg_xystate is
                                // set on the loaded object to the submit-succeeded text.
                                Map<Object, String> billNos = submitResult.getBillNos();
                                List<DynamicObject> deleteSuccessDynamicObject=new ArrayList<>();

                                for (Map.Entry<Object, String> entry : billNos.entrySet()) {
                                    entry.getKey();
                                    String billno = entry.getValue();
                                    if(!kd.bos.util.StringUtils.isEmpty(billno)){
                                        QFilter qFilter = new QFilter("billno", "=", billno);
                                        DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_dailyreimbursebill", qFilter);
                                        if(erDailyreimbursebill != null){
                                            Long yrpgEbgtId = erDailyreimbursebill.getLong("yrpg_ebgt_id");
                                            QFilter qFilterEBGT = new QFilter("id", "=", yrpgEbgtId);
                                            DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                                            if(yrpgEbgtReimbursement != null){
                                                yrpgEbgtReimbursement.set("yrpg_xystate", "提交成功");
                                                dynamicObjects.add(yrpgEbgtReimbursement);
                                            }
                                            deleteSuccessDynamicObject.add(erDailyreimbursebill);
                                        }
                                    }
                                }
                                Map<Long, DynamicObject> uniqueObjectsMap = deleteSuccessDynamicObject.stream()
                                        .collect(Collectors.toMap(
                                                obj -> (Long) obj.get("id"),
                                                obj -> obj,
                                                (existing, replacement) -> existing
                                        ));
                                List<DynamicObject> uniqueObjects = new ArrayList<>(uniqueObjectsMap.values());

                                // longList holds the ids of every bill generated in this branch.
                                // All of them are reloaded and unsubmitted, then deleted once an
                                // unsubmit succeeds, so no generated daily reimbursement bill is
                                // left behind.
                                List<Long> longList = new ArrayList<>();
                                for (DynamicObject targetBillObj : targetBillObjs) {
                                    long id = targetBillObj.getLong("id");
                                    longList.add(id);
                                }
                                DynamicObject[] unsubmit = CommonUtils.getDynamicObjectArrayByMultiCondition("er_dailyreimbursebill", new QFilter("id", "in", longList));
                                // The first unsubmit result decides the path. The messages and the
                                // success flag are joined into the log before the retry logic
                                // branches.
                                OperationResult operationResultunsubmit = OperationServiceHelper.executeOperate("unsubmit", "er_dailyreimbursebill", unsubmit, deleteOperation);
                                boolean success = operationResultunsubmit.isSuccess();
                                List<IOperateInfo> allErrorOrValidateInfo = operationResultunsubmit.getAllErrorOrValidateInfo();
                                String deleteMessage1 = "";
                                String message1 = operationResultunsubmit.getMessage();
                                for (IOperateInfo deleteerrInfo : allErrorOrValidateInfo) {
                                    deleteMessage1 += deleteerrInfo.getMessage();
                                }
                                logger.info("EbgtReimPushReimBillOpPlugin 提交成功，撤销错误摘要111:{}", deleteMessage1+message1 + "targetCode:" + targetCode + "issuccess:" + success);
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

                                List<Long> deleteids = uniqueObjects.stream().map(a -> a.getLong("id")).collect(Collectors.toList());
                                QFilter qFilterer = new QFilter("id", "in", deleteids);
                                // Retry ladder for unsubmit. The first attempt runs now; if it
                                // fails, the code waits 2000 ms and tries again; if that fails, it
                                // waits another 2000 ms for a third attempt that throws on
                                // failure. Every successful attempt is followed by one delete of
                                // all bills in longList, which throws on failure. Worst case:
                                // three unsubmit calls and 4000 ms asleep.
                                if(operationResultunsubmit.isSuccess()){
                                    if (longList.size()>0){
                                        // The bills are reloaded by id before deletion, so the
                                        // delete acts on their state after the unsubmit.
                                        DynamicObject[] deleteList = CommonUtils.getDynamicObjectArrayByMultiCondition("er_dailyreimbursebill", new QFilter("id", "in", longList));
                                        if (deleteList.length > 0) {
                                            OperationResult operationResultDeleteSuccess = OperationServiceHelper.executeOperate("delete", "er_dailyreimbursebill", deleteList, deleteOperation);
                                            boolean success1 = operationResultDeleteSuccess.isSuccess();
                                            List<IOperateInfo> allErrorOrValidateInfo2 = operationResultDeleteSuccess.getAllErrorOrValidateInfo();
                                            String deleteMessage11 = "";
                                            for (IOperateInfo deleteerrInfo : allErrorOrValidateInfo2) {
                                                deleteMessage11 += deleteerrInfo.getMessage();
                                            }
                                            logger.info("EbgtReimPushReimBillOpPlugin 提交成功，删除错误摘要111:{}", deleteMessage11 + "targetCode:" + targetCode);
                                            if (!success1) {
                                                throw new KDBizException("EbgtReimPushReimBill3OpPlugin 提交成功，删除错误摘要111" + deleteMessage11);
                                            }
                                        }
                                    }
                                }else{
                                    // An interrupt during the wait becomes a RuntimeException. The
                                    // catch below marks rollback for it and the outer catch wraps
                                    // it into KDBizException.
                                    try {
                                        logger.info("EbgtReimPushReimBillOpPlugin 提交成功，第二次撤销线程等待前时间:{}", LocalDateTime.now().format(formatter));
                                        logger.info("EbgtReimPushReimBillOpPlugin 提交成功，，第二次撤销线程等待前时间精确到毫秒:{}", Instant.now());
                                        Thread.sleep(2000); // 休眠2000毫秒
                                        logger.info("EbgtReimPushReimBillOpPlugin 提交成功，第二次撤销线程等待后时间:{}", LocalDateTime.now().format(formatter));
                                        logger.info("EbgtReimPushReimBillOpPlugin 提交成功，，第二次撤销线程等待后时间精确到毫秒:{}", Instant.now());
                                    } catch (InterruptedException ex) {
                                        // 处理中断异常
                                        throw new RuntimeException(ex);
                                    }
                                    // The retry reuses the unsubmit array loaded before the first
                                    // attempt, instead of reloading the bills.
                                    OperationResult operationResultunsubmit2 = OperationServiceHelper.executeOperate("unsubmit", "er_dailyreimbursebill", unsubmit, deleteOperation);
                                    List<IOperateInfo> allErrorOrValidateInfo2 = operationResultunsubmit2.getAllErrorOrValidateInfo();
                                    String deleteMessage2 = "";
                                    String message2 = operationResultunsubmit2.getMessage();
                                    for (IOperateInfo deleteerrInfo : allErrorOrValidateInfo2) {
                                        deleteMessage2 += deleteerrInfo.getMessage();
                                    }
                                    // This log entry starts with the first attempt's success flag
                                    // and ends with the second attempt's.
                                    logger.info("EbgtReimPushReimBillOpPlugin 提交成功，撤销错误摘要222:{}", success + deleteMessage2 + message2 + "targetCode:" + targetCode + "issuccess:" + operationResultunsubmit2.isSuccess());
                                    if(operationResultunsubmit2.isSuccess()){
                                        if (longList.size()>0){
                                            DynamicObject[] deleteList = CommonUtils.getDynamicObjectArrayByMultiCondition("er_dailyreimbursebill", new QFilter("id", "in", longList));
                                            if (deleteList.length > 0) {
                                                OperationResult operationResultDeleteSuccess = OperationServiceHelper.executeOperate("delete", "er_dailyreimbursebill", deleteList, deleteOperation);
                                                boolean success1 = operationResultDeleteSuccess.isSuccess();
                                                List<IOperateInfo> allErrorOrValidateInfo3 = operationResultDeleteSuccess.getAllErrorOrValidateInfo();
                                                String deleteMessage11 = "";
                                                for (IOperateInfo deleteerrInfo : allErrorOrValidateInfo3) {
                                                    deleteMessage11 += deleteerrInfo.getMessage();
                                                }
                                                logger.info("EbgtReimPushReimBillOpPlugin 提交成功，删除错误摘要222:{}", deleteMessage11 + "targetCode:" + targetCode);
                                                if (!success1) {
                                                    throw new KDBizException("EbgtReimPushReimBill3OpPlugin 提交成功，删除错误摘要222" + deleteMessage11);
                                                }
                                            }
                                        }
                                    }else{
                                        try {
                                            logger.info("EbgtReimPushReimBillOpPlugin 提交成功，第三次撤销线程等待前时间:{}", LocalDateTime.now().format(formatter));
                                            logger.info("EbgtReimPushReimBillOpPlugin 提交成功，，第三次撤销线程等待前时间精确到毫秒:{}", Instant.now());
                                            Thread.sleep(2000); // 休眠2000毫秒
                                            logger.info("EbgtReimPushReimBillOpPlugin 提交成功，第三次撤销线程等待后时间:{}", LocalDateTime.now().format(formatter));
                                            logger.info("EbgtReimPushReimBillOpPlugin 提交成功，，第三次撤销线程等待后时间精确到毫秒:{}", Instant.now());
                                        } catch (InterruptedException ex) {
                                            // 处理中断异常
                                            throw new RuntimeException(ex);
                                        }
                                        // Third and last attempt, again with the originally loaded
                                        // array.
                                        OperationResult operationResultunsubmit3 = OperationServiceHelper.executeOperate("unsubmit", "er_dailyreimbursebill", unsubmit, deleteOperation);
                                        List<IOperateInfo> allErrorOrValidateInfo3 = operationResultunsubmit3.getAllErrorOrValidateInfo();
                                        String deleteMessage3 = "";
                                        String message3 = operationResultunsubmit3.getMessage();
                                        for (IOperateInfo deleteerrInfo : allErrorOrValidateInfo3) {
                                            deleteMessage3 += deleteerrInfo.getMessage();
                                        }
                                        logger.info("EbgtReimPushReimBillOpPlugin 提交成功，撤销错误摘要333:{}", deleteMessage3 + message3 + "targetCode:" + targetCode + "issuccess:" + operationResultunsubmit3.isSuccess());
                                        // A failure here aborts with the third attempt's messages.
                                        // It rolls back this transaction, including the submit
                                        // that had succeeded.
                                        if(!operationResultunsubmit3.isSuccess()){
                                            throw new KDBizException("EbgtReimPushReimBill3OpPlugin 提交成功，撤销错误摘要" + deleteMessage3);
                                        }
                                        if (longList.size()>0){
                                            DynamicObject[] deleteList = CommonUtils.getDynamicObjectArrayByMultiCondition("er_dailyreimbursebill", new QFilter("id", "in", longList));
                                            if (deleteList.length > 0) {
                                                OperationResult operationResultDeleteSuccess = OperationServiceHelper.executeOperate("delete", "er_dailyreimbursebill", deleteList, deleteOperation);
                                                boolean success1 = operationResultDeleteSuccess.isSuccess();
                                                List<IOperateInfo> allErrorOrValidateInfo4 = operationResultDeleteSuccess.getAllErrorOrValidateInfo();
                                                String deleteMessage11 = "";
                                                for (IOperateInfo deleteerrInfo : allErrorOrValidateInfo4) {
                                                    deleteMessage11 += deleteerrInfo.getMessage();
                                                }
                                                logger.info("EbgtReimPushReimBillOpPlugin 提交成功，删除错误摘要333:{}", deleteMessage11 + "targetCode:" + targetCode);
                                                if (!success1) {
                                                    throw new KDBizException("EbgtReimPushReimBill3OpPlugin 提交成功，删除错误摘要333" + deleteMessage11);
                                                }
                                            }
                                        }
                                    }

                                }
                            } catch (Throwable thre) {
                                // 提交失败的单据已删除时提交事务，删除才生效
                                if (!failedBillsDeleted) {
                                    // Rollback is skipped only after a failed submit has deleted
                                    // the generated bills. Every other error, including a failed
                                    // unsubmit or delete after a successful submit, undoes this
                                    // transaction.
                                    h.markRollback();
                                }
                                throw thre;
                            }
                        } catch (Exception e2) {
                            // As with the push, every failure is logged and rethrown as a
                            // KDBizException with a fixed prefix. The finally block still runs
                            // batchSave.
                            logger.error("EbgtReimPushReimBill3OpPluginMakereimbursement 发生异常: {}", e2.getMessage(), e2);
                            throw new KDBizException("处理过程中发生异常：" + e2.getMessage());
                        }
                    }
                    // Public reimbursement branch. It runs after the daily branch and only when
                    // the batch has DGBX bills, so a throw in the daily branch also skips it. Its
                    // push uses the rule looked up through EBGT_REIM_TO_PUB_MERGE_CODE.
                    if (selectedRowsListPublic.size() != 0){
                        PushArgs pushArgs = new PushArgs();
                        pushArgs.setSourceEntityNumber("yrpg_ebgt_reimbursement");
                        String targetCode = "er_publicreimbursebill";
                        pushArgs.setTargetEntityNumber(targetCode);
                        pushArgs.setBuildConvReport(true);
                        pushArgs.setRuleId(CommonUtils.getNumberByStaticCode("EBGT_REIM_TO_PUB_MERGE_CODE"));
                        pushArgs.setSelectedRows(selectedRowsListPublic);
                        ConvertOperationResult pushResult;
                        try(TXHandle h = TX.requiresNew("EbgtReimPushReimBill3OpPluginPushpublicreimbursement");){
                            try {
                                // Public push in its own new transaction. Failure reporting is the
                                // same as for the daily push, with a public-bill prefix in tips.
                                pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
                                if (!pushResult.isSuccess()) {
                                    String failMessage = BOTPUtils.getFailMessage(pushResult);
                                    logger.info("EbgtReimPushReimBillOpPlugin:{}", failMessage);
                                    String errMessage = pushResult.getMessage();
                                    if (!kd.bos.util.StringUtils.isEmpty(errMessage)) {
                                        logger.info("EbgtReimPushReimBillOpPlugin 下推错误摘要:{}", failMessage + "targetCode:" + targetCode);
                                        logService.addErrorLog4BOTPPush(targetCode, "", errMessage);
                                    }
                                    String billMessage = "";
                                    String tips = "下游单据-对公报销单：下推报错：";
                                    for (SourceBillReport billReport : pushResult.getBillReports()) {
                                        if (!billReport.isSuccess()) {
                                            billMessage = billReport.getFailMessage();
                                            logger.info("EbgtReimPushReimBillOpPlugin 下推错误摘要2:{}", billMessage + "targetCode:" + targetCode + " billno:" + billReport.getBillNo());
                                            logService.addErrorLog4BOTPPush(targetCode, billReport.getBillNo(), billMessage);
                                            tips += billMessage + "targetCode:" + targetCode + " billno:" + billReport.getBillNo();
                                        }
                                    }
                                    throw new KDBizException(tips);
                                }
                            } catch (Throwable thre) {
                                h.markRollback();
                                throw thre;
                            }
                        } catch (Exception e1) {
                            logger.error("EbgtReimPushReimBill3OpPluginPushpublicreimbursement 发生异常: {}", e1.getMessage(), e1);
                            throw new KDBizException("处理过程中发生异常：" + e1.getMessage());
                        }
                        // 保存目标实例
                        try(TXHandle h = TX.requiresNew("EbgtReimPushReimBill3OpPluginMakepublicreimbursement");) {
                            // Same flag handling as the daily branch: only a failed submit that
                            // has already deleted its bills commits instead of rolling back.
                            boolean failedBillsDeleted = false;
                            try {
                                // 加载下推生成的目标单数据并填充引用数据
                                MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
                                pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                                    public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                                        BusinessDataReader.loadRefence(objs, dType);
                                    }
                                }, targetMainType);
                                // 根据id查询目标单实体所有单据转换为 DynamicObject[]
                                Object[] targetids = pushResult.getTargetBillIds().toArray();
                                // The public bills are loaded fresh by target id, as in the daily
                                // branch. verification, attachment links and invoice-expense rows
                                // are built in the same way below.
                                DynamicObject[] targetBillObjs = BusinessDataServiceHelper.load(targetids, targetMainType);
                                //是否与财务清单核销
                                for (DynamicObject dataEntity : targetBillObjs) {
                                    if(dataEntity.containsProperty("yrpg_verification")){
                                        dataEntity.set("yrpg_verification",true);
                                    }
                                    logger.info("EbgtReimToExpenseReimbursementConvertPlugin dataEntitygetid :{}", dataEntity.getLong("id"));
                                    DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
                                    JSONObject dataObject = new JSONObject();
                                    dataObject.put("billId", dataEntity.getString("id"));
                                    dataObject.put("billNo", dataEntity.getString("billno"));
                                    dataObject.put("billType", dataEntity.getDynamicObject("yrpg_billtypefield").getString("number"));
                                    dataObject.put("resource","resource");
                                    dataObject.put("status","60");
                                    JSONArray invoiceArray = new JSONArray();
                                    for (DynamicObject invoiceentry : invoiceentrys) {
                                        JSONObject invoice = new JSONObject();
                                        invoice.put("serialNo", invoiceentry.getString("serialno"));
                                        invoiceArray.add(invoice);
                                    }
                                    dataObject.put("invoiceData", invoiceArray);
                                    JSONArray attacheArray = new JSONArray();
                                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", dataEntity.get("yrpg_ebgt_id").toString(), "attachmentpanel");
                                    for (Map<String, Object> att : attachments) {
                                        // Same uid reduction as for daily bills: the part after
                                        // the first underscore, otherwise the fourth
                                        // dash-separated part, otherwise the whole uid.
                                        String uid = String.valueOf(att.get("uid"));
                                        // 检查uid是否包含"_"
                                        if (uid.contains("_")) {
                                            // 按"_"分割uid，并获取第二部分
                                            String[] parts = uid.split("_", 2);
                                            uid = parts[1];
                                        }else if (uid.contains("-")){
                                            // 按"-"分割uid，并获取第四部分
                                            String[] parts = uid.split("-");
                                            uid = parts[3];
                                        }
                                        String url = (String) att.get("url");
                                        String name = (String) att.get("name");
                                        String type = (String) att.get("type");
                                        JSONObject attach = new JSONObject();
                                        attach.put("attachno", uid);
                                        attach.put("attachurl", url);
                                        attach.put("attachname", name);
                                        attach.put("attachData", type);
                                        QFilter qFilter = new QFilter("attach_no", "=", uid);
                                        DynamicObject rimAttach = CommonUtils.getDynamicObjectByMultiCondition("rim_attach", qFilter);
                                        if (rimAttach == null) {
                                            continue;
                                        }
                                        Object pkValue = rimAttach.getPkValue();

                                        attach.put("attachId", pkValue.toString());
                                        attacheArray.add(attach);
                                        // 建立附件面板和费用报销单，影像附件之间的关系
                                        long l = ID.genLongId();
                                        // Relation rows for public bills use the same relation
                                        // type '2' and store the generated bill id in fexpense_id.
                                        Object[] params = {l, pkValue.toString(), '2', dataEntity.getString("id")};
                                        String insertSql = "insert into t_rim_attach_relation (fid,fattach_id,frelation_type,fexpense_id) values (?,?,?,?)";
                                        CommonUtils.execute(DBRoute.of("fi"), insertSql, params);

                                        System.out.println("附件面板 附件no: " + uid + ", URL: " + url);
                                    }
                                }
                                // Builds invoiceandexpense rows from the source's saved merged
                                // relations, matching wbsrcentryid and invoicesrcentryid exactly
                                // as in the daily branch.
                                for (int i=0;i<targetBillObjs.length;i++) {
                                    DynamicObject dataEntity = targetBillObjs[i];
                                    logger.info("EbgtReimPushReimBillOpPlugin dataEntitygetid2 :{}", dataEntity.getLong("id"));
                                    DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
                                    Long yrpgEbgtId = dataEntity.getLong("yrpg_ebgt_id");
                                    QFilter qFilter = new QFilter("id", "=", yrpgEbgtId);
                                    DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
                                    dataEntity.set("creator", yrpgEbgtReimbursement.get("creator"));
                                    String srcbillno = yrpgEbgtReimbursement.getString("billno");
                                    QFilter  qFilterNumber= new QFilter("expense_num", "=", srcbillno);
                                    DynamicObject rimExpenseRelation = CommonUtils.getDynamicObjectByMultiCondition("rim_expense_relation", qFilterNumber);
                                    // 设置发票和费用明细之间一对一的关系
                                    DynamicObjectCollection invoiceandexpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                                    DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");
                                    if (yrpgEbgtReimbursement != null) {
                                        DynamicObjectCollection yrpgRealaffiliations = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_realaffiliations1");
                                        if(yrpgRealaffiliations.size()>0){
                                            logger.info("EbgtReimPushReimBillOpPlugin yrpgRealaffiliations :{}", yrpgRealaffiliations.stream().toArray().toString());
                                            for(int j = 0; j < yrpgRealaffiliations.size(); j++){
                                                DynamicObject relations = yrpgRealaffiliations.get(j);
                                                long relationExpenseentryid = relations.getLong("yrpg_exryid1");
                                                long relationInvoiceentryid = relations.getLong("yrpg_invoid1");
                                                for (DynamicObject expenseentryentity : expenseentryentitys) {
                                                    long expensewbsrcentryid = expenseentryentity.getLong("wbsrcentryid");
                                                    logger.info("EbgtReimPushReimBillOpPlugin 费用明细源分录IDwbsrcentryid :{}", expensewbsrcentryid);
                                                    if(expensewbsrcentryid == relationExpenseentryid){
                                                        logger.info("EbgtReimPushReimBillOpPlugin expensewbsrcentryid == relationExpenseentryid第一个匹配到 :{}", expensewbsrcentryid == relationExpenseentryid);
                                                        for (DynamicObject invoiceentry : invoiceentrys) {
                                                            long invoicesrcentryid = invoiceentry.getLong("invoicesrcentryid");
                                                            logger.info("EbgtReimPushReimBillOpPlugin 发票明细源分录invoicesrcentryid :{}", invoicesrcentryid);
                                                            if(invoicesrcentryid == relationInvoiceentryid){
                                                                logger.info("EbgtReimPushReimBillOpPlugin invoicesrcentryid == relationInvoiceentryid 第二个匹配到 :{}", expensewbsrcentryid == relationExpenseentryid);
                                                                // 如果发票明细和费用明细都能通过源分录找到，则此时这张发票与这行费用明细形成了关联关系,认为这组发票行和费用行是一对一关系
                                                                // 设置发票和费用明细之间一对一的关系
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
                                            logger.info("EbgtReimPushReimBillOpPlugin invoiceandexpenseEntrys size :{}",invoiceandexpenseEntrys.size());
                                        }

                                    }
                                }

                                OperateOption saveOption = OperateOption.create();
                                saveOption.setVariableValue("ignorewarn", String.valueOf(true));
                                saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                                saveOption.setVariableValue("ishasright", String.valueOf(true));
                                saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                                // Saved with the same four option variables. A failure is reported
                                // bill by bill and rolls the transaction back.
                                OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs, saveOption);
                                // 构建 Map，key 为单据 ID，value 为单据对象
                                Map<Long, DynamicObject> billMap = new HashMap<>();
                                for (DynamicObject bill : targetBillObjs) {
                                    billMap.put(bill.getLong("id"), bill);
                                }
                                if(!saveResult.isSuccess()){
                                    String detailMessage = "";
                                    String tips = "下游单据-对公报销单：保存报错：";
                                    for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                                        detailMessage=errInfo.getMessage();
                                        // 从 Map 中获取单据对象
                                        DynamicObject bill = billMap.get((Long) errInfo.getPkValue());
                                        String billNum = "";
                                        if (bill != null) {
                                            billNum = bill.getString("billno");
                                        }
                                        logger.info("EbgtReimPushReimBillOpPlugin 保存错误摘要:{}", detailMessage + "targetCode:" + targetCode + " billNum:" + billNum);
                                        logService.addErrorLog4BOTPPush(targetCode, billNum, detailMessage);
                                        tips += "billNum:" + billNum + "detail" + detailMessage + "targetCode:" + targetCode + ",";
                                    }

                                    throw new KDBizException(tips);
                                }

                                // Submit here reuses saveOption, which holds the same four
                                // variables as the daily branch's separate submitOption.
                                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "er_publicreimbursebill", targetBillObjs, saveOption);
                                List<DynamicObject> dynamicObjects = new ArrayList<>();
                                List<DynamicObject> deleteDynamicObject=new ArrayList<>();
                                OperateOption deleteOperation = OperateOption.create();
                                deleteOperation.setVariableValue("ignorewarn", String.valueOf(true));
                                deleteOperation.setVariableValue("ignoreinteraction", String.valueOf(true));
                                deleteOperation.setVariableValue("ishasright", String.valueOf(true));
                                deleteOperation.setVariableValue("skipCheckDataPermission", String.valueOf(true));
                                // Failed public submit. Sources are tagged and the bills found
                                // through errors are collected as in the daily branch.
                                if(!submitResult.isSuccess()){
                                    String detailMessage = "";
                                    String tips = "下游单据-费用报销单：提交报错：";
                                    for (IOperateInfo errInfo : submitResult.getAllErrorOrValidateInfo()) {
                                        detailMessage = errInfo.getMessage();
                                        // 从 Map 中获取单据对象
                                        DynamicObject bill = billMap.get((Long) errInfo.getPkValue());
                                        String billNum = "";
                                        if (bill != null) {
                                            billNum = bill.getString("billno");
                                            QFilter qFilter = new QFilter("billno", "=", billNum);
                                            DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_publicreimbursebill", qFilter);
                                            if (erDailyreimbursebill != null) {
                                                Long yrpgEbgtId = erDailyreimbursebill.getLong("yrpg_ebgt_id");
                                                QFilter qFilterEBGT = new QFilter("id", "=", yrpgEbgtId);
                                                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                                                if (yrpgEbgtReimbursement != null) {
                                                    yrpgEbgtReimbursement.set("yrpg_xystate", "提交失败");
                                                    dynamicObjects.add(yrpgEbgtReimbursement);
                                                }
                                                deleteDynamicObject.add(erDailyreimbursebill);
                                            }
                                            logger.info("EbgtReimPushReimBillOpPlugin 提交错误摘要:{}", detailMessage + "targetCode:" + targetCode + " billNum:" + billNum);
                                            tips += billNum + detailMessage + ",";
                                            logService.addErrorLog4Submit(targetCode, billNum, detailMessage);
                                        }

                                    }
                                    if (kd.bos.util.StringUtils.isEmpty(detailMessage)){
                                        tips += submitResult.getMessage();
                                    }
                                    Map<Long, DynamicObject> uniqueObjectsMap = deleteDynamicObject.stream()
                                            .collect(Collectors.toMap(
                                                    obj -> (Long) obj.get("id"),
                                                    obj -> obj,
                                                    (existing, replacement) -> existing
                                            ));
                                    List<DynamicObject> uniqueObjects = new ArrayList<>(uniqueObjectsMap.values());
                                    DynamicObject dataEntity = dataEntities[0].getDataEntity();
                                    if (uniqueObjects.size() == 0){
                                        String reimid = String.valueOf(dataEntity.getLong("id"));
                                        QFilter qFilter = new QFilter("yrpg_ebgt_id", "=", reimid);
                                        DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_publicreimbursebill", qFilter);
                                        uniqueObjects.add(erDailyreimbursebill);
                                    }
                                    if (targetBillObjs.length>0){
                                        // 提交失败时删除已生成的对公报销单
                                        OperationResult operationResultDelete = OperationServiceHelper.executeOperate("delete", "er_publicreimbursebill", targetBillObjs, deleteOperation);
                                        boolean success = operationResultDelete.isSuccess();
                                        List<IOperateInfo> allErrorOrValidateInfo = operationResultDelete.getAllErrorOrValidateInfo();
                                        String deleteMessage = "";
                                        for (IOperateInfo deleteerrInfo : allErrorOrValidateInfo) {
                                            deleteMessage += deleteerrInfo.getMessage();
                                        }
                                        logger.info("EbgtReimPushReimBillOpPlugin 删除错误摘要:{}", deleteMessage + "targetCode:" + targetCode);
                                        if(!success){
                                            throw new KDBizException("EbgtReimPushReimBill3OpPlugin 删除错误:" + deleteMessage);
                                        }
                                    }
                                    // The error goes on the first data entity. The flag keeps the
                                    // deletions committed while the audit is rejected.
                                    addErrorMessage(dataEntities[0], tips + ",不允许审核！");
                                    failedBillsDeleted = true;
                                    throw new KDBizException(tips);
                                }
                                Map<Object, String> billNos = submitResult.getBillNos();
                                List<DynamicObject> deleteSuccessDynamicObject=new ArrayList<>();
                                // Each successfully submitted bill number leads back to its source
                                // bill, whose yrpg_xystate is set on the loaded object to the
                                // submit-succeeded text.
                                for (Map.Entry<Object, String> entry : billNos.entrySet()) {
                                    entry.getKey();
                                    String billno = entry.getValue();
                                    if(!kd.bos.util.StringUtils.isEmpty(billno)){
                                        QFilter qFilter = new QFilter("billno", "=", billno);
                                        DynamicObject erDailyreimbursebill = CommonUtils.getDynamicObjectByMultiCondition("er_publicreimbursebill", qFilter);
                                        if(erDailyreimbursebill != null){
                                            Long yrpgEbgtId = erDailyreimbursebill.getLong("yrpg_ebgt_id");
                                            QFilter qFilterEBGT = new QFilter("id", "=", yrpgEbgtId);
                                            DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilterEBGT);
                                            if(yrpgEbgtReimbursement != null){
                                                yrpgEbgtReimbursement.set("yrpg_xystate", "提交成功");
                                                dynamicObjects.add(yrpgEbgtReimbursement);
                                            }
                                            deleteSuccessDynamicObject.add(erDailyreimbursebill);
                                        }
                                    }
                                }

                                Map<Long, DynamicObject> uniqueObjectsMap = deleteSuccessDynamicObject.stream()
                                        .collect(Collectors.toMap(
                                                obj -> (Long) obj.get("id"),
                                                obj -> obj,
                                                (existing, replacement) -> existing
                                        ));
                                List<DynamicObject> uniqueObjects = new ArrayList<>(uniqueObjectsMap.values());
                                // Ids of every public bill generated in this branch, used to
                                // reload them for unsubmit and delete.
                                List<Long> longList = new ArrayList<>();
                                for (DynamicObject targetBillObj : targetBillObjs) {
                                    long id = targetBillObj.getLong("id");
                                    longList.add(id);
                                }
                                DynamicObject[] unsubmit = CommonUtils.getDynamicObjectArrayByMultiCondition("er_publicreimbursebill",  new QFilter("id", "in", longList));
                                // Only one unsubmit attempt here, with no waiting. Its messages
                                // are joined for the log, and the failure check comes a few steps
                                // later.
                                OperationResult operationResultunsubmit = OperationServiceHelper.executeOperate("unsubmit", "er_publicreimbursebill", unsubmit, deleteOperation);
                                boolean success = operationResultunsubmit.isSuccess();
                                List<IOperateInfo> allErrorOrValidateInfo = operationResultunsubmit.getAllErrorOrValidateInfo();
                                String deleteMessage = "";
                                for (IOperateInfo deleteerrInfo : allErrorOrValidateInfo) {
                                    deleteMessage += deleteerrInfo.getMessage();
                                }
                                logger.info("EbgtReimPushReimBillOpPlugin 撤销错误摘要:{}", deleteMessage + "targetCode:" + targetCode);

                                List<Long> deleteids = uniqueObjects.stream().map(a -> a.getLong("id")).collect(Collectors.toList());
                                QFilter qFilterer = new QFilter("id", "in", deleteids);
                                DynamicObject[] deleteList = CommonUtils.getDynamicObjectArrayByMultiCondition("er_publicreimbursebill", qFilterer);
                                // A failed unsubmit throws with the joined messages and rolls back
                                // this transaction, including the successful submit.
                                if(!operationResultunsubmit.isSuccess()){
                                    throw new KDBizException(deleteMessage);
                                }
                                // Reloads every generated public bill by id after the unsubmit, so
                                // the delete sees their withdrawn state.
                                deleteList = CommonUtils.getDynamicObjectArrayByMultiCondition("er_publicreimbursebill", new QFilter("id", "in", longList));

                                if (deleteList.length > 0) {
                                    // Deletes all generated public bills. A failed delete throws
                                    // and rolls back the unsubmit and submit as well.
                                    OperationResult operationResultDelete1 = OperationServiceHelper.executeOperate("delete", "er_publicreimbursebill", deleteList, deleteOperation);
                                    boolean success1 = operationResultDelete1.isSuccess();
                                    List<IOperateInfo> allErrorOrValidateInfo1 = operationResultDelete1.getAllErrorOrValidateInfo();
                                    String deleteMessage1 = "";
                                    for (IOperateInfo deleteerrInfo : allErrorOrValidateInfo1) {
                                        deleteMessage1 += deleteerrInfo.getMessage();
                                    }
                                    logger.info("EbgtReimPushReimBillOpPlugin 删除错误摘要:{}", deleteMessage1 + "targetCode:" + targetCode);
                                    if (!success1) {
                                        throw new KDBizException("EbgtReimPushReimBill3OpPlugin 删除错误:" + deleteMessage1);
                                    }
                                }
                            } catch (Throwable thre) {
                                // 提交失败的单据已删除时提交事务，删除才生效
                                if (!failedBillsDeleted) {
                                    h.markRollback();
                                }
                                throw thre;
                            }
                        } catch (Exception e2) {
                            logger.error("EbgtReimPushReimBill3OpPluginMakepublicreimbursement 发生异常: {}", e2.getMessage(), e2);
                            throw new KDBizException("处理过程中发生异常：" + e2.getMessage());
                        }
                    }
                    } finally {
                    // 批量保存日志
                    logService.batchSave();
                    }
                }
            }
        });
    }

    /**
     * Rebuilds the merged entries by appending to them. Each auth row gets one merged copy with
     * the same id. For every such copy, all of oldRelation is appended again to mergeRelation,
     * moved to the fields ending in 1. Example: 2 auth rows and 3 relations append 2 merged rows
     * and 6 relation rows, each pair twice. Callers clear mergeAuth first; mergeRelation is never
     * cleared here.
     */
    private void mergerAll(DynamicObjectCollection oldAuth, DynamicObjectCollection oldRelation, DynamicObjectCollection mergeAuth, DynamicObjectCollection mergeRelation) {
        // 先生成授权管理1
        for (DynamicObject auth : oldAuth) {
            DynamicObject auth1new = mergeAuth.addNew();
            // 仅合并了所有授权管理和所有关联关系信息，还没具体到一一对应关系
            mergeNoRelationAuthenticityToAuthenticity1(auth1new, auth);
            // 迁移关联关系，重复项在之后去重
            for (DynamicObject yrpgRealaffiliation : oldRelation) {
                // The relation copy does not depend on the current auth row, so it repeats once
                // per auth row. The caller's dedup step reduces the pairs to one each.
                DynamicObject relationMerge = mergeRelation.addNew();
                relationMerge.set("yrpg_exryid1", yrpgRealaffiliation.get("yrpg_exryid"));
                relationMerge.set("yrpg_invoid1", yrpgRealaffiliation.get("yrpg_invoid"));
            }
        }
    }

    /**
     * Appends one merged copy per auth row, keeping ids and touching no relation entry, like
     * mergerAll without the relation copy.
     */
    private void mergerNorelationAll(DynamicObjectCollection oldAuth, DynamicObjectCollection mergeAuth) {
        // 先生成授权管理1
        for (DynamicObject auth : oldAuth) {
            DynamicObject auth1new = mergeAuth.addNew();
            // 仅合并了所有授权管理和所有关联关系信息，还没具体到一一对应关系
            mergeNoRelationAuthenticityToAuthenticity1(auth1new, auth);
        }
    }

    /**
     * Pairs rows only by equal id and copies yrpg_ebgt_realexpamount into
     * yrpg_ebgt_realexpamount2. Merged rows without a partner keep their amount, and all other
     * merged fields stay as they were. The cost is source rows × merged rows comparisons.
     */
    private void updateAmountNorelationAll(DynamicObjectCollection oldAuth, DynamicObjectCollection mergeAuth) {
        // 按id把授权管理行的实际核销金额更新到授权管理1
        for (DynamicObject old : oldAuth) {
            for (DynamicObject merge : mergeAuth) {
                // Ids are read with getLong and compared as primitives, so the comparison is by
                // value.
                if(old.getLong("id") == merge.getLong("id")){
                    merge.set("yrpg_ebgt_realexpamount2", old.get("yrpg_ebgt_realexpamount"));
                }
            }
        }
    }

    /**
     * Builds a grouping key from the invoice fields named in yrpg_dimension of the first
     * yrpg_ebgt_combinepar record with status C. It returns an empty string when there is no such
     * record or the dimension list is empty.
     */
    private String getCompareString(DynamicObject invoiceentryEntity) {
        QFilter qFilter = new QFilter("status", "=", "C");
        DynamicObject yrpgEbgtCombinepar = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_combinepar", qFilter);
        if(yrpgEbgtCombinepar == null){
            return "";
        }
        String yrpgDimension = yrpgEbgtCombinepar.getString("yrpg_dimension");
        if(StringUtils.isEmpty(yrpgDimension)){
            return "";
        }
        // The dimension list is split on commas with no trimming, so a name with spaces around it
        // matches no property.
        String[] split = yrpgDimension.split(",");
        String compareString = "";
        // Names are taken in list order. A name adds something only if the invoice entry type has
        // a property of exactly that name that is a String or a DynamicObject. Example:
        // invoicegoodsname plus a second string field, with goods name *Fuel*Gasoline and X in
        // that field, gives Fuel,X, with a trailing comma.
        for (String s : split) {
            // 枚举每个字段的类型，并组合成字符串
            DataEntityPropertyCollection properties = invoiceentryEntity.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                // 属性名
                String proname = property.getName();
                if(s.equals(proname)){
                    Class<?> propertyType = property.getPropertyType();
                    // A String property adds its value and a comma. A null value becomes the text
                    // null through string concatenation.
                    if (propertyType==String.class){
                        // 对于货物名称，只取两个*号之间的部分
                        if(s.equals("invoicegoodsname")){
                            // Goods names are cut to the text between the first two asterisks,
                            // e.g. *Fuel*Gasoline 95 gives Fuel. A name with fewer than two
                            // asterisks is kept whole. The value must be non-null, since indexOf
                            // is called on it directly.
                            String invoicegoodsname = invoiceentryEntity.getString("invoicegoodsname");
                            // 找到第一个*号的位置
                            int firstIndex = invoicegoodsname.indexOf('*');
                            // 找到第二个*号的位置
                            int secondIndex = invoicegoodsname.indexOf('*', firstIndex + 1);
                            // 判断两个*号是否都存在，并且第一个*号在第二个*号之前
                            if (firstIndex != -1 && secondIndex != -1 && secondIndex > firstIndex) {
                                // 提取两个*号之间的子字符串
                                invoicegoodsname = invoicegoodsname.substring(firstIndex + 1, secondIndex);
                            }
                            compareString += invoicegoodsname + ",";
                        }else{
                            compareString +=  invoiceentryEntity.getString(proname) + ",";
                        }
                    }else if(propertyType==DynamicObject.class){
                        // A reference adds its number. An empty reference adds nothing, not even a
                        // comma.
                        if(invoiceentryEntity.getDynamicObject(proname) !=null){
                            compareString +=  invoiceentryEntity.getDynamicObject(proname).getString("number") + ",";
                        }

                    }
                }
            }
        }
        return compareString;
    }
    /**
     * Copies one 授权管理 row into a merged row field by field and keeps the source id. The id-based
     * matches in updateAmountNorelationAll and in the record write-back depend on that id. Source
     * names map to names ending in 2, except yrpg_ebgt_realcostelem1, which feeds
     * yrpg_ebgt_realcostelem2.
     */
    private void mergeNoRelationAuthenticityToAuthenticity1(DynamicObject mergeDynamicObject, DynamicObject dynamicObject) {
                        mergeDynamicObject.set("id", dynamicObject.get("id"));
                        mergeDynamicObject.set("yrpg_ebgt_person2", dynamicObject.get("yrpg_ebgt_person"));
                        mergeDynamicObject.set("yrpg_ebgt_upoffice2", dynamicObject.get("yrpg_ebgt_upoffice"));
                        mergeDynamicObject.set("yrpg_ebgt_realcostelem2",dynamicObject.get("yrpg_ebgt_realcostelem1"));
                        mergeDynamicObject.set("yrpg_ebgt_reentrycostdep2",dynamicObject.get("yrpg_ebgt_reentrycostdep"));
                        mergeDynamicObject.set("yrpg_costcenter2",dynamicObject.get("yrpg_costcenter"));
                        mergeDynamicObject.set("yrpg_commerce_course2", dynamicObject.get("yrpg_commerce_course"));
                        mergeDynamicObject.set("yrpg_ebgt_realhappendate2",dynamicObject.get("yrpg_ebgt_realhappendate"));
                        mergeDynamicObject.set("yrpg_ebgt_busiperiod2",dynamicObject.get("yrpg_ebgt_busiperiod"));
                        mergeDynamicObject.set("yrpg_ebgt_realclient2", dynamicObject.get("yrpg_ebgt_realclient"));
                        mergeDynamicObject.set("yrpg_clientdw2", dynamicObject.get("yrpg_clientdw"));
                        mergeDynamicObject.set("yrpg_clientdzw2", dynamicObject.get("yrpg_clientdzw"));
                        mergeDynamicObject.set("yrpg_ebgt_realproducts2",dynamicObject.get("yrpg_ebgt_realproducts"));
                        // 合并发票金额
                        mergeDynamicObject.set("yrpg_ebgt_realexattot2", dynamicObject.get("yrpg_ebgt_realexattot"));
                        // 合并实际核销费用金额
                        BigDecimal yrpgEbgtRealexpamount = dynamicObject.getBigDecimal("yrpg_ebgt_realexpamount");
                        // A zero amount of any scale, such as 0.00, is stored as a plain
                        // BigDecimal 0, while any other amount is copied as it is. A null amount
                        // would throw NullPointerException at compareTo.
                        if(yrpgEbgtRealexpamount.compareTo(BigDecimal.ZERO) == 0){
                            mergeDynamicObject.set("yrpg_ebgt_realexpamount2", new BigDecimal("0"));
                            BigDecimal yrpgEbgtRealexpamount2 = mergeDynamicObject.getBigDecimal("yrpg_ebgt_realexpamount2");
                            System.out.println(yrpgEbgtRealexpamount2);
                        }else{
                            mergeDynamicObject.set("yrpg_ebgt_realexpamount2", yrpgEbgtRealexpamount);
                        }
                         // 合并实付金额
                        mergeDynamicObject.set("yrpg_ebgt_realfinamount2", dynamicObject.get("yrpg_ebgt_realfinamount"));
                        // The remark and the bill number field are copied one to one.
                        mergeDynamicObject.set("yrpg_lineremark2", dynamicObject.get("yrpg_lineremark"));
                        mergeDynamicObject.set("yrpg_ebgt_nowscbillno2", dynamicObject.get("yrpg_ebgt_nowscbillno"));
                        // 合并已核销费用金额
                        mergeDynamicObject.set("yrpg_ebgt_nowrittenof2", dynamicObject.get("yrpg_ebgt_nowrittenof"));
                        String yrpgEbgtInvoiceno = dynamicObject.getString("yrpg_ebgt_invoiceno");
                        // The invoice number passes through CommonUtils.truncateString with a
                        // limit of 254 before being stored in yrpg_ebgt_invoiceno2.
                        yrpgEbgtInvoiceno = CommonUtils.truncateString(yrpgEbgtInvoiceno, 254);
                        mergeDynamicObject.set("yrpg_ebgt_invoiceno2", yrpgEbgtInvoiceno);
                        mergeDynamicObject.set("yrpg_mxsfgljh2", dynamicObject.get("yrpg_mxsfgljh"));
                        mergeDynamicObject.set("yrpg_sfglwb2", dynamicObject.get("yrpg_sfglwb"));
                        mergeDynamicObject.set("yrpg_ebgt_planline2", dynamicObject.get("yrpg_ebgt_planline"));
                        mergeDynamicObject.set("yrpg_centermatch2", dynamicObject.get("yrpg_centermatch"));
                        mergeDynamicObject.set("yrpg_ebgt_expprj2",  dynamicObject.get("yrpg_ebgt_expprj"));
    }

    /**
     * Collapses the auth rows linked to one invoice group into one merged row with a new id. The
     * descriptive fields come from authList.get(0) and the expense project from the first
     * invoice's yrpg_ebgt_expprj1. One relation row per invoice ties the new id to that invoice.
     * Both lists must be non-empty, because get(0) is read from each.
     */
    private void mergeAuthenticityToAuthenticity1(DynamicObject mergeAuth, List<DynamicObject> authList, List<DynamicObject> invoiceNos, DynamicObjectCollection mergeRelation, DynamicObjectCollection authRelation) {
        // 由发票关联的授权管理行生成一条授权管理1行，并生成新的关联关系
        // 给合并行定义一个id
        mergeAuth.set("id", ID.genLongId());
        mergeAuth.set("yrpg_ebgt_person2", authList.get(0).get("yrpg_ebgt_person"));
        mergeAuth.set("yrpg_ebgt_upoffice2", authList.get(0).get("yrpg_ebgt_upoffice"));
        mergeAuth.set("yrpg_ebgt_realcostelem2",authList.get(0).get("yrpg_ebgt_realcostelem1"));
        mergeAuth.set("yrpg_ebgt_reentrycostdep2",authList.get(0).get("yrpg_ebgt_reentrycostdep"));
        mergeAuth.set("yrpg_costcenter2",authList.get(0).get("yrpg_costcenter"));
        mergeAuth.set("yrpg_commerce_course2", authList.get(0).get("yrpg_commerce_course"));
        mergeAuth.set("yrpg_ebgt_realhappendate2",authList.get(0).get("yrpg_ebgt_realhappendate"));
        mergeAuth.set("yrpg_ebgt_busiperiod2",authList.get(0).get("yrpg_ebgt_busiperiod"));
        mergeAuth.set("yrpg_ebgt_realclient2", authList.get(0).get("yrpg_ebgt_realclient"));
        mergeAuth.set("yrpg_clientdw2", authList.get(0).get("yrpg_clientdw"));
        mergeAuth.set("yrpg_clientdzw2", authList.get(0).get("yrpg_clientdzw"));
        mergeAuth.set("yrpg_ebgt_realproducts2",authList.get(0).get("yrpg_ebgt_realproducts"));
        mergeAuth.set("yrpg_lineremark2", authList.get(0).get("yrpg_lineremark"));
        mergeAuth.set("yrpg_ebgt_nowscbillno2", authList.get(0).get("yrpg_ebgt_nowscbillno"));
        mergeAuth.set("yrpg_mxsfgljh2", authList.get(0).get("yrpg_mxsfgljh"));
        mergeAuth.set("yrpg_sfglwb2", authList.get(0).get("yrpg_sfglwb"));
        mergeAuth.set("yrpg_ebgt_planline2", authList.get(0).get("yrpg_ebgt_planline"));
        mergeAuth.set("yrpg_centermatch2", authList.get(0).get("yrpg_centermatch"));
        mergeAuth.set("yrpg_ebgt_expprj2",  invoiceNos.get(0).get("yrpg_ebgt_expprj1"));

        // The real paid amounts of the auth rows are summed, e.g. 30 and 20 give 50. A null amount
        // would throw in add.
        BigDecimal realfinamountSum = BigDecimal.ZERO;
        for (DynamicObject old : authList) {
            BigDecimal realfinamount = old.getBigDecimal("yrpg_ebgt_realfinamount");
            realfinamountSum = realfinamountSum.add(realfinamount);
        }

        // The written-off amounts are summed in the same way.
        BigDecimal nowrittenofSum = BigDecimal.ZERO;
        for (DynamicObject old : authList) {
            BigDecimal nowrittenof = old.getBigDecimal("yrpg_ebgt_nowrittenof");
            nowrittenofSum = nowrittenofSum.add(nowrittenof);
        }
        String invoiceNoSum = "";
        BigDecimal realexattotSum = BigDecimal.ZERO;
        BigDecimal realexpamountSum = BigDecimal.ZERO;
        // 汇总关联的发票号，之后去重
        for (DynamicObject invoiceNo : invoiceNos) {
            // Invoice totals from yrpg_totalamount1 are summed. Example: invoices of 100 and 50
            // give 150.
            realexattotSum = realexattotSum.add(invoiceNo.getBigDecimal("yrpg_totalamount1")); //发票合计金额
            long invoiceid = invoiceNo.getLong("id");
            // One relation row per invoice links the new merged id to that invoice, whether or not
            // authRelation ties the invoice to an auth row.
            DynamicObject relation1 = mergeRelation.addNew();
            relation1.set("yrpg_exryid1", mergeAuth.get("id"));
            relation1.set("yrpg_invoid1", invoiceid);

            // An invoice number is appended once for each (invoice, auth row) pair that
            // authRelation links, so a number can appear several times before the set below
            // removes the repeats.
            for (DynamicObject auth : authList) {
                long authid = auth.getLong("id");
                for(DynamicObject authrela: authRelation){
                    long yrpgExryid = authrela.getLong("yrpg_exryid");
                    long yrpgInvoid = authrela.getLong("yrpg_invoid");
                    if(invoiceid == yrpgInvoid && yrpgExryid == authid){
                        invoiceNoSum += invoiceNo.getString("invoiceno") + ",";
                    }
                }
            }
        }
        // Splitting on commas and rejoining through a HashSet removes repeated numbers but loses
        // their order. 001,002,001, becomes 001,002, or 002,001, and the trailing comma stays.
        // With no linked pair, splitting the empty string gives one empty element, and the result
        // is a single comma.
        String[] split = invoiceNoSum.split(",");
        HashSet<String> strings = new HashSet<>();
        for (String s : split) {
            strings.add(s);
        }
        String newInvoceno = "";
        for (String s : strings) {
            newInvoceno += s + ",";
        }
        newInvoceno = CommonUtils.truncateString(newInvoceno, 254);
        mergeAuth.set("yrpg_ebgt_invoiceno2", newInvoceno);
        // Both the invoice total field and the real expense amount field receive the invoice sum,
        // e.g. 150 for invoices of 100 and 50.
        mergeAuth.set("yrpg_ebgt_realexattot2", realexattotSum);
        mergeAuth.set("yrpg_ebgt_realexpamount2", realexattotSum);
        mergeAuth.set("yrpg_ebgt_realfinamount2", realfinamountSum);
        mergeAuth.set("yrpg_ebgt_nowrittenof2", nowrittenofSum);
    }
    /**
     * Fills a scratch merged row for one invoice group using the same rules as
     * mergeAuthenticityToAuthenticity1, but adds no relation rows. The validator reads only its
     * expense project, invoice numbers, real expense amount and remark, and copies the amount and
     * remark onto merged rows of the same project.
     */
    private void genAuthenticityToAuthenticity1(DynamicObject linshiDy, List<DynamicObject> authList, List<DynamicObject> invoiceNos, DynamicObjectCollection authRelation) {
        // 由发票关联的授权管理行生成一条临时的授权管理1行
        // 给合并行定义一个id
        linshiDy.set("id", ID.genLongId());
        // The descriptive fields, including the remark that the validator copies, come from
        // authList.get(0), whose position follows HashSet iteration order.
        linshiDy.set("yrpg_ebgt_person2", authList.get(0).get("yrpg_ebgt_person"));
        linshiDy.set("yrpg_ebgt_upoffice2", authList.get(0).get("yrpg_ebgt_upoffice"));
        linshiDy.set("yrpg_ebgt_realcostelem2",authList.get(0).get("yrpg_ebgt_realcostelem1"));
        linshiDy.set("yrpg_ebgt_reentrycostdep2",authList.get(0).get("yrpg_ebgt_reentrycostdep"));
        linshiDy.set("yrpg_costcenter2",authList.get(0).get("yrpg_costcenter"));
        linshiDy.set("yrpg_commerce_course2", authList.get(0).get("yrpg_commerce_course"));
        linshiDy.set("yrpg_ebgt_realhappendate2",authList.get(0).get("yrpg_ebgt_realhappendate"));
        linshiDy.set("yrpg_ebgt_busiperiod2",authList.get(0).get("yrpg_ebgt_busiperiod"));
        linshiDy.set("yrpg_ebgt_realclient2", authList.get(0).get("yrpg_ebgt_realclient"));
        linshiDy.set("yrpg_clientdw2", authList.get(0).get("yrpg_clientdw"));
        linshiDy.set("yrpg_clientdzw2", authList.get(0).get("yrpg_clientdzw"));
        linshiDy.set("yrpg_ebgt_realproducts2",authList.get(0).get("yrpg_ebgt_realproducts"));
        linshiDy.set("yrpg_lineremark2", authList.get(0).get("yrpg_lineremark"));
        linshiDy.set("yrpg_ebgt_nowscbillno2", authList.get(0).get("yrpg_ebgt_nowscbillno"));
        linshiDy.set("yrpg_mxsfgljh2", authList.get(0).get("yrpg_mxsfgljh"));
        linshiDy.set("yrpg_sfglwb2", authList.get(0).get("yrpg_sfglwb"));
        linshiDy.set("yrpg_ebgt_planline2", authList.get(0).get("yrpg_ebgt_planline"));
        linshiDy.set("yrpg_centermatch2", authList.get(0).get("yrpg_centermatch"));
        // The expense project comes from the first invoice of the group. It is the value the
        // validator matches against yrpg_ebgt_expprj2 on the real merged rows.
        linshiDy.set("yrpg_ebgt_expprj2",  invoiceNos.get(0).get("yrpg_ebgt_expprj1"));

        BigDecimal realfinamountSum = BigDecimal.ZERO;
        for (DynamicObject old : authList) {
            BigDecimal realfinamount = old.getBigDecimal("yrpg_ebgt_realfinamount");
            realfinamountSum = realfinamountSum.add(realfinamount);
        }

        BigDecimal nowrittenofSum = BigDecimal.ZERO;
        for (DynamicObject old : authList) {
            BigDecimal nowrittenof = old.getBigDecimal("yrpg_ebgt_nowrittenof");
            nowrittenofSum = nowrittenofSum.add(nowrittenof);
        }
        String invoiceNoSum = "";
        BigDecimal realexattotSum = BigDecimal.ZERO;
        BigDecimal realexpamountSum = BigDecimal.ZERO;
        // 汇总关联的发票号，之后去重
        for (DynamicObject invoiceNo : invoiceNos) {
            // Invoice totals are summed and linked invoice numbers are collected per (invoice,
            // auth row) pair, as in the merged version.
            realexattotSum = realexattotSum.add(invoiceNo.getBigDecimal("yrpg_totalamount1")); //发票合计金额
            long invoiceid = invoiceNo.getLong("id");
            for (DynamicObject auth : authList) {
                long authid = auth.getLong("id");
                for(DynamicObject authrela: authRelation){
                    long yrpgExryid = authrela.getLong("yrpg_exryid");
                    long yrpgInvoid = authrela.getLong("yrpg_invoid");
                    if(invoiceid == yrpgInvoid && yrpgExryid == authid){
                        invoiceNoSum += invoiceNo.getString("invoiceno") + ",";
                    }
                }
            }
        }
        // Repeated numbers are removed through a HashSet, in unspecified order and with a trailing
        // comma, then truncated to 254 characters.
        String[] split = invoiceNoSum.split(",");
        HashSet<String> strings = new HashSet<>();
        for (String s : split) {
            strings.add(s);
        }
        String newInvoceno = "";
        for (String s : strings) {
            newInvoceno += s + ",";
        }
        newInvoceno = CommonUtils.truncateString(newInvoceno, 254);
        linshiDy.set("yrpg_ebgt_invoiceno2", newInvoceno);
        linshiDy.set("yrpg_ebgt_realexattot2", realexattotSum);
        // The real expense amount is the invoice sum, which the validator writes onto every merged
        // row of the same expense project that has an invoice number.
        linshiDy.set("yrpg_ebgt_realexpamount2", realexattotSum);
    }

}
