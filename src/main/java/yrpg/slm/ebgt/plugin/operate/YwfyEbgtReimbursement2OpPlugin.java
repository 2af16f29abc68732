/*
 * Operation plugin for the yrpg_ebgt_reimbursement bill. It fills derived fields on invoice
 * entries, assigns expense projects to business rows from yrpg_ebgt_erprjmapping, and rebuilds a
 * merged copy of the business entries together with their invoice links. Save and savesubmit
 * recompute goods names, tax class names, expense projects and compare strings. Savesubmit then
 * rebuilds yrpg_ebgt_authenticity1 and yrpg_realaffiliations1 through doMergeAuth, saves them, and
 * checks amounts and links. The hj operation rebuilds or refreshes the merged rows, writes record
 * ids back and removes repeated links, while connectAttache recreates image-system attachment
 * relations from the bill's attachment panel.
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
 * Each transaction hook below compares the operation key to fixed strings, so one instance serves
 * save, savesubmit, hj, refix and audit.
 */
public class YwfyEbgtReimbursement2OpPlugin extends AbstractOperationServicePlugIn implements Plugin{

    private static final Log logger = LogFactory.getLog(YwfyEbgtReimbursement2OpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds every field of the bill's entity type to the load list. The later hooks read entry
        // collections and referenced numbers such as yrpg_ebgt_saleteam.number and
        // yrpg_costcenter.number, and this makes them present on the data entities those hooks
        // receive.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Submit path: runs the same derivation the save path runs, then rebuilds the merged
        // entries and validates them; any failed check cancels the operation.
        if (e.getOperationKey().equals("savesubmit")){
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject data : dataEntities) {
                String yrpgSerialno = "";
                DynamicObjectCollection invoiceentrys = data.getDynamicObjectCollection("invoiceentry");
                DynamicObjectCollection invoiceitementrys = data.getDynamicObjectCollection("invoiceitementry");
                // Must run before putExpprjToInvoiceEntryAndAuthEntry, because that method reads
                // invoicegoodsname, written here, to pick the expense project and to build each
                // invoice's compare string.
                putGoodnameToInvoiceEntry(invoiceentrys, invoiceitementrys,yrpgSerialno);
                DynamicObjectCollection yrpgEbgtAuthenticitys = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                DynamicObjectCollection yrpgRealaffiliations = data.getDynamicObjectCollection("yrpg_realaffiliations");
                putExpprjToInvoiceEntryAndAuthEntry(yrpgEbgtAuthenticitys, yrpgRealaffiliations, data, invoiceentrys);
            }
            // Rebuilds yrpg_ebgt_authenticity1 and yrpg_realaffiliations1 from the business rows
            // just updated and saves them, so the checks below read the merged rows and links that
            // were stored.
            doMergeAuth(dataEntities);
            SaveServiceHelper.save(dataEntities);
            for (DynamicObject dynamicObject : dataEntities) {
                // The sale team number decides whether the grand-total check at the end applies;
                // only team "01" gets it.
                String saleteamNum = dynamicObject.getString("yrpg_ebgt_saleteam.number");
                DynamicObjectCollection auths = dynamicObject.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                DynamicObjectCollection invoices = dynamicObject.getDynamicObjectCollection("invoiceentry");
                DynamicObjectCollection relations = dynamicObject.getDynamicObjectCollection("yrpg_realaffiliations");
                DynamicObjectCollection relations1 = dynamicObject.getDynamicObjectCollection("yrpg_realaffiliations1");
                DynamicObjectCollection auths1 = dynamicObject.getDynamicObjectCollection("yrpg_ebgt_authenticity1");
                // Collects every invoice id that any business row links to through the unmerged
                // link entry; used below to reject invoices with no link. ArrayList.contains makes
                // each lookup linear in the number of links.
                ArrayList<Long> invoiceIDs = new ArrayList<>();
                for (DynamicObject relation : relations) {
                    invoiceIDs.add(relation.getLong("yrpg_invoid"));
                }
                BigDecimal authSum = BigDecimal.ZERO;
                BigDecimal invoiceSum = BigDecimal.ZERO;
                // authSum adds realexpamount only for business rows that carry an invoice number;
                // rows without one are left out of the comparison with the invoice totals.
                for (DynamicObject auth : auths) {
                    if (StringUtils.isNotEmpty(auth.getString("yrpg_ebgt_invoiceno"))){
                        authSum = authSum.add(auth.getBigDecimal("yrpg_ebgt_realexpamount"));
                    }
                }
                // Per merged row: gathers the invoice ids linked to it through
                // yrpg_realaffiliations1 (matched on the row's own id), sums those invoices'
                // yrpg_totalamount1 and cancels when the row's realexpamount2 is larger. Example:
                // row 2 with amount 120 linked to invoices of 70 and 40 gives 120 > 110, so the
                // message names row 2 (i + 1).
                for (int i = 0; i < auths1.size(); i++) {
                    DynamicObject auth1 = auths1.get(i);
                    ArrayList<Long> invoiceIDsSingle = new ArrayList<>();
                    long authid = auth1.getLong("id");
                    for (DynamicObject relation1 : relations1) {
                        long yrpgExryid = relation1.getLong("yrpg_exryid1");
                        long yrpgInvoid = relation1.getLong("yrpg_invoid1");
                        if (yrpgExryid == authid){
                            invoiceIDsSingle.add(yrpgInvoid);
                        }
                    }
                    BigDecimal authAmount = auth1.getBigDecimal("yrpg_ebgt_realexpamount2");
                    BigDecimal invoiceAmountSum = BigDecimal.ZERO;
                    for (DynamicObject invoice : invoices) {
                        long id = invoice.getLong("id");
                        if(invoiceIDsSingle.contains(id)){
                            BigDecimal yrpgTotalamount1 = invoice.getBigDecimal("yrpg_totalamount1");
                            invoiceAmountSum = invoiceAmountSum.add(yrpgTotalamount1);
                        }
                    }

                    // BigDecimal.compareTo returns -1, 0 or 1, so == 1 means strictly greater; a
                    // row whose invoiceno2 is empty is never rejected here.
                    if (authAmount.compareTo(invoiceAmountSum) == 1 && StringUtils.isNotEmpty(auth1.getString("yrpg_ebgt_invoiceno2"))) {
                        e.setCancelMessage("第"+(i+1) +"行合并分录的核定后金额大于关联发票的核定金额,不允许提交");
                        e.setCancel(true);
                    }
                }
                // Sums every invoice's yrpg_totalamount1 for the team check and rejects any
                // invoice whose id is absent from invoiceIDs, naming it by invoiceno. Each failing
                // check calls setCancelMessage again, so the message that remains comes from the
                // last failure found.
                for (int i = 0; i < invoices.size(); i++) {
                    DynamicObject inovice = invoices.get(i);
                    invoiceSum = invoiceSum.add(inovice.getBigDecimal("yrpg_totalamount1"));
                    if (!invoiceIDs.contains(inovice.getLong("id"))){
                        e.setCancelMessage("发票号为:"+ inovice.getString("invoiceno")+"的发票未关联业务分录,不允许提交");
                        e.setCancel(true);
                    }
                }
                // compareTo ignores scale, so 100.00 and 100 count as equal; any other difference
                // between the linked business total and the invoice total cancels a team "01"
                // submit.
                if ("01".equals(saleteamNum) && authSum.compareTo(invoiceSum)!=0){
                    e.setCancelMessage("已关联发票的业务明细核定后金额合计为："+ authSum+ ",发票信息核定后金额合计为："+ invoiceSum+",两者不相等,不允许提交！");
                    e.setCancel(true);
                }
            }

        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // On save, clears yrpg_invoiceattachinfo and recomputes invoice goods names, tax class
        // names, expense projects and compare strings inside the transaction. The saved bill then
        // carries values that match its current entries.
        if (e.getOperationKey().equals("save")){
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject data : dataEntities) {
                String yrpgSerialno = "";
                AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", data.getPkValue().toString(), "attachmentpanel");

                DynamicObjectCollection yrpgInvoiceattachinfo = data.getDynamicObjectCollection("yrpg_invoiceattachinfo");
                yrpgInvoiceattachinfo.clear();
                DynamicObjectCollection invoiceentrys = data.getDynamicObjectCollection("invoiceentry");
                DynamicObjectCollection invoiceitementrys = data.getDynamicObjectCollection("invoiceitementry");
                // Order matters for the same reason as on submit: the expense-project lookup and
                // the compare strings read the invoicegoodsname set by this call.
                putGoodnameToInvoiceEntry(invoiceentrys, invoiceitementrys,yrpgSerialno);
                DynamicObjectCollection yrpgEbgtAuthenticitys = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                DynamicObjectCollection yrpgRealaffiliations = data.getDynamicObjectCollection("yrpg_realaffiliations");
                putExpprjToInvoiceEntryAndAuthEntry(yrpgEbgtAuthenticitys, yrpgRealaffiliations, data, invoiceentrys);
            }


        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        // hj: attaches image-system relations, then for each bill rebuilds or refreshes the merged
        // entries, writes back record ids and removes duplicate links. All bills are saved
        // together at the end.
        if (e.getOperationKey().equals("hj")){
            DynamicObject[] dataEntities = e.getDataEntities();
            connectAttache(dataEntities);
            for (DynamicObject data : dataEntities) {
                DynamicObjectCollection yrpgEbgtAuthenticity1 = data.getDynamicObjectCollection("yrpg_ebgt_authenticity1");
                DynamicObjectCollection yrpgRealaffiliations1 = data.getDynamicObjectCollection("yrpg_realaffiliations1");
                DynamicObjectCollection yrpgRealaffiliations = data.getDynamicObjectCollection("yrpg_realaffiliations");
                DynamicObjectCollection yrpgEbgtAuthenticity = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                DynamicObjectCollection invoiceentry = data.getDynamicObjectCollection("invoiceentry");
                // A row with no cost center forces plain copying, because the merge branch
                // compares yrpg_costcenter.number across rows.
                Boolean hasNull = yrpgEbgtAuthenticity.stream().anyMatch(auth -> auth.get("yrpg_costcenter") == null);

                if (hasNull || "03".equals(data.getString("yrpg_ebgt_saleteam.number")) || "04".equals(data.getString("yrpg_ebgt_saleteam.number"))) {  //存在空成本中心或销售团队为03/04时逐行复制
                    // yrpg_ebgt_authenticity1 is cleared before copying, but
                    // yrpg_realaffiliations1 is not. mergerAll therefore appends links next to
                    // those already present, and the de-duplication below trims the repeated
                    // pairs.
                    yrpgEbgtAuthenticity1.clear();
                    mergerAll(yrpgEbgtAuthenticity, yrpgRealaffiliations, yrpgEbgtAuthenticity1, yrpgRealaffiliations1);
                }else {
                    // allMatch on an empty stream returns true without calling the lambda, so a
                    // bill with no business rows never reaches get(0); it enters the merge branch
                    // with nothing to merge.
                    boolean noDiffrents = yrpgEbgtAuthenticity.stream().allMatch(auth -> auth.getString("yrpg_costcenter.number").equals(yrpgEbgtAuthenticity.get(0).getString("yrpg_costcenter.number")));
                    boolean noPerDiffrents = yrpgEbgtAuthenticity.stream().allMatch(auth -> auth.getString("yrpg_ebgt_person.number").equals(yrpgEbgtAuthenticity.get(0).getString("yrpg_ebgt_person.number")));

                    if (noDiffrents && noPerDiffrents ){ //成本中心和人员都一致
                        // Unlike doMergeAuth, this branch does not rebuild the merged entry; it
                        // updates rows already there. First, the copied rows of invoice-less
                        // business rows get their realexpamount2 refreshed, matched by id.
                        DynamicObjectCollection noInvoiceAuth = (DynamicObjectCollection) yrpgEbgtAuthenticity.clone();
                        noInvoiceAuth.removeIf(auth -> !kd.bos.dataentity.utils.StringUtils.isEmpty(auth.getString("yrpg_ebgt_invoiceno")));
                        updateAmountNorelationAll(noInvoiceAuth, yrpgEbgtAuthenticity1);
                        //通过核定关联判断，然后通过核定比较字符串进行合并
                        List<DynamicObject> hasInvoiceAuth = yrpgEbgtAuthenticity.stream().filter(auth -> !kd.bos.dataentity.utils.StringUtils.isEmpty(auth.getString("yrpg_ebgt_invoiceno"))).collect(Collectors.toList());
                        List<DynamicObject> invoiceList = invoiceentry.stream().collect(Collectors.toList());
                        //根据是否发票明细行比较字符串来进行分类
                        Map<String, List<DynamicObject>> compareInvoiceMap = invoiceList.stream().collect(Collectors.groupingBy(a -> a.getString("yrpg_comparestring")));
                        List<InvoiceItemVo> invoiceItemVos = new ArrayList<>();
                        for (Map.Entry<String, List<DynamicObject>> entry : compareInvoiceMap.entrySet()) {
                            String compareString = entry.getKey();
                            List<DynamicObject> invoiceentryList = entry.getValue(); //相同字符串的多个发票明细行 不同发票
                            InvoiceItemVo invoiceItemVo = new InvoiceItemVo();
                            invoiceItemVo.setCompareString(compareString);
                            invoiceItemVo.setInvoiceList(invoiceentryList);
                            //关联业务明细
                            List<DynamicObject> authList = new ArrayList<>();
                            // The HashSet keeps a business row only once even when it links to
                            // several invoices of the same group. The set's iteration order
                            // decides which row comes first in authList, and that row supplies the
                            // copied descriptive fields.
                            HashSet<DynamicObject> dynamicObjects = new HashSet<>();
                            // An invoice and a business row belong together when a
                            // yrpg_realaffiliations row has yrpg_invoid equal to the invoice id
                            // and yrpg_exryid equal to the business row id. Example: a link with
                            // exryid 7 and invoid 31 puts business row 7 in the group of invoice
                            // 31.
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
                            for (DynamicObject dynamicObject : dynamicObjects) {
                                authList.add(dynamicObject);
                            }
                            invoiceItemVo.setAuthList(authList);
                            invoiceItemVos.add(invoiceItemVo);
                        }

                        List<DynamicObject> linshiList = new ArrayList<>();
                        for(InvoiceItemVo invoiceItemVo : invoiceItemVos){
                            List<DynamicObject> invoiceList1 = invoiceItemVo.getInvoiceList();
                            List<DynamicObject> authList = invoiceItemVo.getAuthList();
                            // A scratch collection with one new row receives the group's computed
                            // totals. It only carries amount, remark and expense project to the
                            // matching rows below.
                            DynamicObjectCollection yrpgEbgtAuthenticityLinshi = (DynamicObjectCollection) yrpgEbgtAuthenticity1.clone();
                            yrpgEbgtAuthenticityLinshi.clear();
                            DynamicObject linshiDy = yrpgEbgtAuthenticityLinshi.addNew();
                            // A group with no linked business row produces no scratch row, and a
                            // scratch row whose combined invoice number is empty is dropped.
                            if (authList.size()!=0){
                                genAuthenticityToAuthenticity1(linshiDy,authList,invoiceList1,yrpgRealaffiliations);
                                if (!kd.bos.dataentity.utils.StringUtils.isEmpty(linshiDy.getString("yrpg_ebgt_invoiceno2"))){
                                    linshiList.add(linshiDy);
                                }
                            }
                        }

                        // Copies the computed amount and remark to every existing merged row that
                        // has a non-empty invoiceno2 and the same expense project number as the
                        // scratch row. When two groups share a project number, the later group's
                        // values are the ones kept.
                        for(DynamicObject linshi : linshiList ){
                            String exprj2Linshi = linshi.getString("yrpg_ebgt_expprj2.number");
                            for (DynamicObject dynamicObject : yrpgEbgtAuthenticity1) {
                                String exprj2 = dynamicObject.getString("yrpg_ebgt_expprj2.number");
                                if (exprj2Linshi != null && exprj2Linshi.equals(exprj2)){
                                    if (!kd.bos.dataentity.utils.StringUtils.isEmpty(dynamicObject.getString("yrpg_ebgt_invoiceno2"))){
                                        dynamicObject.set("yrpg_ebgt_realexpamount2",linshi.get("yrpg_ebgt_realexpamount2"));
                                        dynamicObject.set("yrpg_lineremark2",linshi.get("yrpg_lineremark2"));
                                    }

                                }
                            }
                        }

                    }else{ //成本中心或人员不一致时逐行复制
                        yrpgEbgtAuthenticity1.clear();
                        mergerAll(yrpgEbgtAuthenticity, yrpgRealaffiliations, yrpgEbgtAuthenticity1, yrpgRealaffiliations1);
                    }
                }
                //回写来源记录单的关联信息

                QFilter qFilterRecord = new QFilter("yrpg_originheaderid", "=", data.getLong("id"));
                // Looks up the yrpg_ebgt_records bill whose yrpg_originheaderid equals this bill's
                // id. For each of its lines, it stamps the record id and the line id on the merged
                // row whose id equals yrpg_originlineid. Only rows copied with their source id can
                // match, because grouped rows get new ids.
                DynamicObject yrpgEbgtRecords = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_records", qFilterRecord);
                if (yrpgEbgtRecords!=null){
                    DynamicObjectCollection recordAuths = yrpgEbgtRecords.getDynamicObjectCollection("yrpg_entryentity");
                    for (DynamicObject recordAuth : recordAuths) {
                        long recordAuthSrcEntryid = recordAuth.getLong("yrpg_originlineid");
                        for (DynamicObject auth : yrpgEbgtAuthenticity1) {
                            if(recordAuthSrcEntryid == auth.getLong("id")){
                                auth.set("yrpg_ybigintfield1",yrpgEbgtRecords.getLong("id"));
                                auth.set("yrpg_originrecordid1",recordAuth.getLong("id"));
                            }
                        }
                    }
                }

                //给核定于发票关联分录去重
                if (yrpgRealaffiliations1.size()>0){
                    // Removes repeated links. Each row's key is exryid_invoid, for example 12_40;
                    // the first occurrence is kept, and later ones are marked yrpg_isdelete = 是
                    // and removed in one pass. This is needed because mergerAll appends a copy of
                    // every link for each business row.
                    logger.info("去重前yrpgRealaffiliations1的长度"+yrpgRealaffiliations1.size());
                    int count = 0;
                    List<String> leftRelationStr = new ArrayList<>();
                    for (DynamicObject relation : yrpgRealaffiliations1) {
                        long exryid = relation.getLong("yrpg_exryid1");
                        long invoidid = relation.getLong("yrpg_invoid1");
                        String linkStr = exryid+"_"+invoidid;
                        if (leftRelationStr.contains(linkStr)){
                            relation.set("yrpg_isdelete","是");
                            count++;
                        }else {
                            leftRelationStr.add(linkStr);
                        }
                    }

                    logger.info("去重时应删除的yrpgRealaffiliations1的长度"+count);
                    yrpgRealaffiliations1.removeIf(o -> o.getString("yrpg_isdelete").equals("是"));
                    logger.info("去重后yrpgRealaffiliations1的长度"+yrpgRealaffiliations1.size());
                }

            }
            // One save after the loop persists the merged rows, record ids and trimmed links of
            // all bills.
            SaveServiceHelper.save(dataEntities);
        }


        // After these operations, the image-system relations are rebuilt from the bill's current
        // attachment panel; hj is not in this list because its branch above already did so.
        if (e.getOperationKey().equals("save") || e.getOperationKey().equals("savesubmit") ||e.getOperationKey().equals("refix")||e.getOperationKey().equals("audit")){
            DynamicObject[] dataEntities = e.getDataEntities();
            for(DynamicObject data : dataEntities){
            }
            connectAttache(dataEntities);
        }

    }

