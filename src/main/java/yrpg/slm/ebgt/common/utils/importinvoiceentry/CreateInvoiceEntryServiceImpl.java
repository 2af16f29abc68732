/*
 * Writes imported invoices from the shared invoice context into a form's data model: each head BO
 * becomes a row of the invoice entry and each item BO becomes a row of the invoice item entry.
 * process drives the run. It merges the rows already on the form with the new head BOs into one
 * sorted list, inserts new rows at their sorted positions, renumbers the seq of every head row,
 * then appends one item row per item BO. Each head and item row is filled between an optional
 * before hook and an optional after hook from InvoiceServiceFactory, and a failure in any hook
 * aborts the import as a KDBizException. Many head fields are written only when the form's model
 * defines that property, so the same code serves forms with different field sets.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.InvoiceServiceFactory;
import yrpg.slm.ebgt.plugin.mob.selectinvoice.InvoiceFrom;

/**
 * The context and data model given to the constructor are used by every method, so each instance
 * writes into a single form, and all row indexes passed between methods refer to rows of that
 * model.
 */
public class CreateInvoiceEntryServiceImpl extends CreateInvoiceServiceI {
    /**日志*/
    private static final Log log = LogFactory.getLog(CreateInvoiceEntryServiceImpl.class);
    /**当前业务模型*/
    private IDataModel dataModel;

    /**发票分录*/
    private final String INVOICE_ENTRY = "invoiceentry";

    /**发票明细分录*/
    private final String INVOICE_ITEM = "invoiceitementry";

