/*
 * Post-processes reimbursement bills produced by a conversion. It works on daily reimbursement
 * targets, or on public reimbursement targets when there are no daily ones. A first pass gives
 * every invoice and expense entry a fresh id and collects a filter on each target's source bill
 * number; those filters then delete existing rim_expense_relation rows. A second pass gives each
 * bill a fresh id, builds a JSON summary of its invoices and attachments, and inserts one
 * t_rim_attach_relation row per attachment found in rim_attach. A third pass pairs expense and
 * invoice entries through the source bill's relation rows and records each pair in
 * invoiceandexpense.
 */
package yrpg.slm.ebgt.plugin.other;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.common.utils.CommonUtils;

/**
 * 报销单下推合并生成费用报销单插件
 *
 */
public class EbgtReimToExpenseReimbursementMergeConvertPlugin extends AbstractConvertPlugIn implements Plugin {
    private static final Log logger = LogFactory.getLog(EbgtReimToExpenseReimbursementMergeConvertPlugin.class);
    /**
     * Target entity keys: the daily bill is looked up first and the public bill only as a
     * fallback.
     */
    private static final String ERDAILYREIMBURSEBILL = "er_dailyreimbursebill";
    private static final String PUBLICBILL = "er_publicreimbursebill";

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Adds yrpg_exryid1 and yrpg_invoid1 to the fields the conversion queries from the source;
        // per the comments further down, these are the expense-entry and invoice-entry ids held on
        // the source relation rows.
        e.addSrcField("yrpg_exryid1");
        e.addSrcField("yrpg_invoid1");
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        // 获取目标单据数据包
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(ERDAILYREIMBURSEBILL);
        // Public reimbursement targets are used only when the conversion produced no daily
        // reimbursement bills, so one run never handles both kinds.
        if (billDataEntitys.length == 0) {
            billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(PUBLICBILL);//处理其他单据的
        }


        List<DynamicObject> dynamicObjects = new ArrayList<>();
        List<DynamicObject> dynamicObjectafter = new ArrayList<>();
        List<DynamicObject> dynamicObjectafter1 = new ArrayList<>();

        // Holds one filter per target bill, so the list is empty exactly when there are no target
        // bills; the else branch at the end relies on that.
        List<QFilter> qfilterList = new ArrayList<>();
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            dynamicObjects.add(dataEntity);
            // yrpg_ebgt_id on the target points at the source reimbursement, and its billno is the
            // expense_num key under which rim_expense_relation rows are stored.
            Long yrpgEbgtId = dataEntity.getLong("yrpg_ebgt_id");
            QFilter qFilter = new QFilter("id", "=", yrpgEbgtId);
            DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
            String srcbillno = yrpgEbgtReimbursement.getString("billno");
            QFilter qFilterNumber = new QFilter("expense_num", "=", srcbillno);


            qfilterList.add(qFilterNumber);

            DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
            //通过循坏分录的方式清除费用明细与发票明细之间的的相关关系
            DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject invoiceentry : invoiceentrys) {
                // Fresh entry ids are set here, before the third pass copies the
                // expenseentryentity and invoiceentry ids into invoiceandexpense rows. That way
                // those rows point at the ids the new bill carries.
                invoiceentry.set("id", ID.genLongId());//重新生成发票明细ID
            }
            for (DynamicObject expenseentry : expenseentryentitys) {
                expenseentry.set("id", ID.genLongId());//重新生成费用明细ID
            }
        }

        if (qfilterList.size() > 0) {
            // All old relation rows for every source bill number are deleted before any bill goes
            // through the later passes. A bill number shared by several targets is simply deleted
            // once per target.
            qfilterList.forEach(f -> DeleteServiceHelper.delete("rim_expense_relation", f.toArray()));//在添加关系之前 kill之前的垃圾 关系  rim_expense_relation
            for (ExtendedDataEntity billDataEntity : billDataEntitys) {
                List<DynamicObject> sourceRows = (List) billDataEntity.getValue("ConvertSource");
                DynamicObject dataEntity = billDataEntity.getDataEntity();

                // The bill id is regenerated before anything reads it: billId in the JSON summary
                // and fexpense_id in each attachment relation row both take this new value.
                dataEntity.set("id", ID.genLongId());
                logger.info("EbgtReimToExpenseReimbursementConvertPlugin dataEntitygetid :{}", dataEntity.getLong("id"));
                DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");

                JSONObject dataObject = new JSONObject();
                dataObject.put("billId", dataEntity.getString("id"));
                dataObject.put("billNo", dataEntity.getString("billno"));

                DynamicObject billtypefield = dataEntity.getDynamicObject("yrpg_billtypefield");
                // The yrpg_billtypefield reference must be filled on the target, because its
                // number is copied into the summary as billType.
                String billType = billtypefield.getString("number");


                dataObject.put("billType", billType);

                dataObject.put("resource", "resource");
                dataObject.put("status", "60");
                // 创建一个新的 JSONArray 对象 "invoiceData"
                JSONArray invoiceArray = new JSONArray();
                // invoiceData holds one object per invoice entry, and each object carries only
                // that entry's serialno as serialNo.
                for (DynamicObject invoiceentry : invoiceentrys) {
                    // 创建一个新的 JSONObject 对象
                    JSONObject invoice = new JSONObject();
                    String serialno = invoiceentry.getString("serialno");
                    invoice.put("serialNo", serialno);

                    // 将新创建的 JSONObject 添加到 JSONArray 中
                    invoiceArray.add(invoice);
                }
                dataObject.put("invoiceData", invoiceArray);

                JSONArray attacheArray = new JSONArray();
                // Attachments are read from the source reimbursement's attachmentpanel, keyed by
                // yrpg_ebgt_id, not from the new bill.
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", dataEntity.get("yrpg_ebgt_id").toString(), "attachmentpanel");
                for (Map<String, Object> att : attachments) {
                    //将uid拆解后获取到attachno传递
                    String uid = String.valueOf(att.get("uid"));
                    // Only the text after the first underscore is kept as the attach number. For
                    // example, a uid of x_y_z becomes y_z, and a uid without an underscore is used
                    // unchanged.
                    if (uid.contains("_")) {
                        String[] parts = uid.split("_", 2);
                        uid = parts[1];
                    }
                    String url = (String) att.get("url");
                    String name = (String) att.get("name");
                    String type = (String) att.get("type");

                    // 创建 JSONObject 对象
                    JSONObject attach = new JSONObject();

                    // 添加字段到 JSONObject
                    attach.put("attachno", uid);
                    attach.put("attachurl", url);
                    attach.put("attachname", name);
                    // The attachment's type value is stored under the key attachData.
                    attach.put("attachData", type);


                    QFilter qFilter = new QFilter("attach_no", "=", uid);
                    DynamicObject rimAttach = CommonUtils.getDynamicObjectByMultiCondition("rim_attach", qFilter);
                    // An attachment with no rim_attach row under that number is skipped entirely:
                    // it gets no entry in attachData and no relation row is inserted.
                    if (rimAttach == null) {
                        continue;
                    }
                    Object pkValue = rimAttach.getPkValue();
                    attach.put("attachId", pkValue.toString());

                    // 将 JSONObject 添加到 JSONArray
                    attacheArray.add(attach);

                    long l = ID.genLongId();

                    // Values in column order: a fresh relation id, the rim_attach primary key as
                    // text, relation type '2', and the new bill id assigned earlier in this pass.
                    Object[] params = new Object[]{l, pkValue.toString(), '2', dataEntity.getString("id")};
                    String insertSql = "insert into t_rim_attach_relation (fid,fattach_id,frelation_type,fexpense_id) values (?,?,?,?)";
                    // The insert runs at once through CommonUtils on the fi database route, one
                    // statement per attachment.
                    CommonUtils.execute(DBRoute.of("fi"), insertSql, params);
                    // 打印附件面板附件no和URL
                    System.out.println("附件面板 附件no: " + uid + ", URL: " + url);
                }
                dataObject.put("attachData", attacheArray);


                // 转换为 Map 对象
                Map<String, Object> hashMap = dataObject.toJavaObject(Map.class);

                String res = hashMap.toString();

                // 根据 单据id获取报销单
                Long yrpgEbgtId = dataEntity.getLong("yrpg_ebgt_id");
                // In this pass the reloaded source bill is used only to log its relation rows and
                // the current invoiceandexpense size.
                QFilter qFilter = new QFilter("id", "=", yrpgEbgtId);
                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
                String srcbillno = yrpgEbgtReimbursement.getString("billno");
                QFilter qFilterNumber = new QFilter("expense_num", "=", srcbillno);
                DynamicObject dynamicObject = CommonUtils.getDynamicObjectByMultiCondition("rim_expense_relation", qFilterNumber);

                DynamicObjectCollection invoiceandexpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");

                DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");
                if (yrpgEbgtReimbursement != null) {
                    DynamicObjectCollection yrpgRealaffiliations = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_realaffiliations1");
                    if (yrpgRealaffiliations.size() > 0) {
                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin yrpgRealaffiliations :{}", yrpgRealaffiliations.stream().toArray().toString());

                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoiceandexpenseEntrys size :{}", invoiceandexpenseEntrys.size());


                    }
                }

                dynamicObjectafter.add(dataEntity);
            }
            //循环分录赋值
            for (ExtendedDataEntity billDataEntity : billDataEntitys) {
                List<DynamicObject> sourceRows = (List) billDataEntity.getValue("ConvertSource");
                DynamicObject dataEntity = billDataEntity.getDataEntity();
                logger.info("EbgtReimToExpenseReimbursementConvertPlugin dataEntitygetid2 :{}", dataEntity.getLong("id"));
                DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");


                //将费用明细与发票明细关联 将关联数据放到费用明细分录
                // 根据 单据id获取报销单
                Long yrpgEbgtId = dataEntity.getLong("yrpg_ebgt_id");
                QFilter qFilter = new QFilter("id", "=", yrpgEbgtId);
                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
                String srcbillno = yrpgEbgtReimbursement.getString("billno");
                QFilter qFilterNumber = new QFilter("expense_num", "=", srcbillno);
                DynamicObject dynamicObject = CommonUtils.getDynamicObjectByMultiCondition("rim_expense_relation", qFilterNumber);

                DynamicObjectCollection invoiceandexpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");

                DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");

                if (yrpgEbgtReimbursement != null) {
                    DynamicObjectCollection yrpgRealaffiliations = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_realaffiliations1");
                    if (yrpgRealaffiliations.size() > 0) {
                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin yrpgRealaffiliations :{}", yrpgRealaffiliations.stream().toArray().toString());
                        // For each relation row, the expense entry whose wbsrcentryid equals
                        // yrpg_exryid1 and the invoice entry whose invoicesrcentryid equals
                        // yrpg_invoid1 form one pair. For example, a relation (11, 22), with
                        // expense source 11 and invoice source 22, yields one invoiceandexpense
                        // row. The loops are nested, so the work grows as relations × expense
                        // entries × invoice entries.
                        for (int ii = 0; ii < yrpgRealaffiliations.size(); ii++) {
                            DynamicObject relations = yrpgRealaffiliations.get(ii);
                            long relationExpenseentryid = relations.getLong("yrpg_exryid1");//获取费用明细
                            long relationInvoiceentryid = relations.getLong("yrpg_invoid1");//获取发票明细

                            for (DynamicObject expenseentryentity : expenseentryentitys) {

                                //获取费用报销单费用明细源分录ID
                                long expensewbsrcentryid = expenseentryentity.getLong("wbsrcentryid");
                                logger.info("EbgtReimToExpenseReimbursementConvertPlugin 费用明细源分录IDwbsrcentryid :{}", expensewbsrcentryid);
                                if (expensewbsrcentryid == relationExpenseentryid) {
                                    logger.info("EbgtReimToExpenseReimbursementConvertPlugin expensewbsrcentryid == relationExpenseentryid第一个匹配到 :{}", expensewbsrcentryid == relationExpenseentryid);

                                    for (DynamicObject invoiceentry : invoiceentrys) {
                                        long invoicesrcentryid = invoiceentry.getLong("invoicesrcentryid");
                                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin 发票明细源分录invoicesrcentryid :{}", invoicesrcentryid);
                                        // Every matching invoice entry adds its own row. If
                                        // several match, the expense entry's invoiceno_entry ends
                                        // up holding the last match's invoiceno.
                                        if (invoicesrcentryid == relationInvoiceentryid) {

                                            logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoicesrcentryid == relationInvoiceentryid 第二个匹配到 :{}", expensewbsrcentryid == relationExpenseentryid);
                                            //添加分录到发票和费用关联
                                            DynamicObject invoiceandexpenseEntry = invoiceandexpenseEntrys.addNew();
                                            String invoiceno = invoiceentry.getString("invoiceno");
                                            logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoiceno :{}", invoiceno);
                                            expenseentryentity.set("invoiceno_entry", invoiceno);//发票单据编号
                                            logger.info("EbgtReimToExpenseReimbursementConvertPlugin expenseentryentity.getLong(\"id\") :{}", expenseentryentity.getLong("id"));

                                            // Both ids are the fresh ones set in the first pass,
                                            // not the source entry ids used for the matching.
                                            invoiceandexpenseEntry.set("expenseentryid", expenseentryentity.getLong("id"));
                                            logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoiceentry.getLong(\"id\") :{}", invoiceentry.getLong("id"));
                                            invoiceandexpenseEntry.set("invoiceentryid", invoiceentry.getLong("id"));


                                        }

                                    }

                                }


                            }
                        }
                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoiceandexpenseEntrys size :{}", invoiceandexpenseEntrys.size());
                    }
                }

                dynamicObjectafter1.add(dataEntity);
            }


        } else {
            // Reached only when there were no target bills of either kind, since each bill adds
            // exactly one filter.
            throw new KDBizException("未选择审核数据，无法审核");
        }
    }

}
