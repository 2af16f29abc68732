/*
 * Fills goods names and expense projects on reimbursement bills, derives merged detail rows
 * (yrpg_ebgt_authenticity1, with links in yrpg_realaffiliations1) from the business rows, invoice
 * rows and their links, checks amounts on submit, and recreates attachment relations to rim_attach
 * records. On save and submit, putGoodnameToInvoiceEntry runs before
 * putExpprjToInvoiceEntryAndAuthEntry. The second call's lookups match the goods name the first
 * one writes, and it then sets each invoice's yrpg_comparestring, the key doMergeAuth groups
 * invoices by. Submit rebuilds the merged rows and links, saves, and then validates merged and
 * business amounts against invoice totals; hj rebuilds or refreshes the merged rows after the
 * transaction and saves again. A merged row either keeps its business row's id (one-to-one copies)
 * or gets a fresh id (one per invoice group), and merged links carry those ids, which the submit
 * check and the record lookup rely on.
 */
package yrpg.slm.ebgt.plugin.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.common.utils.CommonUtils;
import yrpg.slm.ebgt.common.utils.InvoiceItemVo;

/**
 * Each transaction hook acts only for the operation keys it tests (save, submit, hj, refix,
 * audit), while onPreparePropertys applies to every operation on the bill.
 */
