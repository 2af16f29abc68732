/*
 * Keeps a reimbursement bill's derived entries in step with its source entries. During the refix
 * operation's transaction it rebuilds the attachment entry from the attachment panel, fills each
 * invoice entry's goods names, tax-classification names and comparison key, joins the entry serial
 * numbers onto the bill, and resolves expense projects from yrpg_ebgt_erprjmapping, then saves.
 * After save, submit, hj or refix, it rebuilds yrpg_ebgt_authenticity1 and yrpg_realaffiliations1
 * from yrpg_ebgt_authenticity, yrpg_realaffiliations and the invoices. It either copies rows one
 * to one or merges them per group of invoices sharing the same stored yrpg_comparestring, which
 * refix writes.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.common.utils.CommonUtils;
import yrpg.slm.ebgt.common.utils.InvoiceItemVo;

public class EbgtReimbursementRefixOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    private final static Log logger = LogFactory.getLog(EbgtReimbursement2OpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adds every field of the bill's entity type to the loaded keys, because the later steps
        // read and write many entry fields that the operation would not otherwise load.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //处理refix操作  补充数据到生成发票 和 授权信息中
        if(e.getOperationKey().equals("refix")){
            DynamicObject[] dataEntities = e.getDataEntities();
            // Reset for each bill at the start of the invoice pass, so serial numbers from one
            // bill never carry into the next.
            String yrpgSerialno="";
            for (DynamicObject data : dataEntities){
                // 获取发票附件页面的附件
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(
                        "yrpg_ebgt_reimbursement", data.getPkValue().toString(), "attachmentpanel");
                // 获取附件实体
                DynamicObjectCollection yrpgInvoiceattachinfo = data.getDynamicObjectCollection("yrpg_invoiceattachinfo");
                // The entry is cleared before refilling so it mirrors the panel exactly; without
                // this, each refix would append duplicate attachment rows.
                yrpgInvoiceattachinfo.clear();
                // 遍历处理附件数据
                for (Map<String, Object> att : attachments) {
                    // Each panel attachment is a map; the uid, url and name values are cast to
                    // String and copied into one new entry row.
                    String uid = (String) att.get("uid");          // 附件序列号
                    String url = (String) att.get("url");          // 附件URL
                    String name = (String) att.get("name");        // 附件名称

                    // 设置数据
                    DynamicObject dynamicObject = yrpgInvoiceattachinfo.addNew();
                    dynamicObject.set("attachno",uid);
                    dynamicObject.set("attachurl",url);
                    dynamicObject.set("attachname",name);

                    System.out.println("附件面板 序列号: " + uid + ", URL: " + url);
                }
                // 处理更新发票分录中的商品名称和税收分类名称字段值
                DynamicObjectCollection invoiceentrys = data.getDynamicObjectCollection("invoiceentry");
                DynamicObjectCollection invoiceitementrys = data.getDynamicObjectCollection("invoiceitementry");

                yrpgSerialno="";
                // For each invoice entry, the nested loop collects its item rows, those whose
                // invoiceheadentryid equals the entry's id, and builds two full-width-comma lists
                // from them.
                for (DynamicObject invoiceentry : invoiceentrys) {
                    String goodnameInvoiceEntry = "";
                    String goodCodeInvoiceEntry="";
                    long invoiceentryid = invoiceentry.getLong("id");
                    String yrpgEntrySerialno = invoiceentry.getString("yrpg_entry_serialno");
                    // Serial numbers are appended with a trailing comma, so entries "A1" and "B2"
                    // give "A1,B2,".
                    yrpgSerialno +=yrpgEntrySerialno+",";
                    for (DynamicObject invoiceitementry : invoiceitementrys) {
                        long invoiceheadentryid =invoiceitementry.getLong("invoiceheadentryid");
                        if(invoiceheadentryid==invoiceentryid){
                            String goodname1 = invoiceitementry.getString("yrpg_goodsname");
                            String yrpgGoodname ;
                            // The item's yrpg_goodsname is preferred; yrpg_goodname is used only
                            // when it is empty.
                            if(StringUtils.isEmpty(goodname1)){
                                yrpgGoodname =invoiceitementry.getString("yrpg_goodname");
                            }else{
                                yrpgGoodname =goodname1;
                            }
                            //发票明细商品编码
                            String yrpgGoodcode = invoiceitementry.getString("goodscode");
                            // The tax-classification record is found by mergecode equal to the
                            // item's goods code; when none is found, the item adds a goods name
                            // but no tax name.
                            QFilter codeQF=new QFilter("mergecode", QCP.equals, yrpgGoodcode);
                            DynamicObject taxclasscode = CommonUtils.getDynamicObjectByMultiCondition("er_taxclasscode", codeQF);
                            if(taxclasscode!=null){
                                String name = taxclasscode.getString("name");
                                goodCodeInvoiceEntry=goodCodeInvoiceEntry+name+"，";
                            }
                            goodnameInvoiceEntry=goodnameInvoiceEntry+yrpgGoodname+"，";
                        }
                    }
                    //税收分类名称 去重 然后拼接
                    Set<String> stringSet = Arrays.stream(goodCodeInvoiceEntry.split("，"))
                            .collect(Collectors.toSet());

                    String output = stringSet.stream().collect(Collectors.joining("，"));

                    // The goods-name list keeps its duplicates and trailing comma; both values
                    // pass through CommonUtils.truncateString with a limit of 254 before being
                    // written.
                    goodnameInvoiceEntry=CommonUtils.truncateString(goodnameInvoiceEntry,254);
                    output=CommonUtils.truncateString(output,254);
                    invoiceentry.set("invoicegoodsname",goodnameInvoiceEntry);
                    invoiceentry.set("invoicealltaxcode",output);
                }
                // The bill-level serial field gets every invoice entry's serial number joined in
                // entry order.
                data.set("yrpg_serialno",yrpgSerialno);
                // 处理更新授权分录中[yrpg_ebgt_expprj]费用项目字段
                // 处理更新发票分录中[yrpg_ebgt_expprj1]费用项目字段
                DynamicObjectCollection yrpgEbgtAuthenticitys = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                // Each authorization row gets its expense project from yrpg_ebgt_erprjmapping,
                // searched from the most specific filter set to the most general; a miss at every
                // level leaves the current value untouched.
                for (DynamicObject yrpgEbgtAuthenticity : yrpgEbgtAuthenticitys) {
                    String yrpgEbgtInvoiceno = yrpgEbgtAuthenticity.getString("yrpg_ebgt_invoiceno");
                    String costElem = yrpgEbgtAuthenticity.getString("yrpg_ebgt_realcostelem1.number");

                    // A row with no invoice number is first matched on sale team and course
                    // against mapping rows with no name, the generic mapping for that pair; the
                    // invoice loop below still runs for it.
                    if(StringUtils.isEmpty(yrpgEbgtInvoiceno)){
                        String saleteamNumber = data.getString("yrpg_ebgt_saleteam.number");
                        String coursenum = yrpgEbgtAuthenticity.getString("yrpg_commerce_course.number");
                        QFilter qFilterSaleTeam=new QFilter("yrpg_ebgt_saleteam.number",QCP.equals,saleteamNumber);
                        QFilter qFilterSaleCourse=new QFilter("yrpg_commerce_course.number",QCP.equals,coursenum);
                        QFilter qFilterNoName = new QFilter("name", QCP.equals, "").or(new QFilter("name", QCP.is_null, null));
                        DynamicObject yrpgEbgtErprjmapping = CommonUtils.getDynamicObjectByMultiCondition(
                                "yrpg_ebgt_erprjmapping",
                                qFilterSaleTeam, qFilterSaleCourse,qFilterNoName
                        );
                        if (yrpgEbgtErprjmapping != null){
                            yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj",yrpgEbgtErprjmapping.get("yrpg_ebgt_expprj"));
                        }
                    }

                    // Each invoice entry is tested against the row's invoice-number text, which
                    // can list several numbers.
                    for (DynamicObject invoiceentry : invoiceentrys) {
                        String invoiceno = invoiceentry.getString("invoiceno");

                        // The test is a substring match, so a row holding "001,002," matches
                        // invoices "001" and "002".
                        if(yrpgEbgtInvoiceno.contains(invoiceno)){
                            // 发票商品名称
                            String invoicegoodsname = invoiceentry.getString("invoicegoodsname");
                            // The goods name here is the list written just above; the text between
                            // its first two asterisks becomes the lookup name, so
                            // "*Catering*Meal，*Catering*Tea，" gives "Catering". With fewer than
                            // two asterisks the whole text is used.
                            int firstIndex = invoicegoodsname.indexOf('*');
                            int secondIndex = invoicegoodsname.indexOf('*', firstIndex + 1);
                            // 确保找到了两个*符号
                            if (firstIndex != -1 && secondIndex != -1 && secondIndex > firstIndex) {
                                invoicegoodsname = invoicegoodsname.substring(firstIndex + 1, secondIndex);
                            }
                            String saleteamNumber = data.getString("yrpg_ebgt_saleteam.number");
                            String coursenum = yrpgEbgtAuthenticity.getString("yrpg_commerce_course.number");

                            QFilter qFilterName=new QFilter("name",QCP.equals,invoicegoodsname);
                            QFilter qFilterSaleTeam=new QFilter("yrpg_ebgt_saleteam.number",QCP.equals,saleteamNumber);
                            QFilter qFilterSaleCourse=new QFilter("yrpg_commerce_course.number",QCP.equals,coursenum);
                            QFilter qFilterCostElemen=new QFilter("yrpg_costelement.number",QCP.equals,costElem);
                            // Matched invoices search three levels: name, team, course and cost
                            // element; then name, team and course; then empty name, team and
                            // course. The first hit sets both the authorization row's project and
                            // the invoice entry's yrpg_ebgt_expprj1.
                            DynamicObject yrpgEbgtErprjmappingbegin = CommonUtils.getDynamicObjectByMultiCondition(
                                    "yrpg_ebgt_erprjmapping",
                                    qFilterName, qFilterSaleTeam, qFilterSaleCourse,qFilterCostElemen
                            );
                            if(yrpgEbgtErprjmappingbegin!=null){
                                yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj",yrpgEbgtErprjmappingbegin.get("yrpg_ebgt_expprj"));
                                invoiceentry.set("yrpg_ebgt_expprj1",yrpgEbgtErprjmappingbegin.get("yrpg_ebgt_expprj"));
                            }else{
                                DynamicObject yrpgEbgtErprjmapping = CommonUtils.getDynamicObjectByMultiCondition(
                                        "yrpg_ebgt_erprjmapping",
                                        qFilterName, qFilterSaleTeam, qFilterSaleCourse
                                );
                                if(yrpgEbgtErprjmapping==null){
                                    QFilter qFilterNoName = new QFilter("name", QCP.equals, "").or(new QFilter("name", QCP.is_null, null));
                                    DynamicObject yrpgEbgtErprjmappingPre = CommonUtils.getDynamicObjectByMultiCondition(
                                            "yrpg_ebgt_erprjmapping",
                                            qFilterNoName,qFilterSaleTeam, qFilterSaleCourse
                                    );
                                    if(yrpgEbgtErprjmappingPre!=null){
                                        yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj",yrpgEbgtErprjmappingPre.get("yrpg_ebgt_expprj"));
                                        invoiceentry.set("yrpg_ebgt_expprj1",yrpgEbgtErprjmappingPre.get("yrpg_ebgt_expprj"));
                                    }
                                }else{
                                    yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj",yrpgEbgtErprjmapping.get("yrpg_ebgt_expprj"));
                                    invoiceentry.set("yrpg_ebgt_expprj1",yrpgEbgtErprjmapping.get("yrpg_ebgt_expprj"));
                                }
                            }
                        }else{
                            // For a non-matching invoice, the row is skipped when any other
                            // invoice matches it, so the matched branch alone decides its project.
                            // Otherwise the same lookup repeats for each invoice with the same
                            // result, and only the authorization row is updated.
                            if (invoiceentrys.stream().anyMatch(inv -> yrpgEbgtInvoiceno.contains(inv.getString("invoiceno")))) continue;
                            String saleteamNumber = data.getString("yrpg_ebgt_saleteam.number");
                            String coursenum = yrpgEbgtAuthenticity.getString("yrpg_commerce_course.number");
                            QFilter qFilterSaleTeam=new QFilter("yrpg_ebgt_saleteam.number",QCP.equals,saleteamNumber);
                            QFilter qFilterSaleCourse=new QFilter("yrpg_commerce_course.number",QCP.equals,coursenum);
                            QFilter qFilterNoName = new QFilter("name", QCP.equals, "").or(new QFilter("name", QCP.is_null, null));
                            QFilter qFilterCostElemen=new QFilter("yrpg_costelement.number",QCP.equals,costElem);
                            // Rows matching no invoice try empty name, team, course and cost
                            // element first; the continue on a hit skips the looser lookup without
                            // cost element.
                            DynamicObject yrpgEbgtErprjmappingbegin = CommonUtils.getDynamicObjectByMultiCondition(
                                    "yrpg_ebgt_erprjmapping",
                                    qFilterSaleTeam, qFilterSaleCourse,qFilterNoName,qFilterCostElemen
                            );
                            if (yrpgEbgtErprjmappingbegin != null){
                                yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj",yrpgEbgtErprjmappingbegin.get("yrpg_ebgt_expprj"));
                                continue;
                            }
                            DynamicObject yrpgEbgtErprjmapping = CommonUtils.getDynamicObjectByMultiCondition(
                                    "yrpg_ebgt_erprjmapping",
                                    qFilterSaleTeam, qFilterSaleCourse,qFilterNoName
                            );
                            if (yrpgEbgtErprjmapping != null){
                                yrpgEbgtAuthenticity.set("yrpg_ebgt_expprj",yrpgEbgtErprjmapping.get("yrpg_ebgt_expprj"));
                            }
                        }
                    }

                    //处理对比字段
                    for (DynamicObject invoiceentry : invoiceentrys) {
                        String compareString = getCompareString(invoiceentry);
                        invoiceentry.set("yrpg_comparestring",compareString);
                    }
                }
            }
            // All changed bills are saved together once, after every bill has been processed in
            // this transaction hook.
            SaveServiceHelper.save(dataEntities);
        }
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs for four operation keys, so the merged entries are rebuilt after each of them,
        // including right after refix.
        if(e.getOperationKey().equals("save")
                || e.getOperationKey().equals("submit")
                || e.getOperationKey().equals("hj")
                || e.getOperationKey().equals("refix")){
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject data : dataEntities) {
                DynamicObjectCollection yrpgEbgtAuthenticity1 = data.getDynamicObjectCollection("yrpg_ebgt_authenticity1");
                // Both target entries are cleared first; each run rebuilds them from scratch, and
                // skipping this would stack duplicate rows on every save.
                yrpgEbgtAuthenticity1.clear();
                DynamicObjectCollection yrpgRealaffiliations1 = data.getDynamicObjectCollection("yrpg_realaffiliations1");
                DynamicObjectCollection yrpgRealaffiliations = data.getDynamicObjectCollection("yrpg_realaffiliations");
                yrpgRealaffiliations1.clear();
                //业务借款关联
                DynamicObjectCollection yrpgEbgtAuthenticity = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                //发票信息
                DynamicObjectCollection invoiceentry = data.getDynamicObjectCollection("invoiceentry");


                //判断是否存在成本中心为空的情况
                Boolean hasNull = yrpgEbgtAuthenticity.stream().anyMatch(auth -> auth.get("yrpg_costcenter") == null);
                // Grouped merging needs every cost center filled and a sale team number other than
                // "03" and "04"; any other case goes to the one-to-one copy.
                if (!hasNull && (!"03".equals(data.getString("yrpg_ebgt_saleteam.number")) && !"04".equals(data.getString("yrpg_ebgt_saleteam.number")))){
                    //成本中心是否全部一致
                    boolean noDiffrents = yrpgEbgtAuthenticity.stream().allMatch(auth -> auth.getString("yrpg_costcenter.number").equals(yrpgEbgtAuthenticity.get(0).getString("yrpg_costcenter.number")));
                    //存在不一致
                    if(!noDiffrents){
                        mergerAll(yrpgEbgtAuthenticity,yrpgRealaffiliations,yrpgEbgtAuthenticity1,yrpgRealaffiliations1);
                    }else {
                        //全为一致的
                        //获取无发票号的业务借款关联分录到授权信息中
                        DynamicObjectCollection noInvoiceAuth = (DynamicObjectCollection) yrpgEbgtAuthenticity.clone();
                        noInvoiceAuth.removeIf(auth -> !StringUtils.isEmpty(auth.getString("yrpg_ebgt_invoiceno")));
                        mergerNorelationAll(noInvoiceAuth,yrpgEbgtAuthenticity1);
                        //有发票关联的所有业务借款关联分录
                        List<DynamicObject> hasInvoiceAuth = yrpgEbgtAuthenticity.stream().filter(auth -> !StringUtils.isEmpty(auth.getString("yrpg_ebgt_invoiceno"))).collect(Collectors.toList());
                        List<DynamicObject> invoiceList = invoiceentry.stream().collect(Collectors.toList());
                        // Invoices are grouped by their stored comparison key; with keys
                        // "Catering," twice and "Hotel," once there are two groups, each becoming
                        // at most one merged row.
                        Map<String, List<DynamicObject>> compareInvoiceMap = invoiceList.stream().collect(Collectors.groupingBy(a -> a.getString("yrpg_comparestring")));
                        List<InvoiceItemVo>  invoiceItemVos = new ArrayList<>();
                        for(Map.Entry<String, List<DynamicObject>> entry: compareInvoiceMap.entrySet()){
                            //每一条对比键
                            String compareString = entry.getKey();
                            //对应的发票
                            List<DynamicObject> invoiceentryList = entry.getValue();
                            InvoiceItemVo invoiceItemVo = new InvoiceItemVo();
                            invoiceItemVo.setCompareString(compareString);
                            invoiceItemVo.setInvoiceList(invoiceentryList);
                            List<DynamicObject> authList=new ArrayList<>();
                            //转换为散列 进行去重
                            HashSet<DynamicObject> dynamicObjects = new HashSet<>();
                            for (DynamicObject invoice : invoiceentryList){
                                //遍历发票
                                //发票号
                                String  invoiceno = invoice.getString("invoiceno");
                                //发票对应的业务借款关联
                                List<DynamicObject> authEntryList = hasInvoiceAuth.stream().filter(auth -> auth.getString("yrpg_ebgt_invoiceno").contains(invoiceno)).collect(Collectors.toList());
                                for (DynamicObject dynamicObject : authEntryList){
                                    dynamicObjects.add(dynamicObject);
                                }
                            }
                            for (DynamicObject dynamicObject : dynamicObjects){
                                authList.add(dynamicObject);
                            }
                            //发票与对应的业务借款关联分录
                            invoiceItemVo.setAuthList(authList);
                            invoiceItemVos.add(invoiceItemVo);
                        }

                        //for循环 遍历InvoiceItemVo集合 ，每个vo为一个合并后的授权， getInvoiceList 为对应的发票的集合
                        for (InvoiceItemVo invoiceItemVo : invoiceItemVos){
                            List<DynamicObject> invoiceList1 = invoiceItemVo.getInvoiceList();

                            List<DynamicObject> authList = invoiceItemVo.getAuthList();
                            // A group whose invoices match no authorization row produces neither a
                            // merged row nor relation rows.
                            if(authList.size()!=0){
                                DynamicObject dynamicObject = yrpgEbgtAuthenticity1.addNew();
                                mergeAuthenticityToAuthenticity1(dynamicObject,authList,invoiceList1,yrpgRealaffiliations1);
                            }
                        }
                    }

                }else {
                    // A null cost center or a sale team of "03" or "04" leads here: every
                    // authorization and relation row is copied one to one.
                    mergerAll(yrpgEbgtAuthenticity,yrpgRealaffiliations,yrpgEbgtAuthenticity1,yrpgRealaffiliations1);
                }
            }
            //进行保存
            SaveServiceHelper.save(dataEntities);

        }
    }

    /**
     * 全部合并 包括借款关联分录和授权信息分录
     */
    private void mergerAll(DynamicObjectCollection oldAuth,DynamicObjectCollection oldRelation,DynamicObjectCollection mergeAuth,DynamicObjectCollection mergeRelation){
        // Each authorization row is copied with its own id; each relation row copies yrpg_exryid
        // and yrpg_invoid unchanged into the target's fields.
        for (DynamicObject auth : oldAuth){
            DynamicObject auth1new = mergeAuth.addNew();
            mergeNoRelationAuthenticityToAuthenticity1(auth1new,auth);
        }
        for(DynamicObject yrpgRealaffiliation : oldRelation){
            //合并业务借款关联分录
            DynamicObject relationMerge = mergeRelation.addNew();
            relationMerge.set("yrpg_exryid1",yrpgRealaffiliation.get("yrpg_exryid"));
            relationMerge.set("yrpg_invoid1", yrpgRealaffiliation.get("yrpg_invoid"));
        }

    }

    /**
     * 仅合并授权信息分录，不合并借款关联分录
     */
    private void mergerNorelationAll(DynamicObjectCollection oldAuth,DynamicObjectCollection mergeAuth){
        // Same per-row copy as mergerAll, with the relation entry left as the caller cleared it.
        for (DynamicObject auth : oldAuth){
            DynamicObject auth1new = mergeAuth.addNew();
            mergeNoRelationAuthenticityToAuthenticity1(auth1new,auth);
        }

    }

    /**
     * Builds an invoice entry's grouping key from the field names listed in the
     * yrpg_ebgt_combinepar record with status "C". A missing record or empty list gives "", which
     * puts all invoices in one group.
     */
    private  String getCompareString(DynamicObject invoiceentryEntity){
        //查询对比维度
        QFilter qFilter = new QFilter("status", QCP.equals, "C");
        DynamicObject yrpgEbgtCombinepar = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_combinepar", qFilter);
        if(yrpgEbgtCombinepar==null){
          return "";
        }
        String yrpgDimension = yrpgEbgtCombinepar.getString("yrpg_dimension");
        if(StringUtils.isEmpty(yrpgDimension)){
            return "";
        }
        // The dimension is a comma-separated list of invoice entry property names, taken in list
        // order; names with no matching property add nothing.
        String[] split = yrpgDimension.split(",");
        String compareString="";
        for (String s : split) {
            DataEntityPropertyCollection properties = invoiceentryEntity.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String proname = property.getName();
                if(s.equals(proname)){
                    Class<?> propertyType = property.getPropertyType();
                    // String properties add their raw value, and base-data references add their
                    // number; other types and null references add nothing. Dimension
                    // "invoicegoodsname,yrpg_x" with "*Catering*Meal，" and reference number "A01"
                    // gives "Catering,A01,".
                    if(propertyType==String.class){
                        // Goods names are trimmed to the text between their first two asterisks,
                        // so invoices with different item details but the same category share a
                        // key.
                        if(s.equals("invoicegoodsname")){
                            String invoicegoodsname = invoiceentryEntity.getString("invoicegoodsname");
                            int firstIndex = invoicegoodsname.indexOf('*');
                            int secondIndex = invoicegoodsname.indexOf('*', firstIndex + 1);
                            if (firstIndex != -1 && secondIndex != -1 && secondIndex > firstIndex) {
                                invoicegoodsname = invoicegoodsname.substring(firstIndex + 1, secondIndex);
                            }
                            compareString=compareString+invoicegoodsname+",";
                        }else{
                            compareString=compareString+invoiceentryEntity.getString(proname)+",";
                        }
                    }else if(propertyType==DynamicObject.class){
                        if(invoiceentryEntity.getDynamicObject(proname)!=null){
                            compareString=compareString+invoiceentryEntity.getDynamicObject(proname).getString("number")+",";
                        }
                    }
                }
            }
        }
        return compareString;
    }

    /**
     * 合并非关联业务借款关联分录到授权信息分录
     */
    private void mergeNoRelationAuthenticityToAuthenticity1(DynamicObject mergeDynamicObject,DynamicObject dynamicObject){
        // The copy keeps the source row's id. Merged rows built by
        // mergeAuthenticityToAuthenticity1 store their ids in yrpg_exryid1, while mergerAll copies
        // yrpg_exryid unchanged into the same field.
        mergeDynamicObject.set("id", dynamicObject.get("id"));
        mergeDynamicObject.set("yrpg_ebgt_person2", dynamicObject.get("yrpg_ebgt_person"));
        mergeDynamicObject.set("yrpg_ebgt_upoffice2", dynamicObject.get("yrpg_ebgt_upoffice"));
        // The source field yrpg_ebgt_realcostelem1 maps to yrpg_ebgt_realcostelem2; all other
        // pairs differ only by the trailing 2.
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
        mergeDynamicObject.set("yrpg_ebgt_realexpamount2", dynamicObject.get("yrpg_ebgt_realexpamount"));
        mergeDynamicObject.set("yrpg_ebgt_realfinamount2", dynamicObject.get("yrpg_ebgt_realfinamount"));
        mergeDynamicObject.set("yrpg_lineremark2", dynamicObject.get("yrpg_lineremark"));
        mergeDynamicObject.set("yrpg_ebgt_nowscbillno2", dynamicObject.get("yrpg_ebgt_nowscbillno"));
        mergeDynamicObject.set("yrpg_ebgt_nowrittenof2", dynamicObject.get("yrpg_ebgt_nowrittenof"));
        mergeDynamicObject.set("yrpg_ebgt_invoiceno2", dynamicObject.get("yrpg_ebgt_invoiceno"));
        mergeDynamicObject.set("yrpg_mxsfgljh2", dynamicObject.get("yrpg_mxsfgljh"));
        mergeDynamicObject.set("yrpg_sfglwb2", dynamicObject.get("yrpg_sfglwb"));
        mergeDynamicObject.set("yrpg_attachmentfield2", dynamicObject.get("yrpg_attachmentfield"));
        mergeDynamicObject.set("yrpg_ebgt_planline2", dynamicObject.get("yrpg_ebgt_planline"));
        mergeDynamicObject.set("yrpg_centermatch2", dynamicObject.get("yrpg_centermatch"));
        mergeDynamicObject.set("yrpg_ebgt_expprj2", dynamicObject.get("yrpg_ebgt_expprj"));
    }

    /**
     * 将业务借款分录和发票的信息合并到授权信息分录中
     */
    private void mergeAuthenticityToAuthenticity1(DynamicObject mergeAuth, List<DynamicObject> authList,List<DynamicObject> invoiceNos,DynamicObjectCollection mergeRelation){

        // A fresh id is used because the row stands for several source rows; it must be set before
        // the invoice loop, whose relation rows read it.
        mergeAuth.set("id", ID.genLongId());
        // Descriptive fields come only from the first row in authList; values on the other rows
        // are dropped.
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
        mergeAuth.set("yrpg_attachmentfield2", authList.get(0).get("yrpg_attachmentfield"));

        mergeAuth.set("yrpg_ebgt_planline2", authList.get(0).get("yrpg_ebgt_planline"));
        mergeAuth.set("yrpg_centermatch2", authList.get(0).get("yrpg_centermatch"));
        mergeAuth.set("yrpg_ebgt_expprj2", authList.get(0).get("yrpg_ebgt_expprj"));


        //以下为计算而来
        BigDecimal realfinamountSum = BigDecimal.ZERO;
        BigDecimal nowrittenofSum = BigDecimal.ZERO;
        for (DynamicObject old:authList){
            BigDecimal realfinamount = old.getBigDecimal("yrpg_ebgt_realfinamount");
            realfinamountSum = realfinamountSum.add(realfinamount);
            BigDecimal nowrittenof = old.getBigDecimal("yrpg_ebgt_nowrittenof");
            nowrittenofSum = nowrittenofSum.add(nowrittenof);
        }

        String invoiceNoSum="";
        BigDecimal realexattotSum = BigDecimal.ZERO;
        // The tax-inclusive total is summed over the group's invoices, not the authorization rows;
        // each invoice also adds one relation row linking the merged row's id to the invoice entry
        // id.
        for(DynamicObject invoiceNo:invoiceNos){
            realexattotSum =realexattotSum.add( invoiceNo.getBigDecimal("yrpg_totalamount1"));
            //合并关联表
            DynamicObject relation1 = mergeRelation.addNew();
            relation1.set("yrpg_exryid1",mergeAuth.get("id"));
            relation1.set("yrpg_invoid1",invoiceNo.getLong("id"));
            // An invoice number is appended once per authorization row containing it, so two rows
            // both holding "001" give "001,001,".
            for (DynamicObject auth : authList){
                if(auth.getString("yrpg_ebgt_invoiceno").contains(invoiceNo.getString("invoiceno"))){
                    invoiceNoSum=invoiceNoSum+invoiceNo.getString("invoiceno")+",";
                }
            }
        }
        // 发票号去重
        String[] split = invoiceNoSum.split(",");
        HashSet<String> strings = new HashSet<>();
        for (String s : split) {
            strings.add(s);
        }
        String newInvoceno="";
        for (String s : strings) {
            newInvoceno=newInvoceno+s+",";

        }

        mergeAuth.set("yrpg_ebgt_invoiceno2",newInvoceno);
        mergeAuth.set("yrpg_ebgt_realexattot2",realexattotSum);
        // The expense amount is set to the same invoice total as the tax-inclusive amount.
        mergeAuth.set("yrpg_ebgt_realexpamount2",realexattotSum);
        mergeAuth.set("yrpg_ebgt_realfinamount2",realfinamountSum);
        mergeAuth.set("yrpg_ebgt_nowrittenof2",nowrittenofSum);
    }
}