    /**
     * Pushes each invoice entry's attachments into the bill's attachmentpanel.
     * buildAttachmentDataFromEdit turns them into upload-style maps, and
     * AttachmentServiceHelper.saveTempAttachments stores them for this bill under app yrpg_ebgt,
     * with one call per invoice entry.
     */
    private void syncAttachementToPanel(DynamicObject data) {

        DynamicObjectCollection invoiceentry = data.getDynamicObjectCollection("invoiceentry");
        for (DynamicObject invoice : invoiceentry) {
            DynamicObjectCollection invoiceAttachs = (DynamicObjectCollection)invoice.get("yrpg_attachmentfield1");
            Map<String, Object> attachemnts = new HashMap<>();
            List<Map<String, Object>> attachmentData3 = buildAttachmentDataFromEdit(invoiceAttachs,data);
            attachemnts.put("attachmentpanel", attachmentData3);
            DynamicObjectCollection dynamicObjects = AttachmentServiceHelper.saveTempAttachments("yrpg_ebgt_reimbursement", data.getPkValue(), "yrpg_ebgt", attachemnts);
            for (Iterator iterator = dynamicObjects.iterator(); iterator.hasNext(); ) {
                DynamicObject dynamicObject = (DynamicObject)iterator.next();

            }
        }
    }