public class EbgtReimbursement2OpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    private static final Log logger = LogFactory.getLog(EbgtReimbursement2OpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Requests every field of the bill's entity type, so the hooks below can read nested
        // entries and base-data numbers such as yrpg_ebgt_saleteam.number without listing them one
        // by one.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    /**
     * 提交时填充商品名称和费用项目，合并另存后校验分录与发票的金额及关联关系
     */

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Submit works in a fixed order: fill goods names and expense projects per bill, rebuild
        // merged rows and links for all bills, save, then validate. The checks read
        // yrpg_ebgt_authenticity1 and yrpg_realaffiliations1 as doMergeAuth leaves them, so
        // validating before the merge would test the previous merged rows.
        if (e.getOperationKey().equals("submit")) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject data : dataEntities) {
                String yrpgSerialno = "";
                DynamicObjectCollection invoiceentrys = data.getDynamicObjectCollection("invoiceentry");
                // Goods names must be written before expense projects are looked up, because the
                // mapping queries for invoice-linked rows match on the invoice row's
                // invoicegoodsname, which the next call rebuilds from the item rows.
                DynamicObjectCollection invoiceitementrys = data.getDynamicObjectCollection("invoiceitementry");
                // 填充商品名称
                putGoodnameToInvoiceEntry(invoiceentrys, invoiceitementrys, yrpgSerialno);
                // 真实费用项目根据商品名称带出
                DynamicObjectCollection yrpgEbgtAuthenticitys = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                DynamicObjectCollection yrpgRealaffiliations = data.getDynamicObjectCollection("yrpg_realaffiliations");
                // 发票行和业务分录填充费用项目
                putExpprjToInvoiceEntryAndAuthEntry(yrpgEbgtAuthenticitys, yrpgRealaffiliations, data, invoiceentrys);

            }
            // 合并另存
            doMergeAuth(dataEntities);
            // 保存
            SaveServiceHelper.save(dataEntities);

            // Validation runs after the save, on the merged rows and merged links that doMergeAuth
            // has just produced for each bill.
            for (DynamicObject dynamicObject : dataEntities) {
                // The team number decides further down whether business and invoice totals must be
                // equal; only team 01 is held to that check.
                String saleteamNum = dynamicObject.getString("yrpg_ebgt_saleteam.number");
                DynamicObjectCollection auths = dynamicObject.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                DynamicObjectCollection invoices = dynamicObject.getDynamicObjectCollection("invoiceentry");
                DynamicObjectCollection relations = dynamicObject.getDynamicObjectCollection("yrpg_realaffiliations");
                DynamicObjectCollection relations1 = dynamicObject.getDynamicObjectCollection("yrpg_realaffiliations1");
                DynamicObjectCollection auths1 = dynamicObject.getDynamicObjectCollection("yrpg_ebgt_authenticity1");
                // Collects every invoice id named in the business link table; an invoice row whose
                // id is missing from this list cancels the submit in the invoice loop below.
                ArrayList<Long> invoiceIDs = new ArrayList<>();
                for (DynamicObject relation : relations) {
                    invoiceIDs.add(relation.getLong("yrpg_invoid"));
                }
                // authSum takes only business rows with a filled invoice number, invoiceSum takes
                // every invoice row. For example rows of 30 and 70 with invoice numbers plus a 50
                // row without one, against invoices of 60 and 40, give 100 and 100, so the team 01
                // check passes.
                BigDecimal authSum = BigDecimal.ZERO;
                BigDecimal invoiceSum = BigDecimal.ZERO;
                for (DynamicObject auth : auths) {
                    // 累计已关联发票的分录的核定后金额
                    if (StringUtils.isNotEmpty(auth.getString("yrpg_ebgt_invoiceno"))) {
                        authSum = authSum.add(auth.getBigDecimal("yrpg_ebgt_realexpamount"));
                    }
                }
                // 校验合并行

                for (int i = 0; i < auths1.size(); i++) {
                    // For each merged row, the linked invoices are the merged links whose
                    // yrpg_exryid1 equals the merged row's id. This holds because merged links are
                    // written with the merged row's own id, fresh for grouped rows and copied for
                    // one-to-one rows.
                    DynamicObject auth1 = auths1.get(i);
                    ArrayList<Long> invoiceIDsSingle = new ArrayList<>();
                    // 根据id和exryid查询与发票的对应关系
                    long authid = auth1.getLong("id");
                    for (DynamicObject relation1 : relations1) {
                        long yrpgExryid = relation1.getLong("yrpg_exryid1");
                        long yrpgInvoid = relation1.getLong("yrpg_invoid1");
                        if (yrpgExryid == authid) {
                            invoiceIDsSingle.add(yrpgInvoid);
                        }
                    }
                    // 获取当前合并行的核定后金额
                    BigDecimal authAmount = auth1.getBigDecimal("yrpg_ebgt_realexpamount2");
                    // Sums yrpg_totalamount1 of the invoice rows in that id list; a merged row
                    // without merged links sums to zero.
                    BigDecimal invoiceAmountSum = BigDecimal.ZERO;
                    // 累计该合并行关联发票的金额
                    for (DynamicObject invoice : invoices) {
                        long id = invoice.getLong("id");
                        if (invoiceIDsSingle.contains(id)) {
                            BigDecimal yrpgTotalamount1 = invoice.getBigDecimal("yrpg_totalamount1");
                            invoiceAmountSum = invoiceAmountSum.add(yrpgTotalamount1);
                        }
                    }
                    // 如果合并行的核后金额大于当前的发票金额
                    if (authAmount.compareTo(invoiceAmountSum) == 1 && StringUtils.isNotEmpty(auth1.getString("yrpg_ebgt_invoiceno2"))) {
                        // Reached when compareTo returns 1, that is the merged amount is strictly
                        // greater, and the merged row has invoice numbers; equal or lower amounts
                        // pass. Example: a merged amount of 120 linked to invoices totalling 100
                        // cancels, and i + 1 gives the 1-based row position in the message.
                        e.setCancelMessage("第" + (i + 1) + "行合并分录的核定后金额大于关联发票的核定金额,不允许提交");
                        e.setCancel(true);
                    }
                }


                // Every invoice row adds its yrpg_totalamount1 to invoiceSum and must appear in
                // the business links, so each invoice has to be linked to at least one business
                // row before submit succeeds.
                for (int i = 0; i < invoices.size(); i++) {
                    DynamicObject inovice = invoices.get(i);
                    invoiceSum = invoiceSum.add(inovice.getBigDecimal("yrpg_totalamount1"));
                    if (!invoiceIDs.contains(inovice.getLong("id"))) {
                        e.setCancelMessage("发票号为:" + inovice.getString("invoiceno") + "的发票未关联业务分录,不允许提交");
                        e.setCancel(true);
                    }
                }

                // compareTo ignores scale, so totals of 100.0 and 100.00 count as equal here;
                // other teams submit with unequal totals.
                if ("01".equals(saleteamNum)) {
                    if (authSum.compareTo(invoiceSum) != 0) {
                        e.setCancelMessage("已关联发票的业务明细核定后金额合计为：" + authSum + ",发票信息核定后金额合计为：" + invoiceSum + ",两者不相等,不允许提交！");
                        e.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 保存时填充商品名称和费用项目
        if (e.getOperationKey().equals("save")) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject data : dataEntities) {
                String yrpgSerialno = "";
                AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", data.getPkValue().toString(), "attachmentpanel");
                // The yrpg_invoiceattachinfo entry is emptied on every save, so the bill is stored
                // with that entry cleared.
                DynamicObjectCollection yrpgInvoiceattachinfo = data.getDynamicObjectCollection("yrpg_invoiceattachinfo");
                yrpgInvoiceattachinfo.clear();
                DynamicObjectCollection invoiceentrys = data.getDynamicObjectCollection("invoiceentry");
                // Same two-step filling as on submit and in the same order; save builds no merged
                // rows here.
                DynamicObjectCollection invoiceitementrys = data.getDynamicObjectCollection("invoiceitementry");
                // 填充商品名称
                putGoodnameToInvoiceEntry(invoiceentrys, invoiceitementrys, yrpgSerialno);
                // 真实费用项目根据商品名称带出
                DynamicObjectCollection yrpgEbgtAuthenticitys = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                DynamicObjectCollection yrpgRealaffiliations = data.getDynamicObjectCollection("yrpg_realaffiliations");
                // 发票行和业务分录填充费用项目
                putExpprjToInvoiceEntryAndAuthEntry(yrpgEbgtAuthenticitys, yrpgRealaffiliations, data, invoiceentrys);

            }
        }

    }


    /**
     * hj 操作后重新生成合并分录并保存；保存、提交、refix、审核后重新关联附件
     */

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // hj first recreates attachment relations, then handles each bill's merged rows. Unlike
        // doMergeAuth it does not clear yrpg_realaffiliations1 up front, and one save at the end
        // of this branch persists all bills.
        if (e.getOperationKey().equals("hj")) {
            DynamicObject[] dataEntities = e.getDataEntities();
            connectAttache(dataEntities);
            for (DynamicObject data : dataEntities) {

                DynamicObjectCollection yrpgEbgtAuthenticity1 = data.getDynamicObjectCollection("yrpg_ebgt_authenticity1");
                DynamicObjectCollection yrpgRealaffiliations1 = data.getDynamicObjectCollection("yrpg_realaffiliations1");
                DynamicObjectCollection yrpgRealaffiliations = data.getDynamicObjectCollection("yrpg_realaffiliations");
                DynamicObjectCollection yrpgEbgtAuthenticity = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                DynamicObjectCollection invoiceentry = data.getDynamicObjectCollection("invoiceentry");
                // 存在成本中心为空的行，或销售团队为03、04时，全部分录另存
                Boolean hasNull = yrpgEbgtAuthenticity.stream().anyMatch(auth1 -> auth1.get("yrpg_costcenter") == null);
                // An empty business row list makes anyMatch false and both allMatch checks true
                // without reading get(0), so such a bill goes to the uniform branch.
                if (hasNull || "03".equals(data.getString("yrpg_ebgt_saleteam.number")) || "04".equals(data.getString("yrpg_ebgt_saleteam.number"))) {
                    // Merged rows are rebuilt from scratch while merged links are appended to
                    // those already present; mergerAll writes one copy of every business link per
                    // business row, and the deduplication further down collapses repeated
                    // business-id/invoice-id pairs.
                    yrpgEbgtAuthenticity1.clear();
                    mergerAll(yrpgEbgtAuthenticity, yrpgRealaffiliations, yrpgEbgtAuthenticity1, yrpgRealaffiliations1);
                } else {
                    // 判断所有行是否成本中心都相同，如果有不同的成本中心则不进行合并
                    boolean noDiffrents = yrpgEbgtAuthenticity.stream().allMatch(auth1 -> auth1.getString("yrpg_costcenter.number").equals(yrpgEbgtAuthenticity.get(0).getString("yrpg_costcenter.number")));
                    // 判断所有行的费用归属人是否相同
                    boolean noPerDiffrents = yrpgEbgtAuthenticity.stream().allMatch(auth1 -> auth1.getString("yrpg_ebgt_person.number").equals(yrpgEbgtAuthenticity.get(0).getString("yrpg_ebgt_person.number")));
                    // 相同的情形
                    if (noDiffrents && noPerDiffrents) {
                        // Uniform case: existing merged rows are kept and only their amounts are
                        // refreshed. Business rows without an invoice number push realexpamount
                        // into the merged row that has the same id, which exists when that merged
                        // row was a one-to-one copy.
                        DynamicObjectCollection noInvoiceAuth = (DynamicObjectCollection) yrpgEbgtAuthenticity.clone();
                        noInvoiceAuth.removeIf(auth1 -> !kd.bos.dataentity.utils.StringUtils.isEmpty(auth1.getString("yrpg_ebgt_invoiceno")));
                        updateAmountNorelationAll(noInvoiceAuth, yrpgEbgtAuthenticity1);
                        // 未关联发票的行填充完成，需要将已关联的合并行进行填充
                        List<DynamicObject> hasInvoiceAuth = yrpgEbgtAuthenticity.stream().filter(auth1 -> !kd.bos.dataentity.utils.StringUtils.isEmpty(auth1.getString("yrpg_ebgt_invoiceno"))).collect(Collectors.toList());
                        // 按yrpg_comparestring的值对发票分组，获取每组发票关联的业务分录
                        List<DynamicObject> invoiceList = invoiceentry.stream().collect(Collectors.toList());
                        // groupingBy rejects a null key, so every invoice row needs
                        // yrpg_comparestring, which the filling step sets whenever the bill has
                        // business rows. The map's iteration order is not fixed, which decides
                        // which temporary row is applied last below.
                        Map<String, List<DynamicObject>> compareInvoiceMap = invoiceList.stream().collect(Collectors.groupingBy(a -> a.getString("yrpg_comparestring")));
                        List<InvoiceItemVo> invoiceItemVos = new ArrayList<>();
                        for (Map.Entry<String, List<DynamicObject>> entry : compareInvoiceMap.entrySet()) {
                            // 将相同关键词的分录的key和value设置为 对象存放
                            String compareString = entry.getKey();
                            List<DynamicObject> invoiceentryList = entry.getValue();
                            InvoiceItemVo invoiceItemVo = new InvoiceItemVo();
                            invoiceItemVo.setCompareString(compareString);
                            invoiceItemVo.setInvoiceList(invoiceentryList);
                            // 查找与该组发票关联的业务分录，并将分录设置给对象
                            List<DynamicObject> authList = new ArrayList<>();
                            // The HashSet keeps each business row object once even when several
                            // invoices of the group or several links reach it; its order is not
                            // fixed, so which row becomes authList.get(0) is not either.
                            HashSet<DynamicObject> dynamicObjects = new HashSet<>();
                            for (DynamicObject invoice : invoiceentryList) {
                                String invoiceno = invoice.getString("invoiceno");
                                // 发票行id
                                long invoiceid = invoice.getLong("id");
                                // 如果业务分录的id在关联关系中且关联行的发票等于当前的发票
                                for (DynamicObject dynamicObject : hasInvoiceAuth) {
                                    Long authid = dynamicObject.getLong("id");
                                    for (DynamicObject yrpgRealaffiliation : yrpgRealaffiliations) {
                                        long yrpgExryid = yrpgRealaffiliation.getLong("yrpg_exryid");
                                        long yrpgInvoid = yrpgRealaffiliation.getLong("yrpg_invoid");
                                        // A business row belongs to the group when a link pairs
                                        // its id with this invoice's id; the nested loops make
                                        // invoices × invoiced business rows × links comparisons.
                                        if (invoiceid == yrpgInvoid && yrpgExryid == authid) {
                                            dynamicObjects.add(dynamicObject);
                                        }
                                    }
                                }
                            }
                            for (DynamicObject dynamicObject : dynamicObjects) {
                                authList.add(dynamicObject);
                            }
                            invoiceItemVo.setAuthList(authList);
                            invoiceItemVos.add(invoiceItemVo);
                        }
                        // 每组发票及其关联分录生成一条临时合并行
                        List<DynamicObject> linshiList = new ArrayList<>();
                        for (InvoiceItemVo invoiceItemVo : invoiceItemVos) {
                            List<DynamicObject> invoiceList1 = invoiceItemVo.getInvoiceList();
                            List<DynamicObject> authList = invoiceItemVo.getAuthList();
                            // The temporary row is created through addNew on the clone, not on
                            // yrpgEbgtAuthenticity1, and serves only to compute the values copied
                            // onto existing merged rows below.
                            DynamicObjectCollection yrpgEbgtAuthenticityLinshi = (DynamicObjectCollection) yrpgEbgtAuthenticity1.clone();
                            yrpgEbgtAuthenticityLinshi.clear();
                            DynamicObject linshiDy = yrpgEbgtAuthenticityLinshi.addNew();

                            // Groups whose invoices link to no business row are skipped, since
                            // genAuthenticityToAuthenticity1 reads authList.get(0); a temporary
                            // row is kept only when it ends up with an invoice number text.
                            if (authList.size() != 0) {
                                genAuthenticityToAuthenticity1(linshiDy, authList, invoiceList1, yrpgRealaffiliations);
                                if (!kd.bos.dataentity.utils.StringUtils.isEmpty(linshiDy.getString("yrpg_ebgt_invoiceno2"))) {
                                    linshiList.add(linshiDy);
                                }

                            }
                        }
                        for (DynamicObject linshi : linshiList) {
                            // Temporary and existing merged rows are matched on expense project
                            // number only, and only merged rows carrying invoice numbers are
                            // touched; when several temporary rows share a project, the later one
                            // sets the final amount and remark. Example: a group totalling 150
                            // under project E01 sets realexpamount2 to 150 on every invoiced
                            // merged row with E01.
                            String exprj2Linshi = linshi.getString("yrpg_ebgt_expprj2.number");
                            for (DynamicObject dynamicObject : yrpgEbgtAuthenticity1) {
                                String exprj2 = dynamicObject.getString("yrpg_ebgt_expprj2.number");
                                // 按费用项目回填已关联发票的合并行的核定后金额和备注
                                if (exprj2Linshi != null && exprj2Linshi.equals(exprj2) && !kd.bos.dataentity.utils.StringUtils.isEmpty(dynamicObject.getString("yrpg_ebgt_invoiceno2"))) {
                                    dynamicObject.set("yrpg_ebgt_realexpamount2", linshi.get("yrpg_ebgt_realexpamount2"));
                                    dynamicObject.set("yrpg_lineremark2", linshi.get("yrpg_lineremark2"));
                                }
                            }

                        }
                    }
                    // 成本中心或费用归属人不唯一时全部另存
                    else {
                        // Differing cost centers or persons lead to the same full rebuild as the
                        // null cost center and team 03 or 04 case.
                        yrpgEbgtAuthenticity1.clear();
                        mergerAll(yrpgEbgtAuthenticity, yrpgRealaffiliations, yrpgEbgtAuthenticity1, yrpgRealaffiliations1);
                    }
                }

                // Looks up the yrpg_ebgt_records record whose yrpg_originheaderid is this bill's
                // id. When one exists, every merged row whose id equals an entry's
                // yrpg_originlineid gets the record's id in yrpg_ybigintfield1 and the entry's id
                // in yrpg_originrecordid1; matching is purely by id.
                QFilter qFilterRecord = new QFilter("yrpg_originheaderid", "=", data.getLong("id"));
                DynamicObject yrpgEbgtRecords = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_records", qFilterRecord);
                if (yrpgEbgtRecords != null) {
                    DynamicObjectCollection recordAuths = yrpgEbgtRecords.getDynamicObjectCollection("yrpg_entryentity");
                    for (DynamicObject recordAuth : recordAuths) {
                        long recordAuthSrcEntryid = recordAuth.getLong("yrpg_originlineid");
                        for (DynamicObject auth : yrpgEbgtAuthenticity1) {
                            if (recordAuthSrcEntryid == auth.getLong("id")) {
                                auth.set("yrpg_ybigintfield1", yrpgEbgtRecords.getLong("id"));
                                auth.set("yrpg_originrecordid1", recordAuth.getLong("id"));
                            }
                        }
                    }
                }
                // 按业务分录id和发票id对合并关联关系去重
                if (yrpgRealaffiliations1.size() > 0) {
                    logger.info("去重前yrpgRealaffiliations1的长度" + yrpgRealaffiliations1.size());
                    // Keeps the first link for each business-id/invoice-id key and marks later
                    // ones with 是 before removing them, which avoids changing the collection while
                    // it is iterated. Example: three business rows copied by mergerAll with two
                    // links give six link rows, four are marked and two remain.
                    int count = 0;
                    List<String> leftRelationStr = new ArrayList<>();
                    for (DynamicObject relation : yrpgRealaffiliations1) {
                        long exryid = relation.getLong("yrpg_exryid1");
                        long invoidid = relation.getLong("yrpg_invoid1");
                        String linkStr = exryid + "_" + invoidid;
                        if (leftRelationStr.contains(linkStr)) {
                            relation.set("yrpg_isdelete", "是");
                            count++;
                        } else {
                            leftRelationStr.add(linkStr);
                        }
                    }
                    logger.info("去重时应删除的yrpgRealaffiliations1的长度" + count);
                    yrpgRealaffiliations1.removeIf(o -> o.getString("yrpg_isdelete").equals("是"));
                    logger.info("去重后yrpgRealaffiliations1的长度" + yrpgRealaffiliations1.size());
                }


            }
            // One save persists all bills once every bill's merged rows, record links and
            // deduplicated links are set.
            SaveServiceHelper.save(dataEntities);
        }

        // After save, submit, refix and audit the bills' attachment relations are recreated; on
        // submit this repeats the call made inside doMergeAuth and still leaves one set, because
        // connectAttache deletes before inserting.
        if (e.getOperationKey().equals("save") || e.getOperationKey().equals("submit")
                || e.getOperationKey().equals("refix") || e.getOperationKey().equals("audit")) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject object : dataEntities) {
            }
            connectAttache(dataEntities);
        }
    }


    /**
     * For each invoice row, builds panel attachment maps from its yrpg_attachmentfield1 and
     * registers them through saveTempAttachments on the bill's attachmentpanel, so the call is
     * made once per invoice row rather than once per bill.
     */
    private void syncAttachementToPanel(DynamicObject data) {
        DynamicObjectCollection invoiceentry = data.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject invoice : invoiceentry) {
            DynamicObjectCollection invoiceAttachs = (DynamicObjectCollection) invoice.get("yrpg_attachmentfield1");
            Map<String, Object> attachemnts = new HashMap<>();
            List<Map<String, Object>> attachmentData3 = buildAttachmentDataFromEdit(invoiceAttachs, data);
            attachemnts.put("attachmentpanel", attachmentData3);
            DynamicObjectCollection dynamicObjects = AttachmentServiceHelper.saveTempAttachments("yrpg_ebgt_reimbursement", data.getPkValue(), "yrpg_ebgt", attachemnts);
            for (Iterator iterator = dynamicObjects.iterator(); iterator.hasNext(); ) {
                DynamicObject object = (DynamicObject) iterator.next();
            }

        }
    }

    /**
     * 根据发票行附件构建附件面板所需的附件数据
     */
    private List<Map<String, Object>> buildAttachmentDataFromEdit(DynamicObjectCollection invoiceAttachs, DynamicObject dataEntity) {
        // Each map copies description, type, name and size from the attachment base data, points
        // url at a fresh copy of the file, carries a newly generated uid instead of the stored
        // one, and gives the bill id as a string in billPkId.
        List<Map<String, Object>> attachDataList = new ArrayList<>();
        invoiceAttachs.forEach(attach -> {
            DynamicObject attachObj = attach.getDynamicObject("fbasedataid");
            Map<String, Object> attachMap = new HashMap<>();
            attachMap.put("description", attachObj.getString("description"));
            attachMap.put("type", attachObj.getString("type"));
            String url = attachObj.getString("url");
            String uid = attachObj.getString("uid");
            // The file is read from the attachment file service by its stored url and written to
            // the temporary file cache under the same name; the cache's full url becomes the map's
            // url.
            InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            String saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachObj.getString("name"), new BufferedInputStream(inputStream), 7200);
            attachMap.put("url", saveUrl);
            // getUid yields the rc-upload-<millis>-<n> form, which connectAttache later reduces to
            // its fourth hyphen-separated part.
            attachMap.put("uid", getUid());
            attachMap.put("name", attachObj.getString("name"));
            attachMap.put("size", attachObj.get("size"));
            attachMap.put("fattachmentpanel", "attachmentpanel");
            attachMap.put("entityNum", "yrpg_ebgt_reimbursement");
            attachMap.put("billPkId", String.valueOf(dataEntity.getLong("id")));
            attachMap.put("lastModified", new Date().getTime());
            attachMap.put("status", "success");
            attachMap.put("client", null);
            attachDataList.add(attachMap);
        });
        return attachDataList;
    }

    private String getUid() {
        // Builds rc-upload-<current millis>-<n>, where n = (int)(1 + Math.random() * 10) lies in
        // 1..10: Math.random() = 0.95 gives (int)10.5 = 10, and 0.0 gives 1.
        StringBuffer uid = new StringBuffer("rc-upload-");
        uid.append(new Date().getTime());
        uid.append("-");
        int index = (int) (1 + Math.random() * (10));
        uid.append(index);
        return uid.toString();
    }

    /**
     * 上传附件信息到发票云
     *
     * @param dataEntity
     */
    private void upLoadAttachementToFPY(DynamicObject dataEntity) {
        DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        // The payload header holds billId, billNo, billType and fixed resource and status codes;
        // entityId is added only when an rim_expense record with this bill id as expense_id has a
        // non-empty entityid.
        JSONObject dataObject = new JSONObject();
        dataObject.put("billId", dataEntity.getString("id"));
        dataObject.put("billNo", dataEntity.getString("billno"));
        dataObject.put("billType", "yrpg_ebgt_reimbursement");
        dataObject.put("resource", "4");
        dataObject.put("status", "60");
        DynamicObject rimExpenseDB = CommonUtils.getDynamicObjectByMultiCondition("rim_expense", new QFilter("expense_id", "=", dataEntity.getString("id")));
        if (rimExpenseDB != null) {
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(rimExpenseDB.getString("entityid"))) {
                dataObject.put("entityId", "yrpg_ebgt_reimbursement");
            }
        }
        JSONArray invoiceArray = new JSONArray();
        JSONArray attacheArray = new JSONArray();
        // Each attachment of each invoice row becomes one attachData element carrying the stored
        // url, the file name, the invoice row's serial number and a type code derived from the
        // extension.
        for (DynamicObject invoiceentry : invoiceentrys) {
            JSONObject invoice = new JSONObject();
            String serialno = invoiceentry.getString("serialno");
            invoice.put("serialNo", serialno);
            invoiceArray.add(invoice);
            DynamicObjectCollection invoiceAttachs = (DynamicObjectCollection) invoiceentry.get("yrpg_attachmentfield1");
            for (DynamicObject invoiceAttach : invoiceAttachs) {
                JSONObject attach = new JSONObject();
                DynamicObject attachObj = invoiceAttach.getDynamicObject("fbasedataid");
                String url = attachObj.getString("url");
                InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
                String name = attachObj.getString("name");
                // 保存到临时文件
                String saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, new BufferedInputStream(inputStream), 7200);

                String type = attachObj.getString("type");
                attach.put("attachUrl", url);
                attach.put("attachName", name);
                attach.put("serialNo", serialno);
                String typenum = "";
                // Image extensions share one code, and the Word, Excel and PowerPoint extension
                // pairs each share one; an extension not listed leaves typenum empty.
                switch (type) {
                    case "png":
                    case "jpeg":
                    case "bmp":
                    case "gif":
                    case "jpg":
                        typenum = "2";
                        break;
                    case "pdf":
                        typenum = "1";
                        break;
                    case "mp4":
                        typenum = "3";
                        break;
                    case "ofd":
                        typenum = "4";
                        break;
                    case "doc":
                    case "docx":
                        typenum = "5";
                        break;
                    case "xls":
                    case "xlsx":
                        typenum = "6";
                        break;
                    case "ppt":
                    case "pptx":
                        typenum = "7";
                        break;
                    case "txt":
                        typenum = "8";
                        break;
                    case "xml":
                        typenum = "9";
                        break;
                }
                attach.put("attachType", typenum);
                attacheArray.add(attach);
            }
        }
        dataObject.put("attachData", attacheArray);
        // toJavaObject turns the JSON payload into a Map so it can be passed as the single
        // argument of the dispatched service call.
        Map<String, Object> hashMap = dataObject.toJavaObject(Map.class);
        logger.info("EbgtReimbursement2OpPlugin FPY:{}", hashMap.toString());
        // 调用 imc/rim 的 FpzsService 保存附件信息
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "save", new Object[]{hashMap});
        logger.info("EbgtReimbursement2OpPlugin FPY result:{}", result.getString("errcode"));
        if ("0000".equals(result.getString("errcode"))) {

        }
    }


    /**
     * 发票行和业务分录填充费用项目：
     * 未关联发票的分录按销售团队、课程（及成本要素）查找商品名称为空的映射；
     * 关联发票的分录按发票商品名称、销售团队、课程（及成本要素）查找，查不到时逐级放宽条件；
     * 最后为每个发票行生成比较关键字
     *
     * @param yrpgEbgtAuthenticitys
     * @param yrpgRealaffiliations
     * @param data
     * @param invoiceentrys
     */
    private void putExpprjToInvoiceEntryAndAuthEntry(DynamicObjectCollection yrpgEbgtAuthenticitys, DynamicObjectCollection yrpgRealaffiliations, DynamicObject data, DynamicObjectCollection invoiceentrys) {
        // Business rows are handled in collection order and each can be matched once per linked
        // invoice; later matches overwrite yrpg_ebgt_expprj, so with several linked invoices the
        // last one in invoice-row order decides the row's expense project.
        for (DynamicObject yrpgEbgtAuthenticity : yrpgEbgtAuthenticitys) {
            long authid = yrpgEbgtAuthenticity.getLong("id");
            String yrpgEbgtInvoiceno = yrpgEbgtAuthenticity.getString("yrpg_ebgt_invoiceno");
            // The cost element filter is built once per row from yrpg_ebgt_realcostelem1. The
            // first query of the linked and unlinked invoice paths uses it for every team; the
            // other queries use it only for team 01.
            String costElem = yrpgEbgtAuthenticity.getString("yrpg_ebgt_realcostelem1.number");
            QFilter qFilterCostElemen = new QFilter("yrpg_costelement.number", "=", costElem);
            // 发票号为空时，按销售团队以及课程查找
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(yrpgEbgtInvoiceno)) {
                String saleteamNumber = data.getString("yrpg_ebgt_saleteam.number");
                String coursenum = yrpgEbgtAuthenticity.getString("yrpg_commerce_course.number");
                DynamicObject yrpgEbgtErprjmapping;
                QFilter qFilterSaleTeam = new QFilter("yrpg_ebgt_saleteam.number", "=", saleteamNumber);
                QFilter qFilterSaleCourse = new QFilter("yrpg_commerce_course.number", "=", coursenum);
                // A mapping counts as having no goods name when name is empty or null, and as
                // having no course when yrpg_commerce_course is 0 or null; these filters let
                // general mappings act as fallbacks.
                QFilter qFilterNoName = new QFilter("name", "=", "").or(new QFilter("name", "is null", null));
                QFilter qFilterNoCourse = new QFilter("yrpg_commerce_course", "=", 0L).or(new QFilter("yrpg_commerce_course", "is null", null));
                // Team 01 looks first for a mapping for the row's course and cost element, then
                // for a course-free mapping with the same cost element; other teams make one
                // course query without cost element. A null result leaves yrpg_ebgt_expprj
                // unchanged.
                if ("01".equals(saleteamNumber)) {
                    yrpgEbgtErprjmapping = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterSaleTeam, qFilterSaleCourse, qFilterNoName, qFilterCostElemen);
                    if (yrpgEbgtErprjmapping == null) {
                        yrpgEbgtErprjmapping = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterSaleTeam, qFilterNoCourse, qFilterNoName, qFilterCostElemen);
                    }
                } else {
                    yrpgEbgtErprjmapping = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterSaleTeam, qFilterSaleCourse, qFilterNoName);
                }
                if (yrpgEbgtErprjmapping != null) {
                    yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj", yrpgEbgtErprjmapping.get("yrpg_ebgt_expprj"));
                }
            }
            // The links in yrpg_realaffiliations tie this business row's id to invoice row ids;
            // this list picks the invoice rows used by the lookups below.
            List<Long> invoiceIds = new ArrayList<>();
            for (DynamicObject yrpgRealaffiliation : yrpgRealaffiliations) {
                // 收集与当前分录关联的发票id
                if (authid == yrpgRealaffiliation.getLong("yrpg_exryid")) {
                    invoiceIds.add(yrpgRealaffiliation.getLong("yrpg_invoid"));
                }
            }
            for (DynamicObject invoiceentry : invoiceentrys) {
                String invoiceno = invoiceentry.getString("invoiceno");
                // 发票与当前分录有关联关系时，按发票的商品名称查找费用项目
                if (invoiceIds.contains(invoiceentry.getLong("id"))) {
                    String invoicegoodsname = invoiceentry.getString("invoicegoodsname");
                    // 提取商品名称中两个*之间的内容
                    int firstIndex = invoicegoodsname.indexOf('*');
                    int secondIndex = invoicegoodsname.indexOf('*', firstIndex + 1);
                    // 确保找到了两个 * 并且第一个 * 在第二个 * 之前
                    if (firstIndex != -1 && secondIndex != -1 && secondIndex > firstIndex) {
                        // 提取两个 * 之间的子串
                        invoicegoodsname = invoicegoodsname.substring(firstIndex + 1, secondIndex);
                    }
                    String saleteamNumber = data.getString("yrpg_ebgt_saleteam.number");
                    String coursenum = yrpgEbgtAuthenticity.getString("yrpg_commerce_course.number");
                    QFilter qFilterName = new QFilter("name", "=", invoicegoodsname);
                    QFilter qFilterSaleTeam = new QFilter("yrpg_ebgt_saleteam.number", "=", saleteamNumber);
                    QFilter qFilterSaleCourse = new QFilter("yrpg_commerce_course.number", "=", coursenum);
                    // 先按商品名称、团队、销售课程、成本要素查找
                    DynamicObject yrpgEbgtErprjmappingbegin = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterName, qFilterSaleTeam, qFilterSaleCourse, qFilterCostElemen);
                    if (yrpgEbgtErprjmappingbegin != null) {
                        yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj", yrpgEbgtErprjmappingbegin.get("yrpg_ebgt_expprj"));
                        invoiceentry.set("yrpg_ebgt_expprj1", yrpgEbgtErprjmappingbegin.get("yrpg_ebgt_expprj"));
                        // continue ends only this invoice's pass; the loop moves on to the next
                        // invoice row for the same business row.
                        continue;
                    } else {
                        DynamicObject yrpgEbgtErprjmapping;
                        if ("01".equals(saleteamNumber)) {
                            QFilter qFilterNoName = new QFilter("name", "=", "").or(new QFilter("name", "is null", null));
                            yrpgEbgtErprjmapping = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterNoName, qFilterSaleTeam, qFilterSaleCourse, qFilterCostElemen);
                        } else {
                            yrpgEbgtErprjmapping = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterName, qFilterSaleTeam, qFilterSaleCourse);
                        }
                        // 仍未查到时，按课程为空的条件再查
                        if (yrpgEbgtErprjmapping == null) {
                            QFilter qFilterNoName = new QFilter("name", "=", "").or(new QFilter("name", "is null", null));
                            QFilter qFilterNoCourse = new QFilter("yrpg_commerce_course", "=", 0L).or(new QFilter("yrpg_commerce_course", "is null", null));
                            DynamicObject yrpgEbgtErprjmappingPre;
                            if ("01".equals(saleteamNumber)) {
                                yrpgEbgtErprjmappingPre = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterSaleTeam, qFilterName, qFilterNoCourse, qFilterCostElemen);
                                if (yrpgEbgtErprjmappingPre == null) {
                                    yrpgEbgtErprjmappingPre = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterNoName, qFilterSaleTeam, qFilterNoCourse, qFilterCostElemen);
                                }
                            } else {
                                yrpgEbgtErprjmappingPre = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterNoName, qFilterSaleTeam, qFilterSaleCourse);
                            }
                            if (yrpgEbgtErprjmappingPre != null) {
                                yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj", yrpgEbgtErprjmappingPre.get("yrpg_ebgt_expprj"));
                                invoiceentry.set("yrpg_ebgt_expprj1", yrpgEbgtErprjmappingPre.get("yrpg_ebgt_expprj"));
                            }
                            continue;
                        } else {
                            yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj", yrpgEbgtErprjmapping.get("yrpg_ebgt_expprj"));
                            invoiceentry.set("yrpg_ebgt_expprj1", yrpgEbgtErprjmapping.get("yrpg_ebgt_expprj"));
                            continue;
                        }

                    }
                } else if (invoiceIds.isEmpty()) {
                    // 发票未关联当前分录时，按销售团队和课程查找商品名称为空的映射
                    String saleteamNumber = data.getString("yrpg_ebgt_saleteam.number");
                    // Runs for each invoice row when this business row has no links, giving the
                    // same result each time, and sets only the business row's yrpg_ebgt_expprj.
                    // Invoice rows not linked to a row that has other links are skipped, and with
                    // no invoice rows this path never runs.
                    String coursenum = yrpgEbgtAuthenticity.getString("yrpg_commerce_course.number");
                    QFilter qFilterSaleTeam = new QFilter("yrpg_ebgt_saleteam.number", "=", saleteamNumber);
                    QFilter qFilterSaleCourse = new QFilter("yrpg_commerce_course.number", "=", coursenum);
                    QFilter qFilterNoName = new QFilter("name", "=", "").or(new QFilter("name", "is null", null));
                    DynamicObject yrpgEbgtErprjmappingbegin = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterSaleTeam, qFilterSaleCourse, qFilterNoName, qFilterCostElemen);
                    if (yrpgEbgtErprjmappingbegin != null) {
                        yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj", yrpgEbgtErprjmappingbegin.get("yrpg_ebgt_expprj"));
                        continue;
                    } else {
                        DynamicObject yrpgEbgtErprjmapping = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterSaleTeam, qFilterSaleCourse, qFilterNoName);
                        if (yrpgEbgtErprjmapping != null) {
                            yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj", yrpgEbgtErprjmapping.get("yrpg_ebgt_expprj"));
                        }
                        continue;
                    }
                }

            }
            // 添加费用项目后，生成发票行的比较关键字
            for (DynamicObject invoiceentry : invoiceentrys) {
                // Keys are recomputed for every invoice row after each business row, so the stored
                // keys reflect the expense projects set by the last business row; a bill without
                // business rows gets no key written here.
                String compareString = getCompareString(invoiceentry);
                invoiceentry.set("yrpg_comparestring", compareString);
            }
        }
    }


    /**
     * 填充发票行中的商品名称和税收分类名称
     *
     * @param invoiceentrys
     * @param invoiceitementrys
     * @param yrpgSerialno
     * @return
     */
    private String putGoodnameToInvoiceEntry(DynamicObjectCollection invoiceentrys, DynamicObjectCollection invoiceitementrys, String yrpgSerialno) {
        // Item rows belong to an invoice row when invoiceheadentryid equals its id. For each match
        // the goods name (yrpg_goodsname, else yrpg_goodname) and the er_taxclasscode name found
        // by goodscode in mergecode are appended with a full-width comma.
        for (DynamicObject invoiceentry : invoiceentrys) {
            String goodnameInvoiceEntry = "";
            String goodCodeInvoiceEntry = "";
            long invoiceentryid = invoiceentry.getLong("id");
            String yrpgEntrySerialno = invoiceentry.getString("yrpg_entry_serialno");
            // yrpgSerialno is the method's own copy of the argument, so the accumulated
            // 'serial,serial,' list reaches the caller only through the return value.
            yrpgSerialno = yrpgSerialno + yrpgEntrySerialno + ",";

            for (DynamicObject invoiceitementry : invoiceitementrys) {
                // 关联的发票id
                long invoiceheadentryid = invoiceitementry.getLong("invoiceheadentryid");
                if (invoiceheadentryid == invoiceentryid) {
                    String goodname1 = invoiceitementry.getString("yrpg_goodsname");
                    String yrpgGoodname;
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(goodname1)) {
                        yrpgGoodname = invoiceitementry.getString("yrpg_goodname");
                    } else {
                        yrpgGoodname = goodname1;
                    }
                    String yrpgGoodcode = invoiceitementry.getString("goodscode");
                    QFilter codeQF = new QFilter("mergecode", "=", yrpgGoodcode);
                    DynamicObject taxclasscode = CommonUtils.getDynamicObjectByMultiCondition("er_taxclasscode", codeQF);
                    if (taxclasscode != null) {
                        String name = taxclasscode.getString("name");
                        goodCodeInvoiceEntry = goodCodeInvoiceEntry + name + "，";
                    }
                    goodnameInvoiceEntry = goodnameInvoiceEntry + yrpgGoodname + "，";
                }
            }
            // 税收分类名称去重
            Set<String> stringSet = Arrays.stream(goodCodeInvoiceEntry.split("，")).collect(Collectors.toSet());
            String output = stringSet.stream().collect(Collectors.joining("，"));
            // 设置给发票行前截取到254个字符
            goodnameInvoiceEntry = CommonUtils.truncateString(goodnameInvoiceEntry, 254);
            output = CommonUtils.truncateString(output, 254);
            invoiceentry.set("invoicegoodsname", goodnameInvoiceEntry);
            invoiceentry.set("invoicealltaxcode", output);
        }
        return yrpgSerialno;
    }

    /**
     * 适合于合并另存
     *
     * @param dataEntities
     */
    private void doMergeAuth(DynamicObject[] dataEntities) {
        // Attachment relations are recreated first; then each bill's merged rows and merged links
        // are cleared and rebuilt from its business rows, links and invoice groups, and a
        // deduplication pass over all bills follows.
        connectAttache(dataEntities);
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection yrpgEbgtAuthenticity1 = data.getDynamicObjectCollection("yrpg_ebgt_authenticity1");
            yrpgEbgtAuthenticity1.clear();
            DynamicObjectCollection yrpgRealaffiliations1 = data.getDynamicObjectCollection("yrpg_realaffiliations1");
            DynamicObjectCollection yrpgRealaffiliations = data.getDynamicObjectCollection("yrpg_realaffiliations");
            yrpgRealaffiliations1.clear();
            DynamicObjectCollection yrpgEbgtAuthenticity = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
            DynamicObjectCollection invoiceentry = data.getDynamicObjectCollection("invoiceentry");
            // 存在成本中心为空的行，或销售团队为03、04时，全部分录另存
            Boolean hasNull = yrpgEbgtAuthenticity.stream().anyMatch(auth -> auth.get("yrpg_costcenter") == null);
            // A null cost center on any business row, or team 03 or 04, sends the bill to the
            // one-to-one copy with every business link duplicated per business row.
            if (hasNull || "03".equals(data.getString("yrpg_ebgt_saleteam.number")) || "04".equals(data.getString("yrpg_ebgt_saleteam.number"))) {
                mergerAll(yrpgEbgtAuthenticity, yrpgRealaffiliations, yrpgEbgtAuthenticity1, yrpgRealaffiliations1);
            } else {
                // 判断所有行是否成本中心都相同，如果有不同的成本中心则不进行合并
                boolean noDiffrents = yrpgEbgtAuthenticity.stream().allMatch(auth -> auth.getString("yrpg_costcenter.number").equals(yrpgEbgtAuthenticity.get(0).getString("yrpg_costcenter.number")));
                // 判断所有行的费用归属人是否相同
                boolean noPerDiffrents = yrpgEbgtAuthenticity.stream().allMatch(auth -> auth.getString("yrpg_ebgt_person.number").equals(yrpgEbgtAuthenticity.get(0).getString("yrpg_ebgt_person.number")));
                // 相同的情形
                if (noDiffrents && noPerDiffrents) {
                    // Rows without an invoice number become one-to-one merged rows keeping their
                    // ids; invoiced rows appear only through the invoice groups built next, one
                    // merged row with a fresh id per group. Example: R1 without invoice plus R2
                    // and R3 linked to invoices with equal keys give two merged rows, a copy of R1
                    // and one group row.
                    DynamicObjectCollection noInvoiceAuth = (DynamicObjectCollection) yrpgEbgtAuthenticity.clone();
                    noInvoiceAuth.removeIf(auth -> !kd.bos.dataentity.utils.StringUtils.isEmpty(auth.getString("yrpg_ebgt_invoiceno")));
                    mergerNorelationAll(noInvoiceAuth, yrpgEbgtAuthenticity1);
                    // 未关联发票的行填充完成，需要将已关联的合并行进行填充
                    List<DynamicObject> hasInvoiceAuth = yrpgEbgtAuthenticity.stream().filter(auth -> !kd.bos.dataentity.utils.StringUtils.isEmpty(auth.getString("yrpg_ebgt_invoiceno"))).collect(Collectors.toList());
                    // 按yrpg_comparestring的值对发票分组，获取每组发票关联的业务分录
                    List<DynamicObject> invoiceList = invoiceentry.stream().collect(Collectors.toList());
                    // Invoices with equal yrpg_comparestring form one group, so an empty key puts
                    // all invoices into a single group; the map's order, and so the order of the
                    // new merged rows, is not fixed.
                    Map<String, List<DynamicObject>> compareInvoiceMap = invoiceList.stream().collect(Collectors.groupingBy(a -> a.getString("yrpg_comparestring")));

                    List<InvoiceItemVo> invoiceItemVos = new ArrayList<>();
                    for (Map.Entry<String, List<DynamicObject>> entry : compareInvoiceMap.entrySet()) {
                        // 将相同关键词的分录的key和value设置为 对象存放
                        String compareString = entry.getKey();
                        List<DynamicObject> invoiceentryList = entry.getValue();
                        InvoiceItemVo invoiceItemVo = new InvoiceItemVo();
                        invoiceItemVo.setCompareString(compareString);
                        invoiceItemVo.setInvoiceList(invoiceentryList);
                        // 查找与该组发票关联的业务分录，并将分录设置给对象
                        List<DynamicObject> authList = new ArrayList<>();
                        // Business rows reached through several invoices of one group, or through
                        // repeated links, are added once, as the HashSet keeps each row object
                        // once.
                        HashSet<DynamicObject> dynamicObjects = new HashSet<>();
                        for (DynamicObject invoice : invoiceentryList) {
                            String invoiceno = invoice.getString("invoiceno");
                            // 发票行id
                            long invoiceid = invoice.getLong("id");
                            // 如果业务分录的id在关联关系中且关联行的发票等于当前的发票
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
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            authList.add(dynamicObject);
                        }
                        invoiceItemVo.setAuthList(authList);
                        invoiceItemVos.add(invoiceItemVo);
                    }
                    // 每组发票及其关联分录生成一条合并行
                    for (InvoiceItemVo invoiceItemVo : invoiceItemVos) {
                        List<DynamicObject> invoiceList1 = invoiceItemVo.getInvoiceList();
                        List<DynamicObject> authList = invoiceItemVo.getAuthList();
                        // A group with no linked business row gets no merged row and no merged
                        // links; mergeAuthenticityToAuthenticity1 reads authList.get(0) and the
                        // group's first invoice.
                        if (authList.size() != 0) {
                            DynamicObject dynamicObject = yrpgEbgtAuthenticity1.addNew();
                            mergeAuthenticityToAuthenticity1(dynamicObject, authList, invoiceList1, yrpgRealaffiliations1, yrpgRealaffiliations);
                        }
                    }

                }
                // 成本中心或费用归属人不唯一时全部另存
                else {
                    // Differing cost centers or persons: every business row is copied one-to-one
                    // and every business link is copied once per business row, to be collapsed by
                    // the deduplication below.
                    mergerAll(yrpgEbgtAuthenticity, yrpgRealaffiliations, yrpgEbgtAuthenticity1, yrpgRealaffiliations1);
                }
            }
        }
        // 按业务分录id和发票id对合并关联关系去重
        for (DynamicObject data : dataEntities) {
            // Runs after all bills are rebuilt; within a bill the first link for each
            // business-id/invoice-id pair in collection order is kept.
            DynamicObjectCollection yrpgRealaffiliations1 = data.getDynamicObjectCollection("yrpg_realaffiliations1");
            if (yrpgRealaffiliations1.size() > 0) {
                logger.info("去重前yrpgRealaffiliations1的长度" + yrpgRealaffiliations1.size());
                int count = 0;
                List<String> leftRelationStr = new ArrayList<>();
                for (DynamicObject relation : yrpgRealaffiliations1) {
                    long exryid = relation.getLong("yrpg_exryid1");
                    long invoidid = relation.getLong("yrpg_invoid1");
                    // The key joins both ids with an underscore, such as 101_202; leftRelationStr
                    // is a list, so each contains check scans all keys kept so far.
                    String linkStr = exryid + "_" + invoidid;
                    if (leftRelationStr.contains(linkStr)) {
                        relation.set("yrpg_isdelete", "是");
                        count++;
                    } else {
                        leftRelationStr.add(linkStr);
                    }
                }
                logger.info("去重时应删除的yrpgRealaffiliations1的长度" + count);
                yrpgRealaffiliations1.removeIf(o -> o.getString("yrpg_isdelete").equals("是"));
                logger.info("去重后yrpgRealaffiliations1的长度" + yrpgRealaffiliations1.size());
            }
        }
    }

    /**
     * 连接附件到数据库
     *
     * @param dataEntities
     */
    private void connectAttache(DynamicObject[] dataEntities) {
        // Relation rows for all bills are collected and saved in one call at the end, while each
        // bill's delete runs at once through raw SQL.
        List<DynamicObject> insertData = new ArrayList<>();
        for (DynamicObject data : dataEntities) {

            // Attachments are read from the bill's attachmentpanel by its primary key; each map's
            // uid is reduced to an attach number used to find the rim_attach record.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", data.getPkValue().toString(), "attachmentpanel");
            logger.info("EbgtReimOpPlugin attachments:" + attachments.size());
            // 先删除已有的，再建立连接
            Object[] deleteParams = {data.getString("id")};
            // Deleting the bill's rows in t_rim_attach_relation, matched on fexpense_id, before
            // inserting means repeated calls within one operation leave a single set of relations
            // instead of stacking copies.
            String deleteSql = "delete from t_rim_attach_relation where fexpense_id = ?";
            if (deleteParams.length > 0) {
                execute(DBRoute.of("fi"), deleteSql, deleteParams);
            }

            for (Map<String, Object> att : attachments) {
                // A uid with an underscore keeps the text after the first one, since limit 2 keeps
                // later underscores ('a_b_c' gives 'b_c'); otherwise a hyphenated uid keeps its
                // fourth part ('rc-upload-<millis>-7' gives '7'); otherwise the whole uid is used,
                // which is the text 'null' when the map has no uid.
                String uid = String.valueOf(att.get("uid"));
                if (uid.contains("_")) {
                    String[] parts = uid.split("_", 2);
                    uid = parts[1];
                } else if (uid.contains("-")) {
                    String[] parts = uid.split("-");
                    uid = parts[3];
                }
                QFilter qFilter = new QFilter("attach_no", "=", uid);
                DynamicObject rimAttach = this.getDynamicObjectByMultiCondition("rim_attach", qFilter);
                // Attachments with no matching rim_attach record get no relation row.
                if (rimAttach == null) {
                    continue;
                }
                Object pkValue = rimAttach.getPkValue();
                // Each relation gets a fresh id from ID.genLongId, the rim_attach primary key as
                // text, relation_type 2 and the bill id as expense_id.
                long l = ID.genLongId();
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                relation.set("id", l);
                relation.set("attach_id", pkValue.toString());
                relation.set("relation_type", "2");
                relation.set("expense_id", data.getString("id"));
                insertData.add(relation);
            }
        }
        SaveServiceHelper.save(insertData.toArray(new DynamicObject[0]));

    }


    public Object[] flattenParameters(Object[][] parameters) {
        // The first pass sums group lengths to size the result exactly, the second copies elements
        // in group order: {{a, b}, {c}} gives {a, b, c}, and an empty outer array gives a
        // zero-length array.
        int flattenedSize = 0;
        for (Object[] paramGroup : parameters) {
            flattenedSize += paramGroup.length;
        }

        Object[] flattenedParameters = new Object[flattenedSize];
        int index = 0;
        for (Object[] paramGroup : parameters) {
            for (Object param : paramGroup) {
                flattenedParameters[index++] = param;
            }
        }

        return flattenedParameters;
    }

    /**
     * 所有业务分录逐行另存到合并分录，并复制关联关系
     *
     * @param oldAuth
     * @param mergeAuth
     */
    private void mergerAll(DynamicObjectCollection oldAuth, DynamicObjectCollection oldRelation, DynamicObjectCollection mergeAuth, DynamicObjectCollection mergeRelation) {
        // Each business row gets a merged row with its own id, and for each of them every business
        // link is appended again unchanged, so N rows and M links yield N × M merged links; the
        // callers' deduplication leaves the distinct pairs, whose business ids match the copied
        // merged row ids.
        for (DynamicObject auth : oldAuth) {
            DynamicObject auth1new = mergeAuth.addNew();
            mergeNoRelationAuthenticityToAuthenticity1(auth1new, auth);
            for (DynamicObject yrpgRealaffiliation : oldRelation) {
                DynamicObject relationMerge = mergeRelation.addNew();
                relationMerge.set("yrpg_exryid1", yrpgRealaffiliation.get("yrpg_exryid"));
                relationMerge.set("yrpg_invoid1", yrpgRealaffiliation.get("yrpg_invoid"));
            }
        }
    }

    /**
     * 未关联发票的行逐行另存到合并分录
     *
     * @param oldAuth
     * @param mergeAuth
     */
    private void mergerNorelationAll(DynamicObjectCollection oldAuth, DynamicObjectCollection mergeAuth) {
        // Copies rows one by one and writes no links; in the uniform case invoiced rows are added
        // separately as group rows.
        for (DynamicObject auth : oldAuth) {
            DynamicObject auth1new = mergeAuth.addNew();
            mergeNoRelationAuthenticityToAuthenticity1(auth1new, auth);
        }

    }

    /**
     * 未关联发票的行中，成本中心唯一，和费用归属人唯一的情形下
     * 填充已对应的核定后金额字段
     *
     * @param oldAuth
     * @param mergeAuth
     */
    private void updateAmountNorelationAll(DynamicObjectCollection oldAuth, DynamicObjectCollection mergeAuth) {
        // Nested id match between the filtered business rows and the merged rows; only
        // realexpamount2 is written, and merged rows without an equal id keep their amount. Ids
        // can match because one-to-one merged rows copied their business row's id.
        for (DynamicObject old : oldAuth) {
            for (DynamicObject merge : mergeAuth) {
                if (old.getLong("id") == merge.getLong("id")) {
                    merge.set("yrpg_ebgt_realexpamount2", old.get("yrpg_ebgt_realexpamount"));
                }
            }
        }
    }

    /**
     * 获取关键字
     *
     * @param invoiceentryEntity
     * @return
     */
    private String getCompareString(DynamicObject invoiceentryEntity) {
        // The combine parameter with status C is looked up again on each call; without such a
        // record, or with an empty yrpg_dimension, the key is empty and all invoices fall into one
        // group.
        QFilter qFilter = new QFilter("status", "=", "C");
        DynamicObject yrpgEbgtCombinepar = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_combinepar", qFilter);
        if (yrpgEbgtCombinepar == null) {
            return "";
        } else {
            String yrpgDimension = yrpgEbgtCombinepar.getString("yrpg_dimension");
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(yrpgDimension)) {
                return "";
            } else {
                // yrpg_dimension is a comma list of invoice-row property names, and each name
                // matching a property adds one value and a comma. Example: 'invoicegoodsname' plus
                // a base-data field numbered E01, with goods '*Catering*Meal，', gives
                // 'Catering,E01,'. Names matching no property add nothing.
                String[] split = yrpgDimension.split(",");
                String compareString = "";
                for (String s : split) {
                    // 判断比较的类型，根据发票行中的属性拼接关键字
                    DataEntityPropertyCollection properties = invoiceentryEntity.getDataEntityType().getProperties();
                    for (IDataEntityProperty property : properties) {
                        String proname = property.getName();
                        if (s.equals(proname)) {
                            Class<?> propertyType = property.getPropertyType();
                            // Only String and base-data (DynamicObject) properties take part: a
                            // null String value is appended as the text null, a null base-data
                            // reference appends nothing, and other property types are ignored.
                            if (propertyType == String.class) {
                                if (s.equals("invoicegoodsname")) {
                                    // 比较多个商品时，需要提取*符号中间的内容用作比较
                                    String invoicegoodsname = invoiceentryEntity.getString("invoicegoodsname");
                                    // 找到第一个 * 的下标
                                    int firstIndex = invoicegoodsname.indexOf('*');
                                    // 找到第二个 * 的下标
                                    int secondIndex = invoicegoodsname.indexOf('*', firstIndex + 1);
                                    // 确保找到了两个 * 并且第一个 * 在第二个 * 之前
                                    if (firstIndex != -1 && secondIndex != -1 && secondIndex > firstIndex) {
                                        // 提取两个 * 之间的子串
                                        invoicegoodsname = invoicegoodsname.substring(firstIndex + 1, secondIndex);
                                    }
                                    compareString = compareString + invoicegoodsname + ",";
                                } else {
                                    compareString = compareString + invoiceentryEntity.getString(proname) + ",";
                                }
                            } else if (propertyType == DynamicObject.class) {
                                // 基础资料类型
                                if (invoiceentryEntity.getDynamicObject(proname) != null) {
                                    compareString = compareString + invoiceentryEntity.getDynamicObject(proname).getString("number") + ",";
                                }
                            }
                        }
                    }
                }
                return compareString;
            }

        }
    }

    /**
     * 将单条业务分录的字段复制到合并分录
     *
     * @param mergeDynamicObject
     * @param dynamicObject
     */
    private void mergeNoRelationAuthenticityToAuthenticity1(DynamicObject mergeDynamicObject, DynamicObject dynamicObject) {
        // The merged row keeps the business row's id; updateAmountNorelationAll, the record lookup
        // in the hj branch and the merged links copied by mergerAll all match on that shared id.
        mergeDynamicObject.set("id", dynamicObject.get("id"));
        mergeDynamicObject.set("yrpg_ebgt_person2", dynamicObject.get("yrpg_ebgt_person"));
        mergeDynamicObject.set("yrpg_ebgt_upoffice2", dynamicObject.get("yrpg_ebgt_upoffice"));
        mergeDynamicObject.set("yrpg_ebgt_realcostelem2", dynamicObject.get("yrpg_ebgt_realcostelem1"));
        mergeDynamicObject.set("yrpg_ebgt_reentrycostdep2", dynamicObject.get("yrpg_ebgt_reentrycostdep"));
        mergeDynamicObject.set("yrpg_costcenter2", dynamicObject.get("yrpg_costcenter"));
        mergeDynamicObject.set("yrpg_commerce_course2", dynamicObject.get("yrpg_commerce_course"));
        mergeDynamicObject.set("yrpg_ebgt_realhappendate2", dynamicObject.get("yrpg_ebgt_realhappendate"));
        mergeDynamicObject.set("yrpg_ebgt_busiperiod2", dynamicObject.get("yrpg_ebgt_busiperiod"));
        mergeDynamicObject.set("yrpg_ebgt_realclient2", dynamicObject.get("yrpg_ebgt_realclient"));
        mergeDynamicObject.set("yrpg_clientdw2", dynamicObject.get("yrpg_clientdw"));
        mergeDynamicObject.set("yrpg_clientdzw2", dynamicObject.get("yrpg_clientdzw"));
        mergeDynamicObject.set("yrpg_ebgt_realproducts2", dynamicObject.get("yrpg_ebgt_realproducts"));
        mergeDynamicObject.set("yrpg_ebgt_realexattot2", dynamicObject.get("yrpg_ebgt_realexattot"));
        BigDecimal yrpgEbgtRealexpamount = dynamicObject.getBigDecimal("yrpg_ebgt_realexpamount");
        // A zero realexpamount at any scale, such as 0.00, is stored as a fresh BigDecimal 0; any
        // other amount is copied as it is.
        if (yrpgEbgtRealexpamount.compareTo(BigDecimal.ZERO) == 0) {
            mergeDynamicObject.set("yrpg_ebgt_realexpamount2", new BigDecimal("0"));
            BigDecimal yrpgEbgtRealexpamount2 = mergeDynamicObject.getBigDecimal("yrpg_ebgt_realexpamount2");
            System.out.println(yrpgEbgtRealexpamount2);
        } else {
            mergeDynamicObject.set("yrpg_ebgt_realexpamount2", yrpgEbgtRealexpamount);
        }
        mergeDynamicObject.set("yrpg_ebgt_realfinamount2", dynamicObject.get("yrpg_ebgt_realfinamount"));
        mergeDynamicObject.set("yrpg_lineremark2", dynamicObject.get("yrpg_lineremark"));
        mergeDynamicObject.set("yrpg_ebgt_nowscbillno2", dynamicObject.get("yrpg_ebgt_nowscbillno"));
        mergeDynamicObject.set("yrpg_ebgt_nowrittenof2", dynamicObject.get("yrpg_ebgt_nowrittenof"));
        String yrpgEbgtInvoiceno = dynamicObject.getString("yrpg_ebgt_invoiceno");
        // The invoice number text is cut to 254 characters before it is stored on the merged row.
        yrpgEbgtInvoiceno = CommonUtils.truncateString(yrpgEbgtInvoiceno, 254);
        mergeDynamicObject.set("yrpg_ebgt_invoiceno2", yrpgEbgtInvoiceno);
        mergeDynamicObject.set("yrpg_mxsfgljh2", dynamicObject.get("yrpg_mxsfgljh"));
        mergeDynamicObject.set("yrpg_sfglwb2", dynamicObject.get("yrpg_sfglwb"));
        mergeDynamicObject.set("yrpg_ebgt_planline2", dynamicObject.get("yrpg_ebgt_planline"));
        mergeDynamicObject.set("yrpg_centermatch2", dynamicObject.get("yrpg_centermatch"));
        mergeDynamicObject.set("yrpg_ebgt_expprj2", dynamicObject.get("yrpg_ebgt_expprj"));
    }


    /**
     * 根据一组发票及其关联的业务分录生成一条合并分录及其关联关系
     *
     * @param mergeAuth
     * @param authList
     * @param invoiceNos
     * @param mergeRelation
     * @param authRelation
     */
    private void mergeAuthenticityToAuthenticity1(DynamicObject mergeAuth, List<DynamicObject> authList, List<DynamicObject> invoiceNos, DynamicObjectCollection mergeRelation, DynamicObjectCollection authRelation) {
        // The fresh id is what the merged links below reference, so a group row's id differs from
        // every business row id; the descriptive fields come from authList.get(0), whose position
        // follows the caller's HashSet order.
        mergeAuth.set("id", ID.genLongId());
        mergeAuth.set("yrpg_ebgt_person2", authList.get(0).get("yrpg_ebgt_person"));
        mergeAuth.set("yrpg_ebgt_upoffice2", authList.get(0).get("yrpg_ebgt_upoffice"));
        mergeAuth.set("yrpg_ebgt_realcostelem2", authList.get(0).get("yrpg_ebgt_realcostelem1"));
        mergeAuth.set("yrpg_ebgt_reentrycostdep2", authList.get(0).get("yrpg_ebgt_reentrycostdep"));
        mergeAuth.set("yrpg_costcenter2", authList.get(0).get("yrpg_costcenter"));
        mergeAuth.set("yrpg_commerce_course2", authList.get(0).get("yrpg_commerce_course"));
        mergeAuth.set("yrpg_ebgt_realhappendate2", authList.get(0).get("yrpg_ebgt_realhappendate"));
        mergeAuth.set("yrpg_ebgt_busiperiod2", authList.get(0).get("yrpg_ebgt_busiperiod"));
        mergeAuth.set("yrpg_ebgt_realclient2", authList.get(0).get("yrpg_ebgt_realclient"));
        mergeAuth.set("yrpg_clientdw2", authList.get(0).get("yrpg_clientdw"));
        mergeAuth.set("yrpg_clientdzw2", authList.get(0).get("yrpg_clientdzw"));
        mergeAuth.set("yrpg_ebgt_realproducts2", authList.get(0).get("yrpg_ebgt_realproducts"));
        mergeAuth.set("yrpg_lineremark2", authList.get(0).get("yrpg_lineremark"));
        mergeAuth.set("yrpg_ebgt_nowscbillno2", authList.get(0).get("yrpg_ebgt_nowscbillno"));
        mergeAuth.set("yrpg_mxsfgljh2", authList.get(0).get("yrpg_mxsfgljh"));
        mergeAuth.set("yrpg_sfglwb2", authList.get(0).get("yrpg_sfglwb"));
        mergeAuth.set("yrpg_ebgt_planline2", authList.get(0).get("yrpg_ebgt_planline"));
        mergeAuth.set("yrpg_centermatch2", authList.get(0).get("yrpg_centermatch"));
        // The expense project comes from the group's first invoice row's yrpg_ebgt_expprj1, not
        // from a business row.
        mergeAuth.set("yrpg_ebgt_expprj2", invoiceNos.get(0).get("yrpg_ebgt_expprj1"));
        BigDecimal realfinamountSum = BigDecimal.ZERO;
        BigDecimal nowrittenofSum = BigDecimal.ZERO;
        // Finance amount and written-off amount are summed over all business rows of the group.
        for (DynamicObject old : authList) {
            BigDecimal realfinamount = old.getBigDecimal("yrpg_ebgt_realfinamount");
            realfinamountSum = realfinamountSum.add(realfinamount);
            BigDecimal nowrittenof = old.getBigDecimal("yrpg_ebgt_nowrittenof");
            nowrittenofSum = nowrittenofSum.add(nowrittenof);
        }
        // 拼接发票号
        String invoiceNoSum = "";
        // 核定后金额为发票金额
        BigDecimal realexattotSum = BigDecimal.ZERO;
        BigDecimal realexpamountSum = BigDecimal.ZERO;
        // Both realexattot2 and realexpamount2 become the sum of the group's invoice totals,
        // whatever the business rows' own amounts: invoices of 100 and 50 give 150. One merged
        // link per invoice row pairs the new merged id with the invoice id.
        for (DynamicObject invoiceNo : invoiceNos) {
            realexattotSum = realexattotSum.add(invoiceNo.getBigDecimal("yrpg_totalamount1"));
            long invoiceid = invoiceNo.getLong("id");
            DynamicObject relation1 = mergeRelation.addNew();
            relation1.set("yrpg_exryid1", mergeAuth.get("id"));
            relation1.set("yrpg_invoid1", invoiceid);
            for (DynamicObject auth : authList) {
                long authid = auth.getLong("id");
                for (DynamicObject authrela : authRelation) {
                    long yrpgExryid = authrela.getLong("yrpg_exryid");
                    long yrpgInvoid = authrela.getLong("yrpg_invoid");
                    if (invoiceid == yrpgInvoid && yrpgExryid == authid) {
                        invoiceNoSum = invoiceNoSum + invoiceNo.getString("invoiceno") + ",";
                    }
                }
            }
        }
        // Invoice numbers are appended once per matching link, so repeats occur; splitting into a
        // HashSet removes them, order is lost and a trailing comma stays: 'N1,N1,N2,' becomes
        // 'N1,N2,' or 'N2,N1,', then cut to 254 characters.
        String[] split = invoiceNoSum.split(",");
        HashSet<String> strings = new HashSet<>();
        for (String s : split) {
            strings.add(s);
        }
        String newInvoceno = "";
        for (String s : strings) {
            newInvoceno = newInvoceno + s + ",";
        }
        newInvoceno = CommonUtils.truncateString(newInvoceno, 254);
        mergeAuth.set("yrpg_ebgt_invoiceno2", newInvoceno);
        mergeAuth.set("yrpg_ebgt_realexattot2", realexattotSum);
        mergeAuth.set("yrpg_ebgt_realexpamount2", realexattotSum);
        mergeAuth.set("yrpg_ebgt_realfinamount2", realfinamountSum);
        mergeAuth.set("yrpg_ebgt_nowrittenof2", nowrittenofSum);
    }


    /**
     * 生成临时合并行，用于回填已有合并分录的金额和备注，不生成关联关系
     */
    private void genAuthenticityToAuthenticity1(DynamicObject linshiDy, List<DynamicObject> authList, List<DynamicObject> invoiceNos, DynamicObjectCollection authRelation) {
        // Builds the same values as mergeAuthenticityToAuthenticity1 for a temporary row but
        // writes no merged links; the hj branch copies only realexpamount2 and yrpg_lineremark2
        // from it, matched by the yrpg_ebgt_expprj2 set here.
        linshiDy.set("id", ID.genLongId());
        linshiDy.set("yrpg_ebgt_person2", authList.get(0).get("yrpg_ebgt_person"));
        linshiDy.set("yrpg_ebgt_upoffice2", authList.get(0).get("yrpg_ebgt_upoffice"));
        linshiDy.set("yrpg_ebgt_realcostelem2", authList.get(0).get("yrpg_ebgt_realcostelem1"));
        linshiDy.set("yrpg_ebgt_reentrycostdep2", authList.get(0).get("yrpg_ebgt_reentrycostdep"));
        linshiDy.set("yrpg_costcenter2", authList.get(0).get("yrpg_costcenter"));
        linshiDy.set("yrpg_commerce_course2", authList.get(0).get("yrpg_commerce_course"));
        linshiDy.set("yrpg_ebgt_realhappendate2", authList.get(0).get("yrpg_ebgt_realhappendate"));
        linshiDy.set("yrpg_ebgt_busiperiod2", authList.get(0).get("yrpg_ebgt_busiperiod"));
        linshiDy.set("yrpg_ebgt_realclient2", authList.get(0).get("yrpg_ebgt_realclient"));
        linshiDy.set("yrpg_clientdw2", authList.get(0).get("yrpg_clientdw"));
        linshiDy.set("yrpg_clientdzw2", authList.get(0).get("yrpg_clientdzw"));
        linshiDy.set("yrpg_ebgt_realproducts2", authList.get(0).get("yrpg_ebgt_realproducts"));
        linshiDy.set("yrpg_lineremark2", authList.get(0).get("yrpg_lineremark"));
        linshiDy.set("yrpg_ebgt_nowscbillno2", authList.get(0).get("yrpg_ebgt_nowscbillno"));
        linshiDy.set("yrpg_mxsfgljh2", authList.get(0).get("yrpg_mxsfgljh"));
        linshiDy.set("yrpg_sfglwb2", authList.get(0).get("yrpg_sfglwb"));
        linshiDy.set("yrpg_ebgt_planline2", authList.get(0).get("yrpg_ebgt_planline"));
        linshiDy.set("yrpg_centermatch2", authList.get(0).get("yrpg_centermatch"));
        // yrpg_ebgt_expprj2 comes from the group's first invoice and is the only key the hj branch
        // uses to find existing merged rows to refresh.
        linshiDy.set("yrpg_ebgt_expprj2", invoiceNos.get(0).get("yrpg_ebgt_expprj1"));
        BigDecimal realfinamountSum = BigDecimal.ZERO;
        BigDecimal nowrittenofSum = BigDecimal.ZERO;
        for (DynamicObject old : authList) {
            BigDecimal realfinamount = old.getBigDecimal("yrpg_ebgt_realfinamount");
            realfinamountSum = realfinamountSum.add(realfinamount);
            BigDecimal nowrittenof = old.getBigDecimal("yrpg_ebgt_nowrittenof");
            nowrittenofSum = nowrittenofSum.add(nowrittenof);
        }
        String invoiceNoSum = "";
        // 核定后金额为发票金额
        BigDecimal realexattotSum = BigDecimal.ZERO;
        BigDecimal realexpamountSum = BigDecimal.ZERO;
        // realexpamount2 is the group's invoice total, such as 100 + 50 = 150, the value copied
        // onto matching merged rows.
        for (DynamicObject invoiceNo : invoiceNos) {
            realexattotSum = realexattotSum.add(invoiceNo.getBigDecimal("yrpg_totalamount1"));
            long invoiceid = invoiceNo.getLong("id");
            for (DynamicObject auth : authList) {
                long authid = auth.getLong("id");
                for (DynamicObject authrela : authRelation) {
                    long yrpgExryid = authrela.getLong("yrpg_exryid");
                    long yrpgInvoid = authrela.getLong("yrpg_invoid");
                    if (invoiceid == yrpgInvoid && yrpgExryid == authid) {
                        invoiceNoSum = invoiceNoSum + invoiceNo.getString("invoiceno") + ",";
                    }
                }
            }
        }
        // Same invoice number deduplication as in mergeAuthenticityToAuthenticity1; the hj branch
        // keeps the temporary row only when this text is non-empty.
        String[] split = invoiceNoSum.split(",");
        HashSet<String> strings = new HashSet<>();
        for (String s : split) {
            strings.add(s);
        }
        String newInvoceno = "";
        for (String s : strings) {
            newInvoceno = newInvoceno + s + ",";
        }
        newInvoceno = CommonUtils.truncateString(newInvoceno, 254);
        linshiDy.set("yrpg_ebgt_invoiceno2", newInvoceno);
        linshiDy.set("yrpg_ebgt_realexattot2", realexattotSum);
        linshiDy.set("yrpg_ebgt_realexpamount2", realexattotSum);
    }


    /**
     * 执行原始sql
     *
     * @param dbRoute
     * @param sql
     * @param params
     */
    private void execute(DBRoute dbRoute, String sql, Object[] params) {
        // Runs the statement directly on the given route with positional parameters;
        // connectAttache uses it on the fi route for the relation delete.
        DB.execute(dbRoute, sql, params);
    }

    /**
     * 多条件查询唯一值
     *
     * @param entityName 实体名称
     * @param filters    查询条件
     * @return
     */
    private DynamicObject getDynamicObjectByMultiCondition(String entityName, QFilter... filters) {

        // Loads one record of the entity, using every field from its metadata joined by commas as
        // the select list and all given filters together; callers treat a null result as no match.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName,
                String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()), filters);
        return dynamicObject;
    }


}
