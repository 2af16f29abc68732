/*
 * Converts travel-system reimbursement records that are pushed into daily or public reimbursement
 * bills, then fixes up ids and links on the result. The query hook adds two relation fields to the
 * source read. afterConvert then makes three passes over the target bills, in an order the ids
 * depend on. The first gives every invoice and expense entry a new id and collects the source bill
 * numbers; old rim_expense_relation rows for those numbers are then deleted. The second gives each
 * bill a new header id, builds an info payload and inserts attachment relation rows; the third
 * adds invoiceandexpense rows joining the new entry ids.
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
 *
 * @Description：差旅系统报销单下推日常报销单或对公报销单的转换插件
 *
 */
public class EbgtReimToExpenseReimbursementConvertPlugin extends AbstractConvertPlugIn implements Plugin {

    private static final Log logger = LogFactory.getLog(EbgtReimToExpenseReimbursementConvertPlugin.class);
    /**
     * Target entity keys: afterConvert looks for daily reimbursement bills first and falls back to
     * public ones only when none were produced.
     */
    private static final String ERDAILYREIMBURSEBILL = "er_dailyreimbursebill";

    private static final String PUBLICBILL= "er_publicreimbursebill";

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {

        // Requests the relation-row fields yrpg_exryid and yrpg_invoid from the source bill, in
        // addition to those the conversion rules select.
        e.addSrcField("yrpg_exryid");
        e.addSrcField("yrpg_invoid");


    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // Only one target type is handled per call: if any daily bills exist, public bills in the
        // same set are not processed.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(ERDAILYREIMBURSEBILL);

        if(billDataEntitys.length == 0){
            billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(PUBLICBILL);
        }

        //收集需删除的关联表数据
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        List<DynamicObject> dynamicObjectafter = new ArrayList<>();
        List<DynamicObject> dynamicObjectafter1 = new ArrayList<>();
        List<QFilter> qfilterList = new ArrayList<>();

        // First pass: gather each target's source bill number and regenerate entry ids, so the
        // later passes link to the new ids.
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            dynamicObjects.add(dataEntity);


            //按来源差旅报销单的单据编号匹配关联表数据
            Long yrpgEbgtId =dataEntity.getLong("yrpg_ebgt_id");
            // yrpg_ebgt_id on the target holds the source travel record's id; that record's billno
            // becomes the expense_num key of the rim_expense_relation rows to delete.
            QFilter qFilter = new QFilter("id", "=" , yrpgEbgtId);
            DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);
            String srcbillno = yrpgEbgtReimbursement.getString("billno");
            QFilter qFilterNumber = new QFilter("expense_num", "=" , srcbillno);
            qfilterList.add(qFilterNumber);