    private List<Map<String, Object>> buildAttachmentDataFromEdit(DynamicObjectCollection invoiceAttachs, DynamicObject dataEntity) {

        List<Map<String, Object>> attachDataList = new ArrayList<>();
        // Each attachment's file is read from the attachment file service by its url and placed in
        // the temp-file cache with a timeout argument of 7200. The returned map points at the
        // cached copy rather than at the original url.
        invoiceAttachs.forEach(attach -> {
            DynamicObject attachObj = attach.getDynamicObject("fbasedataid");
            Map<String, Object> attachMap = new HashMap<>();
            attachMap.put("description", attachObj.getString("description"));
            attachMap.put("type", attachObj.getString("type"));
            //资源文件服务
            String url = attachObj.getString("url");
            String uid = attachObj.getString("uid");
            InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
            String saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(attachObj.getString("name"), new BufferedInputStream(inputStream),7200);
            attachMap.put("url", saveUrl);
            // A fresh uid from getUid is used instead of the source attachment's uid, so each
            // saved copy gets its own identifier.
            attachMap.put("uid", this.getUid());
            attachMap.put("name", attachObj.getString("name"));
            attachMap.put("size", attachObj.get("size"));
            attachMap.put("fattachmentpanel", "attachmentpanel");
            attachMap.put("entityNum", "yrpg_ebgt_reimbursement");
            // billPkId is the bill id as a string, and lastModified is the current time in
            // milliseconds.
            attachMap.put("billPkId", String.valueOf(dataEntity.getLong("id")));
            attachMap.put("lastModified", new Date().getTime());
            attachMap.put("status", "success");
            attachMap.put("client",null);
            attachDataList.add(attachMap);

        });
        return attachDataList;
    }



    /**
     * Builds an id shaped like rc-upload-<millis>-<n>, where n = (int)(1 + random*10) lies in
     * 1..10; with random 0.37 it is (int)4.7 = 4. connectAttache, splitting such a uid on "-",
     * takes the fourth part, which is n.
     */
    private String getUid() {
        StringBuffer uid = new StringBuffer("rc-upload-");
        uid.append(new Date().getTime());
        uid.append("-");
        int index = (int)(1.0 + Math.random() * 10.0);
        uid.append(index);
        return uid.toString();
    }