    /**
     * True only when the invoice config has both org offset and import non-deduction tax amount
     * turned on. It is computed once in the constructor and read by createInvoiceHeadEntry to
     * decide whether the tax and offset fields are written for every head row.
     */
    private boolean isImportNonDeductionTaxAmount;

    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
        isImportNonDeductionTaxAmount = invoiceContext.getInvoiceConfig().isOrgOffset() && invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmout();
    }

    @Deprecated
    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, boolean isOrgOffset) {
        this(invoiceContext, dataModel);
    }

    @Override
    public void process() {
        // Read from the shared context, which the base class holds; the same list is passed to the
        // sort and to row creation so both see identical BOs.
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // With no head BOs the method returns before anything is written, so any item BOs in the
        // context are ignored too.
        if(invoiceEntryBOs.size() <= 0){
            log.info("未导入任何发票");
            return;
        }
        //查询发票 关系对象
        initRelation();
        //当前发票分录
        DynamicObjectCollection invoiceColl = this.dataModel.getEntryEntity(INVOICE_ENTRY);
        //合并发票信息
        List<Object> sortList = sortInvoiceEntity(invoiceColl,invoiceEntryBOs);
        //创建发票
        createEntryRowForBos(invoiceColl,invoiceEntryBOs,sortList);

        //重新设置序号
        resetInvoiceEntitySeq(this.dataModel.getEntryEntity(INVOICE_ENTRY));
        //发票明细
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();

        // By this point head rows are created and renumbered. Item rows are appended in one batch
        // call, and rowIndexes[i] is the model row made for the i-th item BO, so list order maps
        // one to one onto the new rows. An empty item list creates zero rows and the loop does
        // nothing.
        int size = invoiceItemEntryBOs.size();
        int[] rowIndexes = this.dataModel.batchCreateNewEntryRow(INVOICE_ITEM,size);
        for (int i = 0; i < size; i++) {
            createInvoiceItem(invoiceItemEntryBOs.get(i),rowIndexes[i]);
        }
    }

    /**
     * 构建发票分录
     * @param invoiceEntryBO
     * @param rowIndex 行
     */
    @Override
    protected void createInvoiceHeadEntry(InvoiceEntryBO invoiceEntryBO , int rowIndex) {
        // Fills the head row at rowIndex, which createEntryRowForBos has already created. The
        // fields up to the count line are written for every invoice; most later ones are written
        // only when the model defines them.
        log.info("【导入发票】CreateInvoiceEntryServiceImpl 发票信息: " + invoiceEntryBO);
        // The id is set straight on the row's DynamicObject from the BO's entry id.
        // createInvoiceItemEntry stores the same head BO entry id in invoiceheadentryid, which is
        // how an item row points at its head row.
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        DynamicObject invoiceEntryDO = dataEntity.getDynamicObjectCollection(INVOICE_ENTRY).get(rowIndex);
        //构建id
        invoiceEntryDO.set("id", invoiceEntryBO.getEntryId());
        //发票来源 无来源 默认税总的返回
        dataModel.setValue("invoicefrom", StringUtils.defaultIfBlank(invoiceEntryBO.getInvoiceFrom(),
                InvoiceFrom.InvoiceCloud.getValue()),rowIndex);
        //设置发票类型
        dataModel.setValue("invoicetype",invoiceEntryBO.getInvoiceType(),rowIndex);
        //设置发票代码
        dataModel.setValue("invoicecode",invoiceEntryBO.getInvoiceCode(),rowIndex);
        //发票号码
        dataModel.setValue("invoiceno",invoiceEntryBO.getInvoiceNo(),rowIndex);
        //总金额
        dataModel.setValue("yrpg_totalamount1",invoiceEntryBO.getTotalAmount(),rowIndex);
        //开票日期
        dataModel.setValue("invoicedate",invoiceEntryBO.getInvoiceDate(),rowIndex);
        //总金额
        dataModel.setValue("totalamount",invoiceEntryBO.getTotalAmount(),rowIndex);
        //乘机人信息
        dataModel.setValue("passengername",invoiceEntryBO.getPassengerName(),rowIndex);
        dataModel.setValue("yrpg_entry_serialno",invoiceEntryBO.getSerialNo(),rowIndex);
        // The tax, tax rate and offset fields are filled when the config flag is on or when this
        // BO is itself marked as offset; otherwise they keep whatever the new row already holds.
        if(this.isImportNonDeductionTaxAmount || invoiceEntryBO.getIsOffset()){
            dataModel.setValue("alltaxrate",invoiceEntryBO.getAllTaxRate(),rowIndex);
            // The BO's rate is a fraction and the form field holds a percentage, e.g. 0.13 × 100 =
            // 13.00.
            dataModel.setValue("taxrate_invoice",invoiceEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)),rowIndex);
            dataModel.setValue("taxamount_invoice",invoiceEntryBO.getTaxAmount(),rowIndex);
            dataModel.setValue("offset_invoice",invoiceEntryBO.getIsOffset(),rowIndex);
            dataModel.setValue("offsetamount",invoiceEntryBO.getOffsetAmount(),rowIndex);
            dataModel.setValue("inoutamount",invoiceEntryBO.getInOutAmount(),rowIndex);
        }
        dataModel.setValue("validatemessage",InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getValidateMessage()),rowIndex);
        //购买方名称
        dataModel.setValue("buyerorgname",invoiceEntryBO.getBuyerOrgName(),rowIndex);
        dataModel.setValue("makeoutcompname",invoiceEntryBO.getMakeOutCompanyName(),rowIndex);
        //合计
        dataModel.setValue("count",1,rowIndex);

        //发票备注及来自云端标识
        dataModel.setValue("remark_invoice",invoiceEntryBO.getRemarkInvoice(),rowIndex);
        dataModel.setValue("frominvoicecloud",invoiceEntryBO.getIsFromInvoiceCloud(),rowIndex);
        dataModel.setValue("serialno",invoiceEntryBO.getSerialNo(),rowIndex);
        dataModel.setValue("invoiceairportconstfee",invoiceEntryBO.getAirportConstructionFee(),rowIndex);
        // compareTo is used instead of equals so a zero with any scale counts as zero: 0.00
        // compareTo ZERO gives 0, while equals would be false. A zero-total invoice is therefore
        // never mapped to an expense item, whatever its BO flag says.
        if(invoiceEntryBO.getTotalAmount().compareTo(BigDecimal.ZERO) == 0){
            dataModel.setValue("ismapexpense","0",rowIndex);
        }else{
            //对应报销事项
            dataModel.setValue("ismapexpense",invoiceEntryBO.isMapExpenseItem()? "1" : "0",rowIndex);
        }

        // Each getProperty check skips a field the current form does not define, so calling
        // setValue with an unknown name is never reached; setValueIfExist below does the same
        // check in one call.
        if(dataModel.getProperty("invoicefromcity") != null){//出发城市
            //出发城市或者汽车的起始车站
            dataModel.setValue("invoicefromcity",invoiceEntryBO.getFrom(),rowIndex);
        }
        if(dataModel.getProperty("invoicetocity") != null){//到达城市
            //终点城市或者汽车的终点车站
            dataModel.setValue("invoicetocity",invoiceEntryBO.getTo(),rowIndex);
        }
        //验证状态
        if(dataModel.getProperty("ie_validatest") != null){
            dataModel.setValue("ie_validatest",invoiceEntryBO.getCheckStatus(),rowIndex);
        }
        if(dataModel.getProperty("istartcity") != null){//起始城市
            //起始城市
            dataModel.setValue("istartcity",invoiceEntryBO.getStartCity(),rowIndex);
        }
        if(dataModel.getProperty("idestcity") != null){//目的城市
            //目的城市
            dataModel.setValue("idestcity",invoiceEntryBO.getDestCity(),rowIndex);
        }
        if(dataModel.getProperty("istartprovince") != null){//起始省份
            //起始省份
            dataModel.setValue("istartprovince",invoiceEntryBO.getStartProvince(),rowIndex);
        }
        if(dataModel.getProperty("idestprovince") != null){//目的省份
            //目的省份
            dataModel.setValue("idestprovince",invoiceEntryBO.getDestProvince(),rowIndex);
        }
        if(dataModel.getProperty("seatgrade") != null){//舱等
            //舱等
            dataModel.setValue("seatgrade",invoiceEntryBO.getSeatGrade(),rowIndex);
        }
        if(dataModel.getProperty("transportnote") != null){//航班、车次
            //航班、车次
            dataModel.setValue("transportnote",invoiceEntryBO.getTransportNote(),rowIndex);
        }
        if(dataModel.getProperty("invoicenotaxamount") != null){//明细不含税金额
            //明细不含税金额
            dataModel.setValue("invoicenotaxamount",invoiceEntryBO.getInvoiceNoTaxAmount(),rowIndex);
        }
        if(dataModel.getProperty("invoiceischange") != null){//是否换开
            //是否换开
            dataModel.setValue("invoiceischange",invoiceEntryBO.getInvoiceIsChange(),rowIndex);
        }
        if(dataModel.getProperty("buyertaxno") != null){//购买方税号
            //购买方税号
            dataModel.setValue("buyertaxno",invoiceEntryBO.getBuyerTaxNo(),rowIndex);
        }
        if(dataModel.getProperty("salertaxno_h") != null){//销售方税号
            dataModel.setValue("salertaxno_h",invoiceEntryBO.getSalerTaxNo(),rowIndex);
        }
        // Only the first item of the invoice is copied onto the head row, and only when the
        // invoice has at least one item.
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryBO.getInvoiceItemEntryBOs();
        if(!invoiceItemEntryBOs.isEmpty()){
            InvoiceItemEntryBO invoiceItemEntryBO = invoiceItemEntryBOs.get(0);
            String[] fields = {"specModel", "unit", "num", "unitPrice"};
            Object[] values = {invoiceItemEntryBO.getSpecModel(), invoiceItemEntryBO.getUnit(), invoiceItemEntryBO.getNum(), invoiceItemEntryBO.getUnitPrice()};
            for (int i = 0; i < fields.length; i++) {
                // Head-row names are the item field names with "_h" appended, e.g. "unit" becomes
                // "unit_h"; each one is written only if the model has it.
                String field = fields[i] + "_h";
                if(dataModel.getProperty(field) != null){
                    dataModel.setValue(field,values[i],rowIndex);
                }
            }
        }

        if(dataModel.getProperty("ticketchanges") != null){//客票变更信息
            //客票变更信息
            dataModel.setValue("ticketchanges",invoiceEntryBO.getTicketChanges(),rowIndex);
        }
        // sequencenuminfo depends on sequencenum: it is written only when both properties exist
        // and the BO's sequence number is exactly "1"; for any other value, including null, the
        // info field is left untouched.
        if(dataModel.getProperty("sequencenum") != null){//区块链校验结果
            dataModel.setValue("sequencenum",invoiceEntryBO.getSequenceNum(),rowIndex);
            if(dataModel.getProperty("sequencenuminfo") != null){
                if(StringUtils.equals(invoiceEntryBO.getSequenceNum(),"1")){
                    dataModel.setValue("sequencenuminfo",InvoiceUtils.getLimitedValidateMessage(
                            invoiceEntryBO.getSequenceNumInfo()),rowIndex);
                }
            }
        }

        if(dataModel.getProperty("flighttrainnums") != null){//航班、车次号
            //航班、车次号
            dataModel.setValue("flighttrainnums",invoiceEntryBO.getFlightTrainNums(),rowIndex);
        }
        if(dataModel.getProperty("issupplement") != null){//是否补录
            dataModel.setValue("issupplement",invoiceEntryBO.isSupplement()? "1" : "0",rowIndex);
        }
        if(dataModel.getProperty("billcreatetime") != null){//开票时间
            //开票时间
            dataModel.setValue("billcreatetime",invoiceEntryBO.getBillCreateTime(),rowIndex);
        }
        if(dataModel.getProperty("passverifybuyername") != null){//验证通过后的购买方名称
            //验证通过后的购买方名称
            dataModel.setValue("passverifybuyername",invoiceEntryBO.getPassVerifyBuyerName(),rowIndex);
        }
        if(dataModel.getProperty("passverifybuyertaxno") != null){//验证通过后的购买方税号
            //验证通过后的购买方税号
            dataModel.setValue("passverifybuyertaxno",invoiceEntryBO.getPassVerifyBuyerTaxNo(),rowIndex);
        }
        if(dataModel.getProperty("personalinvoice") != null){//是否个人发票
            //是否个人发票
            dataModel.setValue("personalinvoice",invoiceEntryBO.getPersonalInvoice(),rowIndex);
        }

        if(dataModel.getProperty("invoicecurrency") != null){//发票币种
            //发票币种
            dataModel.setValue("invoicecurrency",Long.valueOf(invoiceEntryBO.getInvoiceCurrencyId()),rowIndex);
        }

        if(dataModel.getProperty("invoicegoodsname") != null){//发票商品名称
            //发票商品名称
            dataModel.setValue("invoicegoodsname",InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getInvoiceGoodsName()),rowIndex);
        }
        if(dataModel.getProperty("invoicegoodname") != null){//发票商品名称
            //发票商品名称
            dataModel.setValue("invoicegoodname",InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getInvoiceGoodsName()),rowIndex);
        }
        if(dataModel.getProperty("invoicealltaxcode") != null){//发票税收分类编码
            //发票税收分类编码
            dataModel.setValue("invoicealltaxcode",InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getInvoiceAllTaxCode()),rowIndex);
        }
        if(dataModel.getProperty("customeridnumber") != null){//旅客身份号码
            //旅客身份号码
            dataModel.setValue("customeridnumber",invoiceEntryBO.getCustomerIDNumber(),rowIndex);
        }
        if(dataModel.getProperty("airconstfee") != null){//机场建设费
            //机场建设费
            dataModel.setValue("airconstfee",invoiceEntryBO.getAirConstFee(),rowIndex);
        }

        if(dataModel.getProperty("othertotaltaxamount") != null){//其他税金
            //其他税金
            dataModel.setValue("othertotaltaxamount",invoiceEntryBO.getOtherTotalTaxAmount(),rowIndex);
        }
        if(dataModel.getProperty("insurancepremium") != null){//保险费
            //保险费
            dataModel.setValue("insurancepremium",invoiceEntryBO.getInsurancePremium(),rowIndex);
        }
        if(dataModel.getProperty("isred") != null){//是否红字
            dataModel.setValue("isred",invoiceEntryBO.getRed(),rowIndex);
        }
        if(dataModel.getProperty("region") != null){//区域
            dataModel.setValue("region",invoiceEntryBO.getRegion(),rowIndex);
        }

        if(dataModel.getProperty("isxbrl") != null){//行程单
            //行程单
            dataModel.setValue("isxbrl",invoiceEntryBO.isXbrl(),rowIndex);
        }
        //上传序号
        if(dataModel.getProperty("uploadSeq") != null){
            //上传序号
            dataModel.setValue("uploadSeq",invoiceEntryBO.getUploadSeq(),rowIndex);
        }

        if(dataModel.getProperty("invoicestartdate") != null){
            dataModel.setValue("invoicestartdate", invoiceEntryBO.getStartDate(), rowIndex);
        }

        if(dataModel.getProperty("invoiceenddate") != null){
            dataModel.setValue("invoiceenddate", invoiceEntryBO.getEndDate(), rowIndex);
        }

        if(dataModel.getProperty("invoicecity") != null){
            dataModel.setValue("invoicecity", invoiceEntryBO.getCity(), rowIndex);
        }

        if(dataModel.getProperty("invoiceairtime") != null){
            dataModel.setValue("invoiceairtime", invoiceEntryBO.getAirTime(), rowIndex);
        }

        if(dataModel.getProperty("invoicefuelsurcharge") != null){
            dataModel.setValue("invoicefuelsurcharge", invoiceEntryBO.getFuelSurcharge(), rowIndex);
        }

        if(dataModel.getProperty("invoicebuyeraddressphone") != null){
            dataModel.setValue("invoicebuyeraddressphone", invoiceEntryBO.getBuyerAddressPhone(), rowIndex);
        }

        if(dataModel.getProperty("endorsement") != null){
            dataModel.setValue("endorsement", invoiceEntryBO.getEndorsement(), rowIndex);
        }
        // The field is written only for the value "1"; any other value leaves the row's existing
        // blockchain value in place.
        if(dataModel.getProperty("blockchain") != null && "1".equals(invoiceEntryBO.getBlockChain())){
            dataModel.setValue("blockchain", invoiceEntryBO.getBlockChain(), rowIndex);
        }
        if(dataModel.getProperty("islinkagedetail") != null){
            dataModel.setValue("islinkagedetail", invoiceEntryBO.isLinkageDetail(), rowIndex);
        }

        setValueIfExist("billingpoolid", invoiceEntryBO.getBillingPoolId(), rowIndex);
        setValueIfExist("expirypaydate", invoiceEntryBO.getDueDate(), rowIndex);
        setValueIfExist("country", invoiceEntryBO.getCountry(), rowIndex);
        setValueIfExist("timegeton", invoiceEntryBO.getTimeGetOn(), rowIndex);
        setValueIfExist("timegetoff", invoiceEntryBO.getTimeGetOff(), rowIndex);
        setValueIfExist("ismutilreimburse", invoiceEntryBO.getMutiReimburse(), rowIndex);
        // A null or zero billing pool id means the invoice is not from a pool, so both the
        // original balance and the pool reimbursement amount equal the full total amount.
        if(invoiceEntryBO.getBillingPoolId() == null || invoiceEntryBO.getBillingPoolId() == 0l){
            setValueIfExist("oribalanceamount", invoiceEntryBO.getTotalAmount(), rowIndex);
            setValueIfExist("poolreimburseamount", invoiceEntryBO.getTotalAmount(), rowIndex);
        }else{
            // A pooled invoice takes its original balance from the BO, and the pool reimbursement
            // amount is set only when the invoice is not flagged for multiple reimbursement.
            setValueIfExist("ispool", true, rowIndex);
            setValueIfExist("oribalanceamount", invoiceEntryBO.getOriBalanceAmount(), rowIndex);
            if(!invoiceEntryBO.getMutiReimburse()){
                setValueIfExist("poolreimburseamount", invoiceEntryBO.getOriBalanceAmount(), rowIndex);
            }
            // Marks the invoice in the view's page cache under its serial number with "1", so
            // other code using the same page can look it up by serial number.
            if(invoiceEntryBO.isCanCloseMultiReimburse()) {
                IPageCache pageCache = this.invoiceContext.getView().getPageCache();
                pageCache.put(invoiceEntryBO.getSerialNo(), "1");

            }
        }
        //扩展字段
        setInvoiceEntryCustomFields(invoiceEntryBO, rowIndex);
    }

    /**
     * Writes the value only when the model defines the property, so optional fields can be set
     * without a separate check each time.
     */
    private void setValueIfExist(String name, Object value, int rowIndex) {
        if(this.dataModel.getProperty(name)!=null){
            this.dataModel.setValue(name, value, rowIndex);
        }
    }

    /**
     * 构建发票明细分录
     * @param invoiceItemEntryBO
     * @param rowIndex 行
     */
    @Override
    protected void createInvoiceItemEntry(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        // The row at rowIndex was created by the batch call in process; the id is set on the raw
        // row object, as for head rows.
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        DynamicObject invoiceItemEntryDO = dataEntity.getDynamicObjectCollection(INVOICE_ITEM).get(rowIndex);
        //构建id
        invoiceItemEntryDO.set("id", invoiceItemEntryBO.getEntryId());

        //关联费用字段
        Long itemEntryId;
        // An item not linked to any expense entry stores 0 as the expense entry id rather than
        // null.
        if(invoiceItemEntryBO.getExpenseEntryBO() == null){
            itemEntryId = 0l;
        }else{
            itemEntryId = invoiceItemEntryBO.getExpenseEntryBO().getEntryId();
        }
        //关联发票头分录字段
        Long entryId = invoiceItemEntryBO.getInvoiceEntryBO().getEntryId();
        log.info("【导入发票】发票明细分录行号："+rowIndex+", itemEntryId："+itemEntryId+", invoiceHeadEntryId："+entryId+", invoiceItemEntryDO:"+invoiceItemEntryDO);

        dataModel.setValue("yrpg_itementryid",itemEntryId,rowIndex);
        dataModel.setValue("invoiceheadentryid",entryId,rowIndex);

        //单价
        dataModel.setValue("yrpg_unitprice",invoiceItemEntryBO.getUnitPrice(),rowIndex);
        dataModel.setValue("yrpg_invoiceitemtaxrate",invoiceItemEntryBO.getTaxRate(),rowIndex);
        dataModel.setValue("yrpg_unit",invoiceItemEntryBO.getUnit(),rowIndex);
        dataModel.setValue("yrpg_excludeamount",invoiceItemEntryBO.getExcludedTaxAmount(),rowIndex);
        dataModel.setValue("yrpg_specmodel",invoiceItemEntryBO.getSpecModel(),rowIndex);
        dataModel.setValue("yrpg_invoiceitemtaxamout",invoiceItemEntryBO.getTaxAmount(),rowIndex);
        InvoiceEntryBO invoiceEntryBO = invoiceItemEntryBO.getInvoiceEntryBO();
        // The invoice type is the fallback goods code: a blank or null goods code on the item
        // becomes the head invoice type.
        String invoiceType = invoiceEntryBO.getInvoiceType();
        //商品编号(有取商品编号无取发票种类)无来源 默认税总的返回
        dataModel.setValue("goodscode", StringUtils.defaultIfBlank(invoiceItemEntryBO.getGoodsCode(),
                invoiceType),rowIndex);
        dataModel.setValue("yrpg_num",invoiceItemEntryBO.getNum(),rowIndex);
        //商品名称
        dataModel.setValue("yrpg_goodsname",invoiceItemEntryBO.getGootsName(),rowIndex);
        dataModel.setValue("yrpg_invoiceitemoffset",invoiceItemEntryBO.getIsOffset(),rowIndex);
        dataModel.setValue("yrpg_salertaxno",invoiceEntryBO.getSalerTaxNo(),rowIndex);
        dataModel.setValue("yrpg_invoicecloudoffset",invoiceItemEntryBO.getInvoiceCloudOffset(),rowIndex);
        // This optional field is checked on the row object itself rather than through the data
        // model's property lookup.
        if(invoiceItemEntryDO.containsProperty("yrpg_invoiceitemserialno")){
            dataModel.setValue("yrpg_invoiceitemserialno",invoiceEntryBO.getSerialNo(),rowIndex);
        }

        // Custom fields are written last, after every standard field of the item row.
        setInvoiceItemCustomFields(invoiceItemEntryBO, rowIndex);
    }

    /**
     * 将已有分录与新导入发票合并排序（上传序号、开票时间、开票日期、发票号码，空值靠后）
     * @param invoiceColl
     * @param invoiceEntryBOs
     */
    public List<Object> sortInvoiceEntity(DynamicObjectCollection invoiceColl, List<InvoiceEntryBO> invoiceEntryBOs){
        // Existing rows (DynamicObject) and new BOs (InvoiceEntryBO) go into one list so both
        // kinds can be ordered by the same keys; the list is a separate copy, so later row inserts
        // do not change it.
        List<Object> sortList = Lists.newArrayListWithExpectedSize(invoiceColl.size()+invoiceEntryBOs.size());
        //源发票
        sortList.addAll(invoiceColl);
        sortList.addAll(invoiceEntryBOs);

        // Keys are compared in turn: upload seq, then bill create time, then invoice date, then
        // invoice number, with nulls after values at each step. List.sort is stable, so when all
        // keys tie, existing rows stay ahead of new BOs because they were added to the list first.
        sortList.sort((u,v) ->{
            //判断上传序号
            Long uSeq = (Long) getFieldData(u,"uploadSeq");
            Long vSeq = (Long) getFieldData(v,"uploadSeq");
            int cmpResult = compare(uSeq,vSeq);
            if(cmpResult != 0){
                return cmpResult;
            }
            //开票时间
            Date uCreateTime = (Date) getFieldData(u,"billcreatetime");
            Date vCreateTime = (Date) getFieldData(v,"billcreatetime");
            cmpResult = compare(uCreateTime,vCreateTime);
            if(cmpResult != 0){
                return cmpResult;
            }
            //开票日期
            Date uInvoiceDate = (Date) getFieldData(u,"invoicedate");
            Date vInvoiceDate = (Date) getFieldData(v,"invoicedate");
            cmpResult = compare(uInvoiceDate,vInvoiceDate);
            if(cmpResult != 0){
                return cmpResult;
            }
            //发票号码
            String uInvoiceNo = getInvoiceNo(u);
            String vInvoiceNo = getInvoiceNo(v);
            return compare(uInvoiceNo,vInvoiceNo);
        });
        return sortList;
    }

    /**
     * Orders non-null values by their natural order and puts null after any value: compare(null,
     * 5L) returns 1, so the null side sorts later; two nulls tie with 0 and the next key decides.
     */
    private int compare(Comparable a, Comparable b){
        if (a != null && b != null){
           return a.compareTo(b);
        }
        if (a == null && b != null){
            return 1;
        }
        if (a != null && b == null){
            return -1;
        }
        return 0;
    }

    /**
     * 创建发票头数据 首先通过invoiceColl获取 然后在以这个为插入位置依次插入行进行发票构建
     * @param invoiceColl 发票头
     * @param invoiceEntryBOs
     * @param sortList
     */
    private void createEntryRowForBos(DynamicObjectCollection invoiceColl, List<InvoiceEntryBO> invoiceEntryBOs, List<Object> sortList) {
        //当前发票分录为空
        int insertIndex;
        // With no existing rows, all head rows are made in one batch and handed out in sorted
        // order: the i-th BO met in sortList gets the i-th new row. The loop variable is only a
        // position in sortList here.
        if (invoiceColl.isEmpty()) {
            int[] invoiceHeadRowIndexs = this.dataModel.batchCreateNewEntryRow(INVOICE_ENTRY,invoiceEntryBOs.size());
            int i = 0;
            for ( insertIndex = 0; insertIndex < sortList.size(); insertIndex++) {
                Object entry = sortList.get(insertIndex);
                if(entry instanceof InvoiceEntryBO){
                    createInvoiceHead((InvoiceEntryBO) entry, invoiceHeadRowIndexs[i++]);
                }
            }
        } else {
            // With existing rows, each BO is inserted at its own position in sortList. Working
            // from the front, the rows before index already match sortList, so inserting at index
            // lands the row in place. E.g. existing [A,B] and sorted [A,X,B]: X is inserted at 1,
            // giving [A,X,B]. This assumes the existing rows are in the same relative order in the
            // model as in sortList.
            for ( int index = 0; index < sortList.size(); index++) {
                Object entry = sortList.get(index);
                if(entry instanceof InvoiceEntryBO){
                    //按排序后的位置插入新行
                    insertIndex = this.dataModel.insertEntryRow(INVOICE_ENTRY, index);
                    createInvoiceHead((InvoiceEntryBO) entry, insertIndex);
                }
            }
        }
    }

    /**
     * Gives the rows seq values 1..n in their current model order; process calls it with a freshly
     * fetched collection after all inserts.
     */
    private void resetInvoiceEntitySeq(DynamicObjectCollection entities) {
        for(int index = 0; index < entities.size(); index++) {
            DynamicObject entity = entities.get(index);
            entity.set("seq", index + 1);
        }
    }

    /**
     * Reads a sort key from either kind of list element. A DynamicObject is read by property name;
     * an InvoiceEntryBO maps only billcreatetime, invoicedate and uploadSeq to its getters. Any
     * other name, or any other element type, gives null, which compare sorts last.
     */
    private Object getFieldData(Object dateSource, String fieldName) {
        Object data = null;
        if (dateSource instanceof DynamicObject){
            data = ((DynamicObject) dateSource).get(fieldName);
        }
        if(dateSource instanceof InvoiceEntryBO){
            switch (fieldName){
                case "billcreatetime":
                    data = ((InvoiceEntryBO) dateSource).getBillCreateTime();
                    break;
                case "invoicedate":
                    data = ((InvoiceEntryBO) dateSource).getInvoiceDate();
                    break;
                case "uploadSeq":
                    data = ((InvoiceEntryBO) dateSource).getUploadSeq();
                    break;
            }
        }
        return data;
    }

    /**
     * Invoice number for the last sort key, taken from the invoiceno property of a row or from the
     * BO; any other type gives null.
     */
    private String getInvoiceNo(Object dateSource) {
        if (dateSource instanceof DynamicObject){
            return (((DynamicObject) dateSource).getString("invoiceno"));
        }
        return (dateSource instanceof InvoiceEntryBO)?((InvoiceEntryBO) dateSource).getInvoiceNo():null;
    }

    /**
     * The before hook runs first, so any change it makes to the BO is what gets written to the
     * row; the after hook runs once the row is filled and sees the written values.
     */
    private final void createInvoiceHead(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        this.executeBeforeCreateInvoiceHead(invoiceEntryBO, rowIndex);
        this.createInvoiceHeadEntry(invoiceEntryBO, rowIndex);
        this.executeAfterCreateInvoiceHead(invoiceEntryBO, rowIndex);
    }

    /**
     * Same before, fill, after order as for head rows, applied to one item row.
     */
    private final void createInvoiceItem(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        this.executeBeforeCreateInvoiceItem(invoiceItemEntryBO, rowIndex);
        this.createInvoiceItemEntry(invoiceItemEntryBO, rowIndex);
        this.executeAfterCreateInvoiceItem(invoiceItemEntryBO, rowIndex);
    }

    /**
     * The hook service is looked up on every call; a null lookup means no hook is registered and
     * the row is filled without one.
     */
    private final void executeBeforeCreateInvoiceHead(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        try {
            IBeforeCreateInvoiceInfoService beforeService = InvoiceServiceFactory.getSingletonService(IBeforeCreateInvoiceInfoService.class);
            if (beforeService != null) {
                // The BO is logged before and after the call so any change the hook makes to it
                // shows in the log.
                log.info("【发票导入】调用发票信息生成前置服务前invoiceEntryBO:" + invoiceEntryBO);
                beforeService.beforeCreateInvoiceEntry(new InvoiceContextProxy(this.invoiceContext),
                        new DataModelProxy(this.dataModel), invoiceEntryBO, rowIndex);
                log.info("【发票导入】调用发票信息生成前置服务后invoiceEntryBO:" + invoiceEntryBO);
            }
        } catch (Exception e) {
            String msg = "【发票导入】调用第三方发票信息生成前置服务异常:" + e;
            log.error(msg, e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }

    /**
     * After hooks receive an AfterDataModelProxy wrapper, while before hooks receive a
     * DataModelProxy; both wrap the same data model and a new InvoiceContextProxy is made for each
     * call.
     */
    private final void executeAfterCreateInvoiceHead(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        try {
            IAfterCreateInvoiceInfoService afterService = InvoiceServiceFactory.getSingletonService(IAfterCreateInvoiceInfoService.class);
            if (afterService != null) {
                log.info("【发票导入】调用发票信息生成后置服务前invoiceEntryBO:" + invoiceEntryBO);
                afterService.afterCreateInvoiceEntry(new InvoiceContextProxy(this.invoiceContext),
                        new AfterDataModelProxy(this.dataModel), invoiceEntryBO, rowIndex);
                log.info("【发票导入】调用发票信息生成后置服务后invoiceEntryBO:" + invoiceEntryBO);
            }
        } catch (Exception e) {
            String msg = "【发票导入】调用第三方发票信息生成后置服务异常:" + e;
            log.error(msg, e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }

    /**
     * Item counterpart of the head before hook, with the same null and exception handling.
     */
    private final void executeBeforeCreateInvoiceItem(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        try {
            IBeforeCreateInvoiceInfoService beforeService = InvoiceServiceFactory.getSingletonService(IBeforeCreateInvoiceInfoService.class);
            if (beforeService != null) {
                log.info("【发票导入】调用发票明细生成前置服务前invoiceItemEntryBO:" + invoiceItemEntryBO);
                beforeService.beforeCreateInvoiceItemEntry(new InvoiceContextProxy(this.invoiceContext),
                        new DataModelProxy(this.dataModel), invoiceItemEntryBO, rowIndex);
                log.info("【发票导入】调用发票明细生成前置服务后invoiceItemEntryBO:" + invoiceItemEntryBO);
            }
        } catch (Exception e) {
            String msg = "【发票导入】调用第三方发票明细生成前置服务异常:" + e;
            log.error(msg, e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }

    /**
     * Item counterpart of the head after hook, with the same null and exception handling.
     */
    private final void executeAfterCreateInvoiceItem(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        try {
            IAfterCreateInvoiceInfoService afterService = InvoiceServiceFactory.getSingletonService(IAfterCreateInvoiceInfoService.class);
            if (afterService != null) {
                log.info("【发票导入】调用发票明细生成后置服务前invoiceItemEntryBO:" + invoiceItemEntryBO);
                afterService.afterCreateInvoiceItemEntry(new InvoiceContextProxy(this.invoiceContext),
                        new AfterDataModelProxy(this.dataModel), invoiceItemEntryBO, rowIndex);
                log.info("【发票导入】调用发票明细生成后置服务后invoiceItemEntryBO:" + invoiceItemEntryBO);
            }
        } catch (Exception e) {
            String msg = "【发票导入】调用第三方发票明细生成后置服务异常:" + e;
            log.error(msg, e);
            throw new KDBizException(e, new ErrorCode("0", e.getMessage()), new Object[0]);
        }
    }

    /**
     * Writes extra key/value pairs carried on the BO into matching head-row properties; nothing
     * happens when the map is empty.
     */
    private void setInvoiceEntryCustomFields(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
        Map<String, Object> customFields = invoiceEntryBO.getCustomFields();
        if (!customFields.isEmpty()) {
            // getDeclaredFields lists only fields declared on InvoiceEntryBO itself; their names
            // are lower-cased so the check below ignores case.
            Field[] fields = InvoiceEntryBO.class.getDeclaredFields();
            List<String> fieldNameList = Arrays.stream(fields)
                    .map(field -> field.getName().toLowerCase()).collect(Collectors.toList());

            DynamicObjectCollection entryEntity = dataModel.getEntryEntity(INVOICE_ENTRY);
            DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
            Iterator<Map.Entry<String, Object>> iterator = customFields.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String fieldName = next.getKey();
                Object value = next.getValue();
                // A key whose lower-cased name matches a declared BO field is skipped, so custom
                // values never replace fields that the explicit setters handle; e.g. a key
                // "Remark" is skipped if the BO declares a field named "remark". Remaining keys
                // are written only when the entry type has a property with exactly that name.
                if (!fieldNameList.contains(fieldName.toLowerCase())) {
                    if (properties.get(fieldName) != null) {
                        dataModel.setValue(fieldName, value, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Same filtering as the head version, but checked against InvoiceItemEntryBO's declared fields
     * and the item entry's properties.
     */
    private void setInvoiceItemCustomFields(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        Map<String, Object> customFields = invoiceItemEntryBO.getCustomFields();
        if (!customFields.isEmpty()) {
            Field[] fields = InvoiceItemEntryBO.class.getDeclaredFields();
            List<String> fieldNameList = Arrays.stream(fields)
                    .map(field -> field.getName().toLowerCase()).collect(Collectors.toList());

            DynamicObjectCollection entryEntity = dataModel.getEntryEntity(INVOICE_ITEM);
            DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
            Iterator<Map.Entry<String, Object>> iterator = customFields.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> next = iterator.next();
                String fieldName = next.getKey();
                Object value = next.getValue();
                if (!fieldNameList.contains(fieldName.toLowerCase())) {
                    if (properties.get(fieldName) != null) {
                        dataModel.setValue(fieldName, value, rowIndex);
                    }
                }
            }
        }
    }
}