            //分录id
            DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
            DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");
            for( DynamicObject invoiceentry : invoiceentrys){
                // Every invoice and expense entry gets a fresh long id here; the third pass reads
                // these ids when building invoiceandexpense rows, so this step must run first.
                invoiceentry.set("id", ID.genLongId());

            }
            for( DynamicObject expenseentry : expenseentryentitys){
                expenseentry.set("id", ID.genLongId());
            }
        }

        // The list is empty only when no target bills were found, and the else branch then throws
        // instead of converting.
        if( qfilterList.size() > 0){

            // Existing relation rows for each source bill number are deleted before the new bills
            // are built, with one delete call per target.
            qfilterList.forEach(f -> DeleteServiceHelper.delete("rim_expense_relation", f.toArray()));
            // Second pass: assign the header id and register attachments against it.
            for (ExtendedDataEntity billDataEntity : billDataEntitys){
                List<DynamicObject> sourceRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
                DynamicObject dataEntity = billDataEntity.getDataEntity();

                // The header id is replaced before the attachment relation rows below store it as
                // fexpense_id, so those rows point at the id the bill will carry.
                dataEntity.set("id", ID.genLongId());
                logger.info("EbgtReimToExpenseReimbursementConvertPlugin dataEntitygetid :{}",dataEntity.getLong("id"));
                //分录id
                DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");

                // The payload holds bill id, bill number, bill type number, the literal
                // "resource", status "60", invoice serial numbers and attachment details; it is
                // turned into a map and a string at the end of this pass.
                JSONObject dataObject = new JSONObject();
                dataObject.put("billId", dataEntity.getString("id"));
                dataObject.put("billNo", dataEntity.getString("billno"));
                dataObject.put("billType", dataEntity.getDynamicObject("yrpg_billtypefield").getString("number"));

                dataObject.put("resource", "resource");

                dataObject.put("status", "60");
                JSONArray invoiceArray = new JSONArray();
                for( DynamicObject invoiceentry : invoiceentrys){
                    JSONObject invoice = new JSONObject();
                    invoice.put("serialNo", invoiceentry.getString("serialno"));
                    invoiceArray.add(invoice);
                }

                dataObject.put("invoiceData", invoiceArray);
                JSONArray attacheArray = new JSONArray();
                // Attachments are read from the source travel record's attachmentpanel, keyed by
                // the target's yrpg_ebgt_id.
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", dataEntity.get("yrpg_ebgt_id").toString(), "attachmentpanel");
                for (Map<String, Object> att : attachments) {
                    // 获取附件no、URL、名称和类型
                    String uid = String.valueOf(att.get("uid"));
                    // Only the text after the first underscore is kept: uid "ab_cd_ef" splits into
                    // ["ab", "cd_ef"] and becomes "cd_ef".
                    if (uid.contains("_")) {
                        String[] parts = uid.split("_", 2);
                        uid = parts[1];
                    }
                    String url = (String) att.get("url");
                    String name = (String) att.get("name");
                    String type = (String) att.get("type");

                    JSONObject attach = new JSONObject();
                    attach.put("attachno", uid);
                    attach.put("attachurl", url);
                    attach.put("attachname", name);
                    attach.put("attachData", type);

                    QFilter qFilter = new QFilter("attach_no", "=", uid );
                    DynamicObject rimAttach = CommonUtils.getDynamicObjectByMultiCondition("rim_attach", qFilter);
                    // Attachments without a rim_attach record of that number are left out of the
                    // payload and get no relation row.
                    if (rimAttach == null) {
                        continue;
                    }

                    Object pkValue = rimAttach.getPkValue();
                    attach.put("attachId", pkValue.toString());

                    attacheArray.add(attach);

                    long l = ID.genLongId();

                    // Each linked attachment gets a new relation row holding a generated id, the
                    // rim_attach primary key, relation type '2' and the new header id, written
                    // straight through the fi database route.
                    Object[] params = new Object[]{l, pkValue.toString(),'2',dataEntity.getString("id")};
                    String insertSql = "insert into t_rim_attach_relation (fid,fattach_id,frelation_type,fexpense_id) values (?,?,?,?)";
                    CommonUtils.execute(DBRoute.of("fi"), insertSql, params);
                    // 打印附件面板中的附件no和URL
                    System.out.println("附件面板 附件no: " + uid + ", URL: " + url);
                }

                dataObject.put("attachData", attacheArray);
                // 将JSONObject转换为 Map<String, Object>
                Map<String, Object> hashMap = dataObject.toJavaObject(Map.class);
                String jsonString = hashMap.toString();

                // The source record is looked up again by yrpg_ebgt_id; in this pass it only feeds
                // the size logging below.
                Long yrpgEbgtId =dataEntity.getLong("yrpg_ebgt_id");
                QFilter qFilter = new QFilter("id", "=" , yrpgEbgtId);
                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);

                String srcbillno = yrpgEbgtReimbursement.getString("billno");
                QFilter qFilterNumber = new QFilter("expense_num", "=" , srcbillno);
                DynamicObject rimExpenseRelation = CommonUtils.getDynamicObjectByMultiCondition("rim_expense_relation", qFilterNumber);

                //发票与费用关联分录
                DynamicObjectCollection invoiceandexpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                //费用分录
                DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");




                if (yrpgEbgtReimbursement != null) {
                    DynamicObjectCollection yrpgRealaffiliations = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_realaffiliations");
                    if( yrpgRealaffiliations.size() > 0){
                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin yrpgRealaffiliations :{}",yrpgRealaffiliations.stream().toArray().toString());
                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoiceandexpenseEntrys size :{}",invoiceandexpenseEntrys.size());

                    }

                }
                dynamicObjectafter.add(dataEntity);
            }




            // Third pass: pair invoice and expense entries according to the source record's
            // yrpg_realaffiliations rows.
            for (ExtendedDataEntity billDataEntity : billDataEntitys){
                List<DynamicObject> sourceRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
                DynamicObject dataEntity = billDataEntity.getDataEntity();

                logger.info("EbgtReimToExpenseReimbursementConvertPlugin dataEntitygetid2 :{}",dataEntity.getLong("id"));
                //分录id
                DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");

                //根据目标单上的yrpg_ebgt_id查找来源差旅报销单
                Long yrpgEbgtId =dataEntity.getLong("yrpg_ebgt_id");
                QFilter qFilter = new QFilter("id", "=" , yrpgEbgtId);
                DynamicObject yrpgEbgtReimbursement = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_reimbursement", qFilter);

                String srcbillno = yrpgEbgtReimbursement.getString("billno");
                QFilter qFilterNumber = new QFilter("expense_num", "=" , srcbillno);
                DynamicObject rimExpenseRelation = CommonUtils.getDynamicObjectByMultiCondition("rim_expense_relation", qFilterNumber);

                //发票与费用关联分录
                DynamicObjectCollection invoiceandexpenseEntrys = dataEntity.getDynamicObjectCollection("invoiceandexpense");
                //费用分录
                DynamicObjectCollection expenseentryentitys = dataEntity.getDynamicObjectCollection("expenseentryentity");




                if (yrpgEbgtReimbursement != null) {
                    DynamicObjectCollection yrpgRealaffiliations = yrpgEbgtReimbursement.getDynamicObjectCollection("yrpg_realaffiliations");
                    if( yrpgRealaffiliations.size() > 0){
                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin yrpgRealaffiliations :{}",yrpgRealaffiliations.stream().toArray().toString());



                        // Each relation row names a source expense entry (yrpg_exryid) and a
                        // source invoice entry (yrpg_invoid); target entries are matched through
                        // wbsrcentryid and invoicesrcentryid. For example, a row holding 11 and 22
                        // matches the expense entry with wbsrcentryid 11 and the invoice entry
                        // with invoicesrcentryid 22. That match adds one invoiceandexpense row
                        // holding both entries' ids from the first pass.
                        for(int i = 0; i< yrpgRealaffiliations.size();i++){
                            //yrpg_invoid yrpg_exryid 进行双重循环 带出来
                            DynamicObject relations = yrpgRealaffiliations.get(i);
                            long relationExpenseentryid = relations.getLong("yrpg_exryid");
                            long relationInvoiceentryid = relations.getLong("yrpg_invoid");
                            for( DynamicObject expenseentryentity : expenseentryentitys){
                                long  expensewbsrcentryid = expenseentryentity.getLong("wbsrcentryid");
                                logger.info("EbgtReimToExpenseReimbursementConvertPlugin 费用明细源分录IDwbsrcentryid :{}",expensewbsrcentryid);
                                if(expensewbsrcentryid == relationExpenseentryid){
                                    logger.info("EbgtReimToExpenseReimbursementConvertPlugin expensewbsrcentryid == relationExpenseentryid第一个匹配到 :{}",expensewbsrcentryid == relationExpenseentryid);
                                    for( DynamicObject invoiceentry : invoiceentrys){
                                        long  invoicesrcentryid = invoiceentry.getLong("invoicesrcentryid");
                                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin 发票明细源分录invoicesrcentryid :{}",invoicesrcentryid);
                                        if(invoicesrcentryid == relationInvoiceentryid){
                                            logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoicesrcentryid == relationInvoiceentryid 第二个匹配到 :{}",expensewbsrcentryid == relationExpenseentryid);
                                            DynamicObject invoiceandexpenseEntry = invoiceandexpenseEntrys.addNew();
                                            String invoiceno =  invoiceentry.getString("invoiceno");
                                            logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoiceno :{}",invoiceno);
                                            // The expense entry takes the matched invoice's
                                            // number; when several invoices match the same expense
                                            // entry, the last one matched is kept.
                                            expenseentryentity.set("invoiceno_entry",invoiceno);
                                            logger.info("EbgtReimToExpenseReimbursementConvertPlugin expenseentryentity.getLong(\"id\") :{}",expenseentryentity.getLong("id"));
                                            invoiceandexpenseEntry.set("expenseentryid", expenseentryentity.getLong("id"));
                                            logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoiceentry.getLong(\"id\") :{}",invoiceentry.getLong("id"));
                                            invoiceandexpenseEntry.set("invoiceentryid", invoiceentry.getLong("id"));
                                        }

                                    }


                                }

                            }


                        }

                        logger.info("EbgtReimToExpenseReimbursementConvertPlugin invoiceandexpenseEntrys size :{}",invoiceandexpenseEntrys.size());

                    }

                }
                dynamicObjectafter1.add(dataEntity);

            }

            return;
        }else{
            // Raised when the target set held no daily or public bills, which stops the
            // conversion.
            throw new KDBizException("未选择审核数据，无法审核");
        }

    }
}