    /**
     * Builds the payload for the rim FpzsService.save service of the imc app: bill id, number and
     * type, fixed resource and status codes, and one attachData item per file attached to any
     * invoice entry. It then invokes the service and logs the returned errcode.
     */
    private void upLoadAttachementToFPY(DynamicObject dataEntity) {

        DynamicObjectCollection invoiceentrys = dataEntity.getDynamicObjectCollection("invoiceentry");
        JSONObject dataObject = new JSONObject();
        dataObject.put("billId",dataEntity.getString("id"));
        dataObject.put("billNo",dataEntity.getString("billno"));
        dataObject.put("billType","yrpg_ebgt_reimbursement");
        dataObject.put("resource","4");
        dataObject.put("status","60");
        // entityId is added only when a rim_expense record for this bill exists and has a
        // non-empty entityid.
        DynamicObject rimExpenseDB = CommonUtils.getDynamicObjectByMultiCondition("rim_expense", new QFilter("expense_id", "=", dataEntity.getString("id")));
        if (rimExpenseDB!=null){
            if (!kd.bos.dataentity.utils.StringUtils.isEmpty(rimExpenseDB.getString("entityid"))){
                dataObject.put("entityId","yrpg_ebgt_reimbursement");
            }
        }
        JSONArray invoiceArray = new JSONArray();
        JSONArray attacheArray = new JSONArray();
        List<String> serialNos = new ArrayList<>();

        // For each invoice entry, the serial number is recorded and each attachment is read and
        // cached as in buildAttachmentDataFromEdit. The payload item carries the original url, the
        // file name, the serial number and a type code.
        for (DynamicObject invoiceentry : invoiceentrys) {
            JSONObject invoice = new JSONObject();
            String serialno = invoiceentry.getString("serialno");
            invoice.put("serialNo",serialno);
            invoiceArray.add(invoice);

            DynamicObjectCollection invoiceAttachs = (DynamicObjectCollection)invoiceentry.get("yrpg_attachmentfield1");
            for (DynamicObject invoiceAttach : invoiceAttachs) {
                JSONObject attach = new JSONObject();
                DynamicObject attachObj = invoiceAttach.getDynamicObject("fbasedataid");
                //资源文件服务
                String url = attachObj.getString("url");

                InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
                String name = attachObj.getString("name");
                String saveUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(name, new BufferedInputStream(inputStream),7200);
                String uid = attachObj.getString("number");
                String type = attachObj.getString("type");//影像平台的附件类型 1: PDF | 2: jpg、png、gif、bmp | 3:视频 | 4 : ofd  | 5 : word（doc、docx） |6:Excel（xls、xlsx） | 7 : ppt（ppt、pptx）8, txt 文件 | 9, xml 文件
                attach.put("attachUrl",url);
                attach.put("attachName",name);
                attach.put("serialNo",serialno);
                String typenum = "";
                // Maps the file extension to the code listed above, for example "jpeg" to "2" and
                // "xlsx" to "6". The match is case-sensitive: an unlisted extension leaves typenum
                // empty, and a null type throws from the switch.
                switch (type){
                    case "pdf" : typenum = "1"; break;
                    case "jpg"  :
                    case "png"  :
                    case "gif"  :
                    case "bmp"  :
                    case "jpeg" : typenum = "2"; break;
                    case "mp4"  : typenum = "3"; break;
                    case "ofd"  : typenum = "4"; break;
                    case "docx" :
                    case "doc"  : typenum = "5"; break;
                    case "xlsx" :
                    case "xls"  : typenum = "6"; break;
                    case "pptx" :
                    case "ppt"  : typenum = "7"; break;
                    case "txt"  : typenum = "8"; break;
                    case "xml"  : typenum = "9"; break;

                }
                attach.put("attachType",typenum);
                attacheArray.add(attach);
            }

        }
        dataObject.put("attachData",attacheArray);
        // fastjson converts the JSON object into a plain Map, which is the single argument passed
        // to the remote service.
        Map<String, Object> hashMap = (Map<String, Object>) dataObject.toJavaObject(Map.class);
        logger.info("EbgtReimbursement2OpPlugin FPY:{}",hashMap.toString());
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim","FpzsService",
                "save",new Object[]{hashMap});
        logger.info("EbgtReimbursement2OpPlugin FPY result:{}",result.getString("errcode"));
        if ("0000".equals(result.getString("errcode"))){

        }

    }

    /**
     * 1.业务明细行的费用项目 肯定有一个字段为核定后费用项目；
     * 2.发票明细行 如果关联了费用核定，也对应应该有一个字段为费用项目（名称和上面一样）；
     */
    private void putExpprjToInvoiceEntryAndAuthEntry(DynamicObjectCollection yrpgEbgtAuthenticitys, DynamicObjectCollection yrpgRealaffiliations, DynamicObject data, DynamicObjectCollection invoiceentrys) {

        // For each business row, rows without an invoice number first get a project from team and
        // course. Then each invoice linked to the row sets both the row's yrpg_ebgt_expprj and the
        // invoice's yrpg_ebgt_expprj1 through a chain of lookups, each falling back to a less
        // specific mapping. A row with no links at all is matched by team and course only.
        for (DynamicObject yrpgEbgtAuthenticity : yrpgEbgtAuthenticitys) {
            //如果没有发票则根据，销售团队，课程。关联费用项目;如果课程一致，则都是同一个项目
            long authid = yrpgEbgtAuthenticity.getLong("id");
            String yrpgEbgtInvoiceno = yrpgEbgtAuthenticity.getString("yrpg_ebgt_invoiceno");

            // Cost element filter; whether a lookup includes it depends on the branch. For
            // example, both team "01" lookups in the invoice-less block use it, while the other
            // teams' lookup there does not.
            String costElem = yrpgEbgtAuthenticity.getString("yrpg_ebgt_realcostelem1.number");
            QFilter qFilterCostElemen = new QFilter("yrpg_costelement.number","=",costElem);

            if (kd.bos.dataentity.utils.StringUtils.isEmpty(yrpgEbgtInvoiceno)){
                //根据销售团队和课程判断
                String saleteamNumber = data.getString("yrpg_ebgt_saleteam.number");
                String coursenum = yrpgEbgtAuthenticity.getString("yrpg_commerce_course.number");
                QFilter qFilterSaleTeam = new QFilter("yrpg_ebgt_saleteam.number", "=", saleteamNumber);
                QFilter qFilterSaleCourse = new QFilter("yrpg_commerce_course.number", "=", coursenum);
                // Mapping rows with an empty or null name are the generic ones, used when no goods
                // keyword applies.
                QFilter qFilterNoName = new QFilter("name", "=", "").or(new QFilter("name", "is null", null));
                QFilter qFilterNoCourse = new QFilter("yrpg_commerce_course","=",0L).or(new QFilter("yrpg_commerce_course","is null",null));
                DynamicObject yrpgEbgtErprjmapping;
                // Team "01" first tries the row's course and cost element, then a mapping with no
                // course (0 or null), so a mapping bound to another course is never used. Other
                // teams match team and course without the cost element.
                if ("01".equals(saleteamNumber)){
                    yrpgEbgtErprjmapping= CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterSaleTeam,qFilterSaleCourse,qFilterNoName,qFilterCostElemen);
                    if (yrpgEbgtErprjmapping==null){
                        //按照无课程匹配(匹配只找课程为空的 有明确课程的不能匹配)
                        yrpgEbgtErprjmapping= CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterSaleTeam,qFilterNoCourse,qFilterNoName,qFilterCostElemen);
                    }
                }else{
                    yrpgEbgtErprjmapping= CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterSaleTeam,qFilterSaleCourse,qFilterNoName);
                }

                if (yrpgEbgtErprjmapping!=null){
                    yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj",yrpgEbgtErprjmapping.get("yrpg_ebgt_expprj"));
                }

            }

            // Invoice ids linked to this business row through yrpg_realaffiliations; an empty list
            // marks a row without any link.
            List<Long> invoiceIds = new ArrayList<>();
            for (DynamicObject yrpgRealaffiliation : yrpgRealaffiliations) {
                if (authid == yrpgRealaffiliation.getLong("yrpg_exryid")){
                    invoiceIds.add(yrpgRealaffiliation.getLong("yrpg_invoid"));
                }
            }

            for (DynamicObject invoiceentry : invoiceentrys) {
                String invoiceno = invoiceentry.getString("invoiceno");
                if (invoiceIds.contains(invoiceentry.getLong("id"))){

                    //先取*之间的值，如果没有*号则默认是名称
                    String invoicegoodsname = invoiceentry.getString("invoicegoodsname");
                    // 找到第一个*和第二个*的位置
                    int firstIndex = invoicegoodsname.indexOf('*');
                    // Takes the text between the first two asterisks of invoicegoodsname, so
                    // "*Catering*meal，*Hotel*room，" gives "Catering"; with fewer than two
                    // asterisks the whole string is used. Both callers run
                    // putGoodnameToInvoiceEntry first, which sets invoicegoodsname.
                    int secondIndex = invoicegoodsname.indexOf('*', firstIndex + 1);
                    // 检查索引是否有效，并且第二个*在第一个*之后
                    if (firstIndex != -1 && secondIndex != -1 && secondIndex > firstIndex) {
                        invoicegoodsname = invoicegoodsname.substring(firstIndex + 1, secondIndex);
                    }

                    //如果发票关联了业务，则直接根据名称关键字-销售团队-课程，获取费用项目
                    String saleteamNumber = data.getString("yrpg_ebgt_saleteam.number");
                    String coursenum = yrpgEbgtAuthenticity.getString("yrpg_commerce_course.number");

                    QFilter qFilterName = new QFilter("name", "=", invoicegoodsname);
                    QFilter qFilterSaleTeam = new QFilter("yrpg_ebgt_saleteam.number", "=", saleteamNumber);
                    QFilter qFilterSaleCourse = new QFilter("yrpg_commerce_course.number", "=", coursenum);
                    // Most specific match first: goods keyword, team, course and cost element. On
                    // a hit, both the row and the invoice get the project and the loop moves to
                    // the next invoice.
                    DynamicObject yrpgEbgtErprjmappingbegin = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping",qFilterName, qFilterSaleTeam,qFilterSaleCourse,qFilterCostElemen);
                    if(yrpgEbgtErprjmappingbegin !=null){
                        yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj",yrpgEbgtErprjmappingbegin.get("yrpg_ebgt_expprj"));
                        invoiceentry.set("yrpg_ebgt_expprj1",yrpgEbgtErprjmappingbegin.get("yrpg_ebgt_expprj"));
                        continue;
                    }

                    DynamicObject yrpgEbgtErprjmapping;
                    // Second try: team "01" uses the generic name with course and cost element,
                    // while other teams use the keyword, team and course.
                    if ("01".equals(saleteamNumber)){
                        //销售团队为01时按名称为空匹配
                        QFilter qFilterNoName = new QFilter("name", "=", "").or(new QFilter("name", "is null", null));
                        yrpgEbgtErprjmapping = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping",qFilterNoName, qFilterSaleTeam,qFilterSaleCourse,qFilterCostElemen);
                    }else {
                        yrpgEbgtErprjmapping = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping",qFilterName, qFilterSaleTeam,qFilterSaleCourse);
                    }
                    // Last fallbacks when both tries miss. Team "01" tries the keyword with no
                    // course, then the generic name with no course, both with the cost element;
                    // other teams try the generic name with their course. A miss here leaves both
                    // project fields unchanged.
                    if(yrpgEbgtErprjmapping ==null){
                        //仍未匹配时按无课程或无名称兜底匹配
                        QFilter qFilterNoName = new QFilter("name", "=", "").or(new QFilter("name", "is null", null));
                        QFilter qFilterNoCourse = new QFilter("yrpg_commerce_course","=",0L).or(new QFilter("yrpg_commerce_course","is null",null));
                        DynamicObject yrpgEbgtErprjmappingPre;
                        if ("01".equals(saleteamNumber)){
                            yrpgEbgtErprjmappingPre= CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping",qFilterSaleTeam, qFilterName,qFilterNoCourse,qFilterCostElemen);
                            if (yrpgEbgtErprjmappingPre==null){
                                yrpgEbgtErprjmappingPre= CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterNoName,qFilterSaleTeam,qFilterNoCourse,qFilterCostElemen);
                            }
                        }else{
                            yrpgEbgtErprjmappingPre= CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping", qFilterNoName,qFilterSaleTeam,qFilterSaleCourse);
                        }

                        if (yrpgEbgtErprjmappingPre!=null){
                            yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj",yrpgEbgtErprjmappingPre.get("yrpg_ebgt_expprj"));
                            invoiceentry.set("yrpg_ebgt_expprj1",yrpgEbgtErprjmappingPre.get("yrpg_ebgt_expprj"));
                        }
                        continue;
                    }
                    // This runs for each linked invoice, so the business row ends up with the
                    // project of the last linked invoice that found a mapping.
                    yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj",yrpgEbgtErprjmapping.get("yrpg_ebgt_expprj"));
                    invoiceentry.set("yrpg_ebgt_expprj1",yrpgEbgtErprjmapping.get("yrpg_ebgt_expprj"));
                }else {
                    //发票未关联该业务明细时，根据销售团队、课程获取费用项目
                    if (!invoiceIds.isEmpty()){
                        continue;
                    }
                    // Reached only by a row with no links at all, since a linked row skips
                    // invoices it is not tied to. The row is matched by team, course and generic
                    // name, first with the cost element and then without. This repeats once per
                    // invoice entry and gives the same result each time.
                    String saleteamNumber = data.getString("yrpg_ebgt_saleteam.number");
                    String coursenum = yrpgEbgtAuthenticity.getString("yrpg_commerce_course.number");
                    QFilter qFilterSaleTeam = new QFilter("yrpg_ebgt_saleteam.number", "=", saleteamNumber);
                    QFilter qFilterSaleCourse = new QFilter("yrpg_commerce_course.number", "=", coursenum);
                    QFilter qFilterNoName = new QFilter("name", "=", "").or(new QFilter("name", "is null", null));
                    DynamicObject yrpgEbgtErprjmappingbegin = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping",qFilterSaleTeam,qFilterSaleCourse,qFilterNoName,qFilterCostElemen);
                    if(yrpgEbgtErprjmappingbegin !=null){
                        yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj",yrpgEbgtErprjmappingbegin.get("yrpg_ebgt_expprj"));
                        continue;
                    }
                    DynamicObject yrpgEbgtErprjmapping = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_erprjmapping",qFilterSaleTeam,qFilterSaleCourse,qFilterNoName);

                    if(yrpgEbgtErprjmapping ==null){
                        continue;
                    }
                    yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj",yrpgEbgtErprjmapping.get("yrpg_ebgt_expprj"));
                }

            }

            //给发票分录行比较字符串赋值
            for (DynamicObject invoiceentry : invoiceentrys) {
                // Runs inside the business-row loop, so it is recomputed once per business row;
                // when the bill has no business rows, this method assigns no yrpg_comparestring.
                String compareString = getCompareString(invoiceentry);
                invoiceentry.set("yrpg_comparestring",compareString);
            }

        }

    }


    private String putGoodnameToInvoiceEntry(DynamicObjectCollection invoiceentrys, DynamicObjectCollection invoiceitementrys,String yrpgSerialno) {

        // For each invoice entry, joins the goods names of its item rows (those whose
        // invoiceheadentryid equals the entry id), preferring yrpg_goodsname and falling back to
        // yrpg_goodname, and collects tax class names for the items. Returns the accumulated
        // serial string: starting from "" with serials A and B it gives "A,B,".
        for (DynamicObject invoiceentry : invoiceentrys) {
            String goodnameInvoiceEntry = "";
            String goodCodeInvoiceEntry = "";
            long invoiceentryid = invoiceentry.getLong("id");
            String yrpgEntrySerialno = invoiceentry.getString("yrpg_entry_serialno");
            yrpgSerialno = yrpgSerialno + yrpgEntrySerialno+",";
            for (DynamicObject invoiceitementry : invoiceitementrys) {
                long invoiceheadentryid = invoiceitementry.getLong("invoiceheadentryid");
                if (invoiceheadentryid==invoiceentryid) {
                    String goodname1 = invoiceitementry.getString("yrpg_goodsname");
                    String yrpgGoodname;
                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(goodname1)) {
                        yrpgGoodname = invoiceitementry.getString("yrpg_goodname");
                    } else {
                        yrpgGoodname = goodname1;
                    }
                    //根据商品编码查询税收分类编码名称
                    String yrpgGoodcode = invoiceitementry.getString("goodscode");
                    // One query per item row matches er_taxclasscode on mergecode; an item whose
                    // goods code matches nothing contributes no tax class name.
                    QFilter codeQF = new QFilter("mergecode","=",yrpgGoodcode);
                    DynamicObject taxclasscode = CommonUtils.getDynamicObjectByMultiCondition("er_taxclasscode", codeQF);
                    if(taxclasscode!=null){
                        String name = taxclasscode.getString("name");
                        goodCodeInvoiceEntry += name + "，";
                    }
                    // Every matching item adds its name followed by "，", so the stored goods name
                    // keeps a trailing separator, for example "*A*x，*B*y，".
                    goodnameInvoiceEntry += yrpgGoodname + "，";
                }
            }
            // Removes repeated tax class names: split drops the trailing empty piece and the set
            // keeps one of each. For example, "X，Y，X，" becomes X and Y joined by "，" in the set's
            // iteration order; with no items the result is the empty string.
            Set<String> stringSet = Arrays.stream(goodCodeInvoiceEntry.split("，")).collect(Collectors.toSet());
            String output = stringSet.stream().collect(Collectors.joining("，"));

            goodnameInvoiceEntry = CommonUtils.truncateString(goodnameInvoiceEntry,254);
            output = CommonUtils.truncateString(output,254);
            invoiceentry.set("invoicegoodsname",goodnameInvoiceEntry);
            invoiceentry.set("invoicealltaxcode",output);
        }
        return yrpgSerialno;
    }

    /**
     * Rebuilds the merged business entry and its links from scratch for every bill. Rows are
     * copied one-for-one when any cost center is missing, the team is "03" or "04", or cost center
     * or person numbers differ between rows. Otherwise invoice-less rows are copied and
     * invoice-bearing rows are combined into one new row per compare-string group that has linked
     * rows.
     */
    private void doMergeAuth(DynamicObject[] dataEntities) {
        // The attachment relations are rebuilt first, independently of the merge.
        connectAttache(dataEntities);
        for (DynamicObject data : dataEntities) {

            DynamicObjectCollection yrpgEbgtAuthenticity1 = data.getDynamicObjectCollection("yrpg_ebgt_authenticity1");
            // Both target entries are cleared before refilling, so repeated submits do not pile up
            // rows.
            yrpgEbgtAuthenticity1.clear();
            DynamicObjectCollection yrpgRealaffiliations1 = data.getDynamicObjectCollection("yrpg_realaffiliations1");
            DynamicObjectCollection yrpgRealaffiliations = data.getDynamicObjectCollection("yrpg_realaffiliations");
            yrpgRealaffiliations1.clear();
            DynamicObjectCollection yrpgEbgtAuthenticity = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
            DynamicObjectCollection invoiceentry = data.getDynamicObjectCollection("invoiceentry");
            Boolean hasNull = yrpgEbgtAuthenticity.stream().anyMatch(auth -> auth.get("yrpg_costcenter") == null);
            if (hasNull || "03".equals(data.getString("yrpg_ebgt_saleteam.number"))  || "04".equals(data.getString("yrpg_ebgt_saleteam.number"))) {  //存在空成本中心或销售团队为03/04时逐行复制
                mergerAll(yrpgEbgtAuthenticity, yrpgRealaffiliations, yrpgEbgtAuthenticity1, yrpgRealaffiliations1);
            }else {
                //成本中心和人员都一致才合并有发票的明细，没有发票的明细逐行复制
                boolean noDiffrents = yrpgEbgtAuthenticity.stream().allMatch(auth -> auth.getString("yrpg_costcenter.number").equals(yrpgEbgtAuthenticity.get(0).getString("yrpg_costcenter.number")));
                boolean noPerDiffrents = yrpgEbgtAuthenticity.stream().allMatch(auth -> auth.getString("yrpg_ebgt_person.number").equals(yrpgEbgtAuthenticity.get(0).getString("yrpg_ebgt_person.number")));

                if (noDiffrents && noPerDiffrents ){ //成本中心和人员都一致
                    DynamicObjectCollection noInvoiceAuth = (DynamicObjectCollection) yrpgEbgtAuthenticity.clone();
                    noInvoiceAuth.removeIf(auth -> !kd.bos.dataentity.utils.StringUtils.isEmpty(auth.getString("yrpg_ebgt_invoiceno")));
                    // Invoice-less business rows are copied with their own ids and without links.
                    mergerNorelationAll(noInvoiceAuth, yrpgEbgtAuthenticity1);
                    //通过核定关联判断，然后通过核定比较字符串进行合并
                    List<DynamicObject> hasInvoiceAuth = yrpgEbgtAuthenticity.stream().filter(auth -> !kd.bos.dataentity.utils.StringUtils.isEmpty(auth.getString("yrpg_ebgt_invoiceno"))).collect(Collectors.toList());
                    List<DynamicObject> invoiceList = invoiceentry.stream().collect(Collectors.toList());
                    //根据是否发票明细行比较字符串来进行分类
                    Map<String, List<DynamicObject>> compareInvoiceMap = invoiceList.stream().collect(Collectors.groupingBy(a -> a.getString("yrpg_comparestring")));
                    List<InvoiceItemVo> invoiceItemVos = new ArrayList<>();
                    for (Map.Entry<String, List<DynamicObject>> entry : compareInvoiceMap.entrySet()) {
                        String compareString = entry.getKey();
                        List<DynamicObject> invoiceentryList = entry.getValue(); //相同字符串的多个发票明细行 不同发票
                        InvoiceItemVo invoiceItemVo = new InvoiceItemVo();
                        invoiceItemVo.setCompareString(compareString);
                        invoiceItemVo.setInvoiceList(invoiceentryList);
                        //关联业务明细
                        List<DynamicObject> authList = new ArrayList<>();
                        HashSet<DynamicObject> dynamicObjects = new HashSet<>();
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
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            authList.add(dynamicObject);
                        }
                        invoiceItemVo.setAuthList(authList);
                        invoiceItemVos.add(invoiceItemVo);
                    }
                    for(InvoiceItemVo invoiceItemVo : invoiceItemVos){
                        List<DynamicObject> invoiceList1 = invoiceItemVo.getInvoiceList();
                        List<DynamicObject> authList = invoiceItemVo.getAuthList();
                        // Only groups with at least one linked business row produce a merged row;
                        // its new id becomes yrpg_exryid1 of one link per invoice in the group.
                        if (authList.size()!=0){
                            DynamicObject dynamicObject = yrpgEbgtAuthenticity1.addNew();
                            mergeAuthenticityToAuthenticity1(dynamicObject,authList,invoiceList1,yrpgRealaffiliations1,yrpgRealaffiliations);
                        }
                    }

                }else{ //成本中心或人员不一致时逐行复制
                    mergerAll(yrpgEbgtAuthenticity, yrpgRealaffiliations, yrpgEbgtAuthenticity1, yrpgRealaffiliations1);
                }
            }
        }
        // Second pass removes repeated pairs of yrpg_exryid1 and yrpg_invoid1 with the same keying
        // as in hj; only the copy branch creates such repeats.
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection yrpgRealaffiliations1 = data.getDynamicObjectCollection("yrpg_realaffiliations1");
            if (yrpgRealaffiliations1.size()>0){
                logger.info("去重前yrpgRealaffiliations1的长度"+yrpgRealaffiliations1.size());
                int count = 0;
                List<String> leftRelationStr = new ArrayList<>();
                for (DynamicObject relation : yrpgRealaffiliations1) {
                    long exryid = relation.getLong("yrpg_exryid1");
                    long invoidid = relation.getLong("yrpg_invoid1");
                    String linkStr = exryid+"_"+invoidid;
                    if (leftRelationStr.contains(linkStr)){
                        relation.set("yrpg_isdelete","是");
                        count++;
                    }else {
                        leftRelationStr.add(linkStr);
                    }
                }
                logger.info("去重时应删除的yrpgRealaffiliations1的长度"+count);
                yrpgRealaffiliations1.removeIf(o -> o.getString("yrpg_isdelete").equals("是"));
                logger.info("去重后yrpgRealaffiliations1的长度"+yrpgRealaffiliations1.size());
            }
        }
    }

    /**
     * For each bill, deletes its rows in t_rim_attach_relation on the fi route, then builds one
     * rim_attach_relation of relation_type "2" for every panel attachment that has a rim_attach
     * record. New rows from all bills are saved in one call, and delete-then-insert keeps the
     * relations equal to the current panel however often it runs.
     */
    private void connectAttache(DynamicObject[] dataEntities) {
        List<DynamicObject> insertData = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("yrpg_ebgt_reimbursement", data.getPkValue().toString(), "attachmentpanel");
            logger.info("EbgtReimOpPlugin attachments:"+attachments.size());
            //尝试删除
            Object[] deleteParams = {data.getString("id")};
            String deleteSql = "delete from t_rim_attach_relation where fexpense_id = ?";
            if (deleteParams.length>0) {
                execute(DBRoute.of("fi"), deleteSql, deleteParams);
            }
            for (Map<String, Object> att : attachments) {
                // Reduces the uid to the image-system attachment number. With "_", the part after
                // the first one is kept ("a_b_c" gives "b_c"); otherwise with "-", the fourth part
                // is taken ("rc-upload-1700-4" gives "4"), and fewer than four parts throws
                // ArrayIndexOutOfBoundsException. A uid with neither is used unchanged.
                String uid = String.valueOf(att.get("uid"));
                if (uid.contains("_")){
                    String[] parts = uid.split("_", 2); // 按照第一个 "_" 符号分隔字符串，分隔成最多两部分
                    uid = parts[1];
                }else if (uid.contains("-")){
                    String[] parts = uid.split("-"); // 按 "-" 分隔字符串，取第四部分
                    uid =  parts[3];
                }
                //先查询影像系统的附件信息
                QFilter qFilter = new QFilter("attach_no","=",uid);
                DynamicObject rimAttach = this.getDynamicObjectByMultiCondition("rim_attach", qFilter);
                // An attachment with no matching rim_attach record gets no relation.
                if (rimAttach == null){
                    continue;
                }
                Object pkValue = rimAttach.getPkValue();

                // The relation id is generated explicitly with ID.genLongId before the row is
                // saved.
                long l = ID.genLongId();
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                relation.set("id",l);
                relation.set("attach_id",pkValue.toString());
                relation.set("relation_type","2");
                relation.set("expense_id",data.getString("id"));
                insertData.add(relation);
            }
        }
        SaveServiceHelper.save(insertData.toArray(new DynamicObject[0]));
    }

    /**
     * Concatenates the groups into one array in order, so {{1, 2}, {3}} gives {1, 2, 3}; the first
     * loop sizes the result so a single array can be filled. A null group throws
     * NullPointerException.
     */
    public Object[] flattenParameters(Object[][] parameters) {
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
     * Copies each source business row into the merged entry with its own id, and for each of those
     * rows appends a copy of every link row. So 3 rows and 2 links give 3 merged rows and 6 link
     * rows, 4 of them repeats that the de-duplication step removes. Link ids are copied unchanged
     * and point at the source ids the copied rows keep.
     */
    private void mergerAll(DynamicObjectCollection oldAuth,DynamicObjectCollection oldRelation,DynamicObjectCollection mergeAuth,DynamicObjectCollection mergeRelation){
        for (DynamicObject auth : oldAuth) {
            DynamicObject auth1new = mergeAuth.addNew();
            mergeNoRelationAuthenticityToAuthenticity1(auth1new,auth);
            for (DynamicObject yrpgRealaffiliation : oldRelation) {
                DynamicObject relationMerge = mergeRelation.addNew();
                relationMerge.set("yrpg_exryid1",yrpgRealaffiliation.get("yrpg_exryid"));
                relationMerge.set("yrpg_invoid1",yrpgRealaffiliation.get("yrpg_invoid"));
            }
        }
    }

    /**
     * Copies each row without adding links; used for invoice-less rows, which have no links to
     * carry.
     */
    private void mergerNorelationAll(DynamicObjectCollection oldAuth,DynamicObjectCollection mergeAuth){
        for (DynamicObject auth : oldAuth) {
            DynamicObject auth1new = mergeAuth.addNew();
            mergeNoRelationAuthenticityToAuthenticity1(auth1new,auth);
        }
    }

    /**
     * For each pair with equal ids, copies the source's yrpg_ebgt_realexpamount into the merged
     * row's realexpamount2. Merged rows whose id matches no source row keep their amount, and the
     * nested loops cost source × merged comparisons.
     */
    private void updateAmountNorelationAll(DynamicObjectCollection oldAuth,DynamicObjectCollection mergeAuth){
        for (DynamicObject old : oldAuth) {
            for (DynamicObject merge : mergeAuth) {
                if (old.getLong("id")==merge.getLong("id")){
                    merge.set("yrpg_ebgt_realexpamount2",old.get("yrpg_ebgt_realexpamount"));
                }
            }

        }

    }

    /**
     * Builds the key used to group invoices. It reads the comma-separated field list
     * yrpg_dimension from the yrpg_ebgt_combinepar record with status "C" and appends, for each
     * listed field the invoice entity has, its value and a comma. Without such a record, or with
     * an empty list, the key is "", so all invoices fall into one group; the record is queried on
     * every call.
     */
    private String getCompareString(DynamicObject invoiceentryEntity){
        QFilter qFilter = new QFilter("status","=","C");
        DynamicObject yrpgEbgtCombinepar = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_combinepar", qFilter);
        if(yrpgEbgtCombinepar==null){
            return "";
        }else {
            String yrpgDimension = yrpgEbgtCombinepar.getString("yrpg_dimension");
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(yrpgDimension)){
                return "";
            }else {
                String[] split = yrpgDimension.split(",");
                String compareString = "";
                for (String s : split) {
                    //发票明细行是否有此字段
                    DataEntityPropertyCollection properties = invoiceentryEntity.getDataEntityType().getProperties();
                    for (IDataEntityProperty property : properties) {
                        String proname = property.getName();
                        if (s.equals(proname)){
                            Class<?> propertyType = property.getPropertyType();
                            // String fields add their value, with the goods name cut to the text
                            // between its first two asterisks. Reference fields add the referenced
                            // number, or nothing when empty, and other property types are skipped.
                            // Example: dimension "invoicegoodsname,yrpg_x" with goods name "*A*x，"
                            // and a reference numbered N1 gives "A,N1,".
                            if(propertyType == String.class){
                                if (s.equals("invoicegoodsname")){
                                    String invoicegoodsname = invoiceentryEntity.getString("invoicegoodsname");
                                    // 找到第一个*和第二个*的位置
                                    int firstIndex = invoicegoodsname.indexOf('*');
                                    int secondIndex = invoicegoodsname.indexOf('*', firstIndex + 1);
                                    // 检查索引是否有效，并且第二个*在第一个*之后
                                    if (firstIndex != -1 && secondIndex != -1 && secondIndex > firstIndex) {
                                        invoicegoodsname = invoicegoodsname.substring(firstIndex + 1, secondIndex);
                                    }
                                    compareString+=invoicegoodsname+",";
                                }else {
                                    compareString+=invoiceentryEntity.getString(proname)+",";
                                }
                            }else if (propertyType == DynamicObject.class){
                                if (invoiceentryEntity.getDynamicObject(proname)!=null){
                                    compareString+=invoiceentryEntity.getDynamicObject(proname).getString("number")+",";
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
     * Copies one business row into a merged row field by field, keeping the source id so
     * updateAmountNorelationAll and the record write-back can find it again. A zero amount is
     * stored as a fresh BigDecimal("0"), turning 0.00 into a scale-0 zero. The invoice-number
     * string is cut to 254 by truncateString.
     */
    private void mergeNoRelationAuthenticityToAuthenticity1(DynamicObject mergeDynamicObject,DynamicObject dynamicObject){

            mergeDynamicObject.set("id",dynamicObject.get("id"));
            mergeDynamicObject.set("yrpg_ebgt_person2",dynamicObject.get("yrpg_ebgt_person"));
            mergeDynamicObject.set("yrpg_ebgt_upoffice2",dynamicObject.get("yrpg_ebgt_upoffice"));
            mergeDynamicObject.set("yrpg_ebgt_realcostelem2",dynamicObject.get("yrpg_ebgt_realcostelem1"));
            mergeDynamicObject.set("yrpg_ebgt_reentrycostdep2",dynamicObject.get("yrpg_ebgt_reentrycostdep"));
            mergeDynamicObject.set("yrpg_costcenter2",dynamicObject.get("yrpg_costcenter"));
            mergeDynamicObject.set("yrpg_commerce_course2",dynamicObject.get("yrpg_commerce_course"));
            mergeDynamicObject.set("yrpg_ebgt_realhappendate2",dynamicObject.get("yrpg_ebgt_realhappendate"));
            mergeDynamicObject.set("yrpg_ebgt_busiperiod2",dynamicObject.get("yrpg_ebgt_busiperiod"));
            mergeDynamicObject.set("yrpg_ebgt_realclient2",dynamicObject.get("yrpg_ebgt_realclient"));
            mergeDynamicObject.set("yrpg_clientdw2",dynamicObject.get("yrpg_clientdw"));
            mergeDynamicObject.set("yrpg_clientdzw2",dynamicObject.get("yrpg_clientdzw"));
            mergeDynamicObject.set("yrpg_ebgt_realproducts2",dynamicObject.get("yrpg_ebgt_realproducts"));
            mergeDynamicObject.set("yrpg_ebgt_realexattot2",dynamicObject.get("yrpg_ebgt_realexattot"));
            BigDecimal yrpgEbgtRealexpamount = dynamicObject.getBigDecimal("yrpg_ebgt_realexpamount");
            if (yrpgEbgtRealexpamount.compareTo(BigDecimal.ZERO)==0){
                mergeDynamicObject.set("yrpg_ebgt_realexpamount2",new BigDecimal("0"));
                BigDecimal yrpgEbgtRealexpamount2 = mergeDynamicObject.getBigDecimal("yrpg_ebgt_realexpamount2");
                System.out.println(yrpgEbgtRealexpamount2);
            }else {
                mergeDynamicObject.set("yrpg_ebgt_realexpamount2",yrpgEbgtRealexpamount);
            }
            mergeDynamicObject.set("yrpg_ebgt_realfinamount2",dynamicObject.get("yrpg_ebgt_realfinamount"));
            mergeDynamicObject.set("yrpg_lineremark2",dynamicObject.get("yrpg_lineremark"));
            //合并订单号
            mergeDynamicObject.set("yrpg_ebgt_nowscbillno2",dynamicObject.get("yrpg_ebgt_nowscbillno"));
            mergeDynamicObject.set("yrpg_ebgt_nowrittenof2",dynamicObject.get("yrpg_ebgt_nowrittenof"));
            //合并发票号码
            String yrpgEbgtInvoiceno = dynamicObject.getString("yrpg_ebgt_invoiceno");
            yrpgEbgtInvoiceno = CommonUtils.truncateString(yrpgEbgtInvoiceno,254);
            mergeDynamicObject.set("yrpg_ebgt_invoiceno2", yrpgEbgtInvoiceno);
            mergeDynamicObject.set("yrpg_mxsfgljh2",dynamicObject.get("yrpg_mxsfgljh"));
            mergeDynamicObject.set("yrpg_sfglwb2",dynamicObject.get("yrpg_sfglwb"));
            mergeDynamicObject.set("yrpg_ebgt_planline2",dynamicObject.get("yrpg_ebgt_planline"));
            mergeDynamicObject.set("yrpg_centermatch2",dynamicObject.get("yrpg_centermatch"));
            //合并费用项目
            mergeDynamicObject.set("yrpg_ebgt_expprj2",dynamicObject.get("yrpg_ebgt_expprj"));
        }

    /**
     * Fills one merged row for a group: new id, descriptive fields from authList's first row,
     * expense project from the group's first invoice, and sums of realfinamount and nowrittenof
     * over the grouped rows. realexattot2 and realexpamount2 both get the invoices'
     * yrpg_totalamount1 sum, so invoices of 100 and 50 give 150 whatever the rows' own amounts
     * are. Callers pass non-empty lists, since get(0) would throw otherwise.
     */
    private void mergeAuthenticityToAuthenticity1(DynamicObject mergeAuth,List<DynamicObject> authList,List<DynamicObject> invoiceNos,DynamicObjectCollection mergeRelation,DynamicObjectCollection authRelation){

        mergeAuth.set("id", ID.genLongId());
        mergeAuth.set("yrpg_ebgt_person2",authList.get(0).get("yrpg_ebgt_person"));
        mergeAuth.set("yrpg_ebgt_upoffice2",authList.get(0).get("yrpg_ebgt_upoffice"));
        mergeAuth.set("yrpg_ebgt_realcostelem2",authList.get(0).get("yrpg_ebgt_realcostelem1"));
        mergeAuth.set("yrpg_ebgt_reentrycostdep2",authList.get(0).get("yrpg_ebgt_reentrycostdep"));
        mergeAuth.set("yrpg_costcenter2",authList.get(0).get("yrpg_costcenter"));
        mergeAuth.set("yrpg_commerce_course2",authList.get(0).get("yrpg_commerce_course"));
        mergeAuth.set("yrpg_ebgt_realhappendate2",authList.get(0).get("yrpg_ebgt_realhappendate"));
        mergeAuth.set("yrpg_ebgt_busiperiod2",authList.get(0).get("yrpg_ebgt_busiperiod"));
        mergeAuth.set("yrpg_ebgt_realclient2",authList.get(0).get("yrpg_ebgt_realclient"));
        mergeAuth.set("yrpg_clientdw2",authList.get(0).get("yrpg_clientdw"));
        mergeAuth.set("yrpg_clientdzw2",authList.get(0).get("yrpg_clientdzw"));
        mergeAuth.set("yrpg_ebgt_realproducts2",authList.get(0).get("yrpg_ebgt_realproducts"));
        mergeAuth.set("yrpg_lineremark2",authList.get(0).get("yrpg_lineremark"));
        //合并订单号
        mergeAuth.set("yrpg_ebgt_nowscbillno2",authList.get(0).get("yrpg_ebgt_nowscbillno"));

        mergeAuth.set("yrpg_mxsfgljh2",authList.get(0).get("yrpg_mxsfgljh"));
        mergeAuth.set("yrpg_sfglwb2",authList.get(0).get("yrpg_sfglwb"));
        mergeAuth.set("yrpg_ebgt_planline2",authList.get(0).get("yrpg_ebgt_planline"));
        mergeAuth.set("yrpg_centermatch2",authList.get(0).get("yrpg_centermatch"));

        //费用项目
        mergeAuth.set("yrpg_ebgt_expprj2",invoiceNos.get(0).get("yrpg_ebgt_expprj1"));

        BigDecimal realfinamountSum =  BigDecimal.ZERO;
        BigDecimal nowrittenofSum =  BigDecimal.ZERO;
        for (DynamicObject old : authList) {
            BigDecimal realfinamount = old.getBigDecimal("yrpg_ebgt_realfinamount");
            realfinamountSum = realfinamountSum.add(realfinamount);

            BigDecimal nowrittenof = old.getBigDecimal("yrpg_ebgt_nowrittenof");
            nowrittenofSum = nowrittenofSum.add(nowrittenof);
        }


        String invoiceNoSum = "";
        BigDecimal realexattotSum = BigDecimal.ZERO;
        BigDecimal realexpamountSum = BigDecimal.ZERO;
        //发票号 合计金额 金额
        for (DynamicObject invoiceNo : invoiceNos) {

            realexattotSum = realexattotSum.add(invoiceNo.getBigDecimal("yrpg_totalamount1"));
            long invoiceid = invoiceNo.getLong("id");

            // One new link per invoice in the group ties the merged row's id to that invoice.
            DynamicObject relation1 = mergeRelation.addNew();
            relation1.set("yrpg_exryid1",mergeAuth.get("id"));
            relation1.set("yrpg_invoid1",invoiceid);
            //重点：处理联动关系
            for (DynamicObject auth : authList) {
                // Adds an invoice number once for each link between this invoice and any grouped
                // row, so numbers can repeat; the set below removes the repeats.
                long authid = auth.getLong("id");
                for (DynamicObject authrela : authRelation) {
                    long yrpgExryid = authrela.getLong("yrpg_exryid");
                    long yrpgInvoid = authrela.getLong("yrpg_invoid");
                    if (invoiceid==yrpgInvoid && yrpgExryid==authid){
                        invoiceNoSum += invoiceNo.getString("invoiceno")+",";
                    }
                }
            }

        }

        // Joins the distinct invoice numbers with a trailing comma in HashSet order, so "A,A,B,"
        // becomes "A,B," or "B,A,". At least one number is present, because every grouped row was
        // chosen through a link to an invoice of the group.
        String[] split = invoiceNoSum.split(",");
        HashSet<String> strings = new HashSet<>();
        for (String s : split) {
            strings.add(s);
        }
        String newInvoceno = "";
        for (String s : strings) {
            newInvoceno+=s+",";
        }
        newInvoceno = CommonUtils.truncateString(newInvoceno,254);
        mergeAuth.set("yrpg_ebgt_invoiceno2", newInvoceno);
        mergeAuth.set("yrpg_ebgt_realexattot2", realexattotSum);
        mergeAuth.set("yrpg_ebgt_realexpamount2", realexattotSum);
        mergeAuth.set("yrpg_ebgt_realfinamount2", realfinamountSum);
        mergeAuth.set("yrpg_ebgt_nowrittenof2", nowrittenofSum);

    }

    /**
     * Computes the same values as mergeAuthenticityToAuthenticity1 into a scratch row, but adds no
     * link rows and stores only the invoice numbers, realexattot2 and realexpamount2 among the
     * totals. hj uses it to refresh existing merged rows.
     */
    private void genAuthenticityToAuthenticity1(DynamicObject linshiDy,List<DynamicObject> authList,List<DynamicObject> invoiceNos,DynamicObjectCollection authRelation){

        linshiDy.set("id", ID.genLongId());
        linshiDy.set("yrpg_ebgt_person2",authList.get(0).get("yrpg_ebgt_person"));
        linshiDy.set("yrpg_ebgt_upoffice2",authList.get(0).get("yrpg_ebgt_upoffice"));
        linshiDy.set("yrpg_ebgt_realcostelem2",authList.get(0).get("yrpg_ebgt_realcostelem1"));
        linshiDy.set("yrpg_ebgt_reentrycostdep2",authList.get(0).get("yrpg_ebgt_reentrycostdep"));
        linshiDy.set("yrpg_costcenter2",authList.get(0).get("yrpg_costcenter"));
        linshiDy.set("yrpg_commerce_course2",authList.get(0).get("yrpg_commerce_course"));
        linshiDy.set("yrpg_ebgt_realhappendate2",authList.get(0).get("yrpg_ebgt_realhappendate"));
        linshiDy.set("yrpg_ebgt_busiperiod2",authList.get(0).get("yrpg_ebgt_busiperiod"));
        linshiDy.set("yrpg_ebgt_realclient2",authList.get(0).get("yrpg_ebgt_realclient"));
        linshiDy.set("yrpg_clientdw2",authList.get(0).get("yrpg_clientdw"));
        linshiDy.set("yrpg_clientdzw2",authList.get(0).get("yrpg_clientdzw"));
        linshiDy.set("yrpg_ebgt_realproducts2",authList.get(0).get("yrpg_ebgt_realproducts"));
        linshiDy.set("yrpg_lineremark2",authList.get(0).get("yrpg_lineremark"));
        linshiDy.set("yrpg_ebgt_nowscbillno2",authList.get(0).get("yrpg_ebgt_nowscbillno"));
        linshiDy.set("yrpg_mxsfgljh2",authList.get(0).get("yrpg_mxsfgljh"));
        linshiDy.set("yrpg_sfglwb2",authList.get(0).get("yrpg_sfglwb"));
        linshiDy.set("yrpg_ebgt_planline2",authList.get(0).get("yrpg_ebgt_planline"));
        linshiDy.set("yrpg_centermatch2",authList.get(0).get("yrpg_centermatch"));
        //费用项目
        linshiDy.set("yrpg_ebgt_expprj2",invoiceNos.get(0).get("yrpg_ebgt_expprj1"));

        BigDecimal realfinamountSum =  BigDecimal.ZERO;
        BigDecimal nowrittenofSum =  BigDecimal.ZERO;
        for (DynamicObject old : authList) {
            BigDecimal realfinamount = old.getBigDecimal("yrpg_ebgt_realfinamount");
            realfinamountSum = realfinamountSum.add(realfinamount);

            BigDecimal nowrittenof = old.getBigDecimal("yrpg_ebgt_nowrittenof");
            nowrittenofSum = nowrittenofSum.add(nowrittenof);
        }


        String invoiceNoSum = "";
        BigDecimal realexattotSum = BigDecimal.ZERO;
        BigDecimal realexpamountSum = BigDecimal.ZERO;
        //发票号 合计金额 金额
        for (DynamicObject invoiceNo : invoiceNos) {

            realexattotSum = realexattotSum.add(invoiceNo.getBigDecimal("yrpg_totalamount1"));
            long invoiceid = invoiceNo.getLong("id");

            //重点：处理联动关系
            for (DynamicObject auth : authList) {
                long authid = auth.getLong("id");
                for (DynamicObject authrela : authRelation) {
                    long yrpgExryid = authrela.getLong("yrpg_exryid");
                    long yrpgInvoid = authrela.getLong("yrpg_invoid");
                    if (invoiceid==yrpgInvoid && yrpgExryid==authid){
                        invoiceNoSum += invoiceNo.getString("invoiceno")+",";
                    }
                }
            }

        }

        String[] split = invoiceNoSum.split(",");
        HashSet<String> strings = new HashSet<>();
        for (String s : split) {
            strings.add(s);
        }
        String newInvoceno = "";
        for (String s : strings) {
            newInvoceno+=s+",";
        }
        newInvoceno = CommonUtils.truncateString(newInvoceno,254);
        linshiDy.set("yrpg_ebgt_invoiceno2", newInvoceno);
        linshiDy.set("yrpg_ebgt_realexattot2", realexattotSum);
        linshiDy.set("yrpg_ebgt_realexpamount2", realexattotSum);

    }

    /**
     * Runs the SQL with positional parameters on the given route; connectAttache uses it to delete
     * attachment relations on the fi route.
     */
    private void execute(DBRoute dbRoute, String  sql, Object[] params) {
        DB.execute(dbRoute, sql, params);
    }

    /**
     * Loads one record of entityName with every field listed in its metadata, under all the given
     * filters together; connectAttache checks the result for null to skip attachments with no
     * match.
     */
    private DynamicObject getDynamicObjectByMultiCondition(String entityName,QFilter... filters){
        DynamicObject dynamicObject= BusinessDataServiceHelper.loadSingle(entityName,
                String.join(",", MetadataServiceHelper.getDataEntityType(entityName).getAllFields().keySet()),
                filters);
        return dynamicObject;
    }

}
