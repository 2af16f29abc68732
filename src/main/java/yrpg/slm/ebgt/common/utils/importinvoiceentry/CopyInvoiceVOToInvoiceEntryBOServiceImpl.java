/*
 * Turns the invoice records returned by the invoice cloud, held in the shared InvoiceContext, into
 * header and line business objects, then gives each one a generated long id. process walks every
 * InvoiceVO and builds one header BO for it through generateInvoiceEntryBO. It builds one line BO
 * per item through generateInvoiceItemEntryBO, links each line to its header, and stores it in
 * both the header's own list and the context's flat line list. Only after both lists are filled
 * does it ask the ORM for one id per element, assigned by list position. The header mapping fills
 * defaults for blank values, derives remarks, tax-rate and location text, flags and a masked
 * identity number, and looks up tax classification codes. setSupplement and setMapExpenseItem only
 * affect headers built after they are called.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;
import yrpg.slm.ebgt.common.utils.DateUtils;

/**
 * 将返回模型VO复制到插入模型BO中
 **/
public class CopyInvoiceVOToInvoiceEntryBOServiceImpl extends InvoiceVoToInvoiceBoServiceI {

    private static final Log log = LogFactory.getLog(CopyInvoiceVOToInvoiceEntryBOServiceImpl.class);

    //发票表头entrykey
    private final String INVOICE_HEAD_KEY;
    //发票明细表头entrykey
    private final String INVOICE_ITEM_KEY;

    //默认发票号码
    private static final String DEFAULT_INVOICE_NO = "-";
    //默认发票代码
    private static final String DEFAULT_INVOICE_CODE = "-";
    //是否使用补录
    private boolean isSupplement = false;
    //是否映射其他字段
    private boolean isMapExpenseItem = true;


    /**
     * The constructor.
     * 构造函数， 需要传上下文对象和插入发票表实体名
     *
     * @param invoiceContext the invoice context
     * @param entityName     插入发票表实体名
     */
    public CopyInvoiceVOToInvoiceEntryBOServiceImpl(InvoiceContext invoiceContext, String entityName) {
        super(invoiceContext);
        // Both keys receive the same entityName, so header ids and line ids are drawn under one
        // entity name.
        this.INVOICE_HEAD_KEY = entityName;
        this.INVOICE_ITEM_KEY = entityName;
    }

    /**
     * 处理
     */
    @Override
    public void process() {
        //发票云返回的发票数据
        List<InvoiceVO> invoiceVOs = invoiceContext.getInvoiceVOs();
        //准备存放发票实体BO
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        //存放所有发票明细实体BO
        List<InvoiceItemEntryBO> allInvoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();

        // The context lists are filled in place, so callers read the results from invoiceContext
        // rather than from a return value.
        Iterator<InvoiceVO> invoiceVOIterator = invoiceVOs.iterator();
        while (invoiceVOIterator.hasNext()) {
            InvoiceVO invoiceVO = invoiceVOIterator.next();
            // Each header is appended before its lines are built, so the header at index i in
            // invoiceEntryBOs matches the i-th VO, counting any entries the context list already
            // held.
            InvoiceEntryBO invoiceEntryBO = generateInvoiceEntryBO(invoiceVO);
            invoiceEntryBOs.add(invoiceEntryBO);
            //获取该发票对应的明细内容
            List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryBO.getInvoiceItemEntryBOs();
            //遍历明细集合，产生明细表实体
            Iterator<InvoiceItemVO> itemIterator = invoiceVO.getItems().iterator();
            // Each line is kept in two places: in its parent header's list for nesting, and in
            // allInvoiceItemEntryBOs so that all line ids can be allocated in one batch.
            while (itemIterator.hasNext()) {
                InvoiceItemVO invoiceItemVO = itemIterator.next();
                InvoiceItemEntryBO invoiceItemEntryBO = generateInvoiceItemEntryBO(invoiceItemVO);
                //绑定父的对象
                invoiceItemEntryBO.setInvoiceEntryBO(invoiceEntryBO);
                //放入父的子集合里
                invoiceItemEntryBOs.add(invoiceItemEntryBO);
                //放入总集合
                allInvoiceItemEntryBOs.add(invoiceItemEntryBO);
            }
        }

        //增加发票实体的id
        long[] invoiceHeadIds = createEntryIds(INVOICE_HEAD_KEY, invoiceEntryBOs.size());
        // Ids are matched by index to every element of the context list, including any added
        // before this call. A header's existing entry id is overwritten, and null slots are
        // skipped but still use up an id.
        for (int i = 0; i < invoiceHeadIds.length; i++) {
            InvoiceEntryBO invoiceEntryBO = invoiceEntryBOs.get(i);
            if (invoiceEntryBO != null) {
                invoiceEntryBO.setEntryId(invoiceHeadIds[i]);
            }
        }
        //增加发票明细表的id
        long[] invoiceItemIds = createEntryIds(INVOICE_ITEM_KEY, allInvoiceItemEntryBOs.size());
        // Unlike headers, a line only gets an id when it has none yet, so a line that already
        // carries an entry id keeps it. The generated id at that index then goes unused.
        for (int i = 0; i < invoiceItemIds.length; i++) {
            InvoiceItemEntryBO invoiceItemEntryBO = allInvoiceItemEntryBOs.get(i);
            if (invoiceItemEntryBO != null && invoiceItemEntryBO.getEntryId() == null) {
                invoiceItemEntryBO.setEntryId(invoiceItemIds[i]);
            }
        }
    }

    /**
     * Builds a line BO in which blank text becomes an empty string and null numbers become zero,
     * so the later arithmetic never sees null. The zero-rate flag and the third-party field map
     * are copied through unchanged.
     */
    private InvoiceItemEntryBO generateInvoiceItemEntryBO(InvoiceItemVO invoiceItemVO){
        log.info("【发票云】原始数据ItemVO：" + invoiceItemVO);
        InvoiceItemEntryBO invoiceItemEntryBO = new InvoiceItemEntryBO();
        invoiceItemEntryBO.setGootsName(StringUtils.defaultIfBlank(invoiceItemVO.getGoodsName(), ""));
        invoiceItemEntryBO.setUnitPrice(ObjectUtils.defaultIfNull(invoiceItemVO.getUnitPrice(), BigDecimal.ZERO));
        invoiceItemEntryBO.setTaxRate(ObjectUtils.defaultIfNull(invoiceItemVO.getTaxRate(), BigDecimal.ZERO));
        invoiceItemEntryBO.setUnit(StringUtils.defaultIfBlank(invoiceItemVO.getUnit(), ""));
        invoiceItemEntryBO.setExcludedTaxAmount(ObjectUtils.defaultIfNull(invoiceItemVO.getDetailAmount(),
                BigDecimal.ZERO));
        invoiceItemEntryBO.setTaxAmount(ObjectUtils.defaultIfNull(invoiceItemVO.getTaxAmount(), BigDecimal.ZERO));
        // The line total is the tax plus the excluded-tax amount after defaulting. For example,
        // detail 100 and tax 13 give 113, and detail 100 with no tax gives 100.
        invoiceItemEntryBO.setTotalAmount(invoiceItemEntryBO.getTaxAmount()
                .add(invoiceItemEntryBO.getExcludedTaxAmount()));
        invoiceItemEntryBO.setSpecModel(StringUtils.defaultIfBlank(invoiceItemVO.getSpecModel(), ""));
        invoiceItemEntryBO.setGoodsCode(StringUtils.defaultIfBlank(invoiceItemVO.getGoodsCode(), ""));
        invoiceItemEntryBO.setNum(ObjectUtils.defaultIfNull(invoiceItemVO.getNum(), BigDecimal.ZERO));
        invoiceItemEntryBO.setVehPlate(StringUtils.defaultIfBlank(invoiceItemVO.getVehPlate(), ""));

        //如果发票明细的商品和服务编码不为空，则根据商品和服务编码查询商品和服务；否则默认为空
        invoiceItemEntryBO.setGoodsCodeId(0L);
        // The goods code id stays 0 unless a non-blank code matches an er_taxclasscode record by
        // mergecode. Unlike the header lookup, this one does not filter on enable.
        if (StringUtils.isNotBlank(invoiceItemEntryBO.getGoodsCode())) {
            //品目Id
            QFilter qFilter = QFilter.of("mergecode=?", invoiceItemEntryBO.getGoodsCode());
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("er_taxclasscode", new QFilter[]{qFilter});
            if (loadFromCache != null && !loadFromCache.isEmpty()) {
                //如果商品和服务编码有数据，则取第一条数据，商品服务，品目Id
                DynamicObject taxClassCodeDO = loadFromCache.values().iterator().next();
                // When several records match, the id is taken from whichever record the map yields
                // first. The primary key is cast to Long.
                invoiceItemEntryBO.setGoodsCodeId((Long) taxClassCodeDO.getPkValue());
            }
        }
        invoiceItemEntryBO.setZeroTaxRateFlag(invoiceItemVO.getZeroTaxRateFlag());


        invoiceItemEntryBO.setThirdPartFieldMap(invoiceItemVO.getThirdpartFieldMap());
        return invoiceItemEntryBO;
    }

    /**
     * 产生发票实体
     * @param invoiceVO
     * @return
     */
    private InvoiceEntryBO generateInvoiceEntryBO(InvoiceVO invoiceVO) {
        // Builds one header BO. Values filled here can be overwritten further down by
        // type-specific rules, so the order of the assignments matters.
        log.info("【发票云】原始数据VO：" + invoiceVO);
        InvoiceEntryBO invoiceEntryBO = new InvoiceEntryBO();
        // 发票类型
        invoiceEntryBO.setInvoiceType(invoiceVO.getInvoiceType());
        // 发票代码
        invoiceEntryBO.setInvoiceCode(StringUtils.defaultIfBlank(invoiceVO.getInvoiceCode(), DEFAULT_INVOICE_CODE));
        // 发票号码
        invoiceEntryBO.setInvoiceNo(StringUtils.defaultIfBlank(invoiceVO.getInvoiceNo(), DEFAULT_INVOICE_NO));
        // 开票日期
        invoiceEntryBO.setInvoiceDate(invoiceVO.getInvoiceDate());
        // 金额合计
        invoiceEntryBO.setTotalAmount(ObjectUtils.defaultIfNull(invoiceVO.getTotalAmount(), BigDecimal.ZERO));
        // 税额合计
        invoiceEntryBO.setTaxAmount(ObjectUtils.defaultIfNull(invoiceVO.getTaxAmount(), BigDecimal.ZERO));
        // 国家
        invoiceEntryBO.setCountry(invoiceVO.getCountry());
        // 税率
        invoiceEntryBO.setTaxRate(invoiceVO.getTaxRate());
        // 验证信息
        invoiceEntryBO.setValidateMessage(StringUtils.defaultIfBlank(invoiceVO.getValidateMessage(), ""));
        // 购买方名称
        invoiceEntryBO.setBuyerOrgName(StringUtils.defaultIfBlank(invoiceVO.getBuyerName(), ""));
        // 销售方名称
        invoiceEntryBO.setMakeOutCompanyName(StringUtils.defaultIfBlank(invoiceVO.getSalerName(), ""));
        // 张数，默认写死1
        String invoiceType = invoiceVO.getInvoiceType();
        // The invoice count is set to 1 for every invoice, whatever its type.
        invoiceEntryBO.setInvoiceCount(1);
        // 备注
        StringBuilder remarkSb = new StringBuilder(StringUtils.defaultIfBlank(invoiceVO.getRemark(), ""));
        // Ride details are appended as localized "; label: value" fragments after the remark.
        if (null != invoiceVO.getTimeGetOn()) {
            remarkSb.append(String.format(ResManager.loadKDString("; 上车时间: %s", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_0", "fi-er-business", new Object[0]), invoiceVO.getTimeGetOn()));
        }
        if (null != invoiceVO.getTimeGetOff()) {
            remarkSb.append(String.format(ResManager.loadKDString("; 下车时间: %s", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_1", "fi-er-business", new Object[0]), invoiceVO.getTimeGetOff()));
        }
        if (null != invoiceVO.getMileage()) {
            remarkSb.append(String.format(ResManager.loadKDString("; 里程: %skm", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_2", "fi-er-business", new Object[0]), invoiceVO.getMileage()));
        }
        // A leading ';' is dropped only when the original remark was blank. For example, an empty
        // remark plus a boarding time of 08:00 gives " 上车时间: 08:00", keeping the space after the
        // removed ';'.
        invoiceEntryBO.setRemarkInvoice(remarkSb.length() > 0 && remarkSb.charAt(0) == ';' ? remarkSb.substring(1, remarkSb.length()) : remarkSb.toString());
        // 批次号
        invoiceEntryBO.setBillingPoolId(invoiceVO.getBillingPoolId());
        // 金额余额
        invoiceEntryBO.setOriBalanceAmount(invoiceVO.getOriBalanceAmount());
        // 上车时间
        invoiceEntryBO.setTimeGetOn(invoiceVO.getTimeGetOn());
        // 下车时间
        invoiceEntryBO.setTimeGetOff(invoiceVO.getTimeGetOff());
        //网约车过期时间
        invoiceEntryBO.setDueDate(invoiceVO.getDueDate());
        //是否可多次报销
        invoiceEntryBO.setMutiReimburse(invoiceVO.getMutiReimburse());

        // Every header built here is marked as coming from the invoice cloud.
        invoiceEntryBO.setInvoiceFrom(invoiceVO.getInvoiceFrom());
        invoiceEntryBO.setIsFromInvoiceCloud(true);

        //发票序列号
        invoiceEntryBO.setSerialNo(StringUtils.defaultIfBlank(invoiceVO.getSerialNo(), ""));
        invoiceEntryBO.setCanCloseMultiReimburse(invoiceVO.getCanCloseMultiReimburse());

        //机场建设费等
        //航意险+民防基金+机场建设费 计入invoiceEntryBO的机场建设费上
        BigDecimal newAirPortConstruFee = ObjectUtils.defaultIfNull(invoiceVO.getAirportConstructionFee(), BigDecimal.ZERO)
                .add(ObjectUtils.defaultIfNull(invoiceVO.getOtherTotalTaxAmount(), BigDecimal.ZERO))
                .add(ObjectUtils.defaultIfNull(invoiceVO.getInsurancePremium(), BigDecimal.ZERO));

        // 机场建设费
        invoiceEntryBO.setAirportConstructionFee(ObjectUtils.defaultIfNull(newAirPortConstruFee, BigDecimal.ZERO));
        // 机场建设费原值
        invoiceEntryBO.setAirConstFee(ObjectUtils.defaultIfNull(invoiceVO.getAirportConstructionFee(), BigDecimal.ZERO));
        // 民防基金
        invoiceEntryBO.setOtherTotalTaxAmount(ObjectUtils.defaultIfNull(invoiceVO.getOtherTotalTaxAmount(), BigDecimal.ZERO));
        // 航意险
        invoiceEntryBO.setInsurancePremium(ObjectUtils.defaultIfNull(invoiceVO.getInsurancePremium(), BigDecimal.ZERO));

        //购方税号
        invoiceEntryBO.setBuyerTaxNo(StringUtils.defaultIfEmpty(invoiceVO.getBuyerTaxNo(), ""));
        //销方税号
        invoiceEntryBO.setSalerTaxNo(StringUtils.defaultIfEmpty(invoiceVO.getSalerTaxNo(), ""));
        // 查验状态
        invoiceEntryBO.setCheckStatus(StringUtils.defaultIfBlank(invoiceVO.getCheckStatus(), InvoiceVO.CheckStatus.UNCHECK.getValue()));

        //设置所有发票税率字段
        Set<BigDecimal> rawSet = invoiceVO.getItems().stream().map(invoiceItemEntry -> invoiceItemEntry.getTaxRate())
                .collect(Collectors.toSet());
        //判断是否是报销池数据
        boolean isBillingPool = !(invoiceVO.getBillingPoolId() == null || invoiceVO.getBillingPoolId() == 0L);
        // Item tax rates are deduplicated, sorted with nulls last, and nulls are then skipped. A
        // billing-pool invoice keeps the raw decimal, so 0.130 becomes "0.13". Other invoices go
        // through format, so {0.13, 0.06} becomes "6,13".
        if (!rawSet.isEmpty()) {
            List<BigDecimal> allTaxRateList = new ArrayList<>(rawSet);
            allTaxRateList.sort(Comparator.nullsLast(BigDecimal::compareTo));
            List<String> strTaxRateList = new ArrayList<>(rawSet.size());
            allTaxRateList.forEach(v -> {
                if (v != null) {
                    //如果是报销池数据，不需要百分比格式化。
                    String str = isBillingPool ? v.stripTrailingZeros().toPlainString() : format(v);
                    strTaxRateList.add(str);
                }
            });

            invoiceEntryBO.setAllTaxRate(StringUtils.join(strTaxRateList, ","));
        } else {
            invoiceEntryBO.setAllTaxRate("");
        }

        //设置起止地
        String trip = invoiceVO.getTrip();
        // Only a trip that splits into exactly 2 or 4 parts on "-" sets from and to. "A-B" gives A
        // and B, and "w-A-x-B" gives A and B. Any other count leaves both unset.
        if(StringUtils.isNotEmpty(trip)) {
            String[] tripArray = trip.split ("-");
            if(tripArray.length == 2) {
                invoiceEntryBO.setFrom(tripArray[0].trim ());
                invoiceEntryBO.setTo(tripArray[1].trim ());
            } else if(tripArray.length == 4){
                invoiceEntryBO.setFrom(tripArray[1].trim ());
                invoiceEntryBO.setTo(tripArray[3].trim ());
            }
        }


        //设置座位等级（当发票是飞机票时，查询发票类型的座位等级；当发票是高铁票时，查询高铁座位等级）
        String seatGrade = "";
        // The seat grade and flight/train number come from different VO fields depending on the
        // invoice type. For key_9 and key_29 the seat grade is also mapped through
        // TrainSeatGradeMap.
        if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_10.getValue()) || StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_28.getValue())) {
            seatGrade = StringUtils.defaultIfBlank(invoiceVO.getSeatGradeName(), "");
            invoiceEntryBO.setFlightTrainNums(StringUtils.defaultIfBlank(invoiceVO.getFlightNum(), ""));
        } else if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_9.getValue()) || StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_29.getValue())) {
            seatGrade = StringUtils.defaultIfBlank(invoiceVO.getSeatGrade(), "");
            seatGrade = TrainSeatGradeMap.getTargetSeatGrade(seatGrade);
            invoiceEntryBO.setFlightTrainNums(StringUtils.defaultIfBlank(invoiceVO.getTrainNum(),""));
        } else if (StringUtils.equals(invoiceVO.getInvoiceType(), InvoiceTypeEnum.key_15.getValue())) {
            //key_15 时取所有行的车牌号，中间用,隔开，并取首个起止日期
            String vehPlate = invoiceVO.getItems().stream().filter(v-> StringUtils.isNotBlank(v.getVehPlate())).map(v->v.getVehPlate()).collect(Collectors.joining(","));
            invoiceEntryBO.setFlightTrainNums(StringUtils.defaultIfBlank(vehPlate, ""));
            Optional<String> startDate = invoiceVO.getItems().stream().filter(v-> StringUtils.isNotBlank(v.getStartDate())).map(v->v.getStartDate()).findFirst();

            Optional<String> endDate = invoiceVO.getItems().stream().filter(v-> StringUtils.isNotBlank(v.getEndDate())).map(v->v.getEndDate()).findFirst();

            if(startDate.isPresent()){
                invoiceEntryBO.setStartDate( DateUtils.dateFomat(startDate.get(), "yyyy-MM-dd"));
            }

            if(endDate.isPresent()){
                invoiceEntryBO.setEndDate(DateUtils.dateFomat(endDate.get(), "yyyy-MM-dd"));
            }
        } else {
            seatGrade = StringUtils.defaultIfBlank(invoiceVO.getSeatGrade(), "");
        }
        invoiceEntryBO.setSeatGrade(seatGrade);
        String vehPlate = null;

        //设置出发地
        String startProvince = "";
        String startCity = "";
        InvoiceVO.StationPosition startStation;
        // A missing departure position leaves the start province and city as empty strings, never
        // null.
        if ((startStation = invoiceVO.getDeparturePosition()) != null) {
            startProvince = StringUtils.defaultIfBlank(startStation.getProvince(), "");
            startCity = StringUtils.defaultIfBlank(startStation.getCity(), "");
        }
        invoiceEntryBO.setStartProvince(startProvince);
        invoiceEntryBO.setStartCity(startCity);

        //设置目的地
        InvoiceVO.StationPosition destStation = null;
        String destProvince = "";
        String destCity = "";
        // Without a destination position, any item whose goods name contains the localized
        // accommodation word makes the invoice's own province and city serve as the destination.
        // Otherwise both stay empty.
        if ((destStation = invoiceVO.getDestinationPosition()) != null) {
            destProvince = StringUtils.defaultIfBlank(destStation.getProvince(), "");
            destCity = StringUtils.defaultIfBlank(destStation.getCity(), "");
        } else if (invoiceVO.getItems() != null
                && invoiceVO.getItems().stream().anyMatch(
                        invoiceItem -> StringUtils.defaultIfBlank(invoiceItem.getGoodsName(), "")
                                .contains(ResManager.loadKDString("住宿", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_3", "fi-er-business", new Object[0])))) {
            //住宿类明细取发票上的省市
            destProvince = StringUtils.defaultIfBlank(invoiceVO.getProvince(), "");
            destCity = StringUtils.defaultIfBlank(invoiceVO.getCity(), "");
        }
        invoiceEntryBO.setDestProvince(destProvince);
        invoiceEntryBO.setDestCity(destCity);


        // The not-tax amount is derived from the defaulted header totals. For example, total 113
        // and tax 13 give 100.
        invoiceEntryBO.setThirdPartFieldMap(invoiceVO.getThirdpartFieldMap());

        //设置不含税金额
        invoiceEntryBO.setInvoiceNoTaxAmount(invoiceEntryBO.getTotalAmount().subtract(invoiceEntryBO.getTaxAmount()));

        //是否是客运服务
        boolean isTranNote = false;
        // The transport flag starts true when the type is in the loaded vehicle type set. For
        // key_1 it is then replaced outright by whether any item's goods name contains the
        // localized "运输服务" text.
        Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadVehicleInvoiceTypes();
        if(vehicleInvoiceTypes.contains(invoiceType)){
            isTranNote=true;
        }
        // key_1 时按明细判断是否客运服务
        if(StringUtils.equals(InvoiceTypeEnum.key_1.getValue(), invoiceType)) {
            List<InvoiceItemVO> invoiceItem = invoiceVO.getItems();
            // 特殊的，判断明细是否包含 运输服务 字样，包含则代表客运服务
            isTranNote = invoiceItem.stream().anyMatch(item -> StringUtils.indexOf(item.getGoodsName(), ResManager.loadKDString("运输服务", "CopyInvoiceVOToInvoiceEntrBOServiceImpl_4", "fi-er-business", new Object[0])) != -1);
        }

        // The flag is stored as the string "1" or "0".
        invoiceEntryBO.setTransportNote(isTranNote?"1":"0");

        // 改票标志
        invoiceEntryBO.setInvoiceIsChange(invoiceVO.getIsRevise());

        // 改签退票
        if(StringUtils.equals(InvoiceTypeEnum.key_10.getValue(), invoiceType)){
            // For key_10 with ticketChanges "2", the airport fee computed earlier is replaced by
            // the raw otherTotalTaxAmount, without the zero default used above.
            String ticketChanges = invoiceVO.getTicketChanges();
            if(StringUtils.equals("2", ticketChanges)) {
                BigDecimal airportConstructionFee = invoiceVO.getOtherTotalTaxAmount();//民防基金
                invoiceEntryBO.setAirportConstructionFee(airportConstructionFee);
                invoiceEntryBO.setTicketChanges("2");
            }
            // 填开单位
            invoiceEntryBO.setMakeOutCompanyName(invoiceVO.getFillingUnit());
        } else {
            //设置发票明细的清单集合
            String goodsNames = invoiceVO.getItems().stream().filter(v->StringUtils.isNotBlank(v.getGoodsName())).map(v->v.getGoodsName()).collect(Collectors.joining("，"));
            // For all types other than key_10, the non-blank goods names are joined with a
            // full-width comma. For key_10 the issuing company is taken from fillingUnit instead
            // of the seller name.
            invoiceEntryBO.setInvoiceGoodsName(goodsNames);
        }
        //设置所有发票税收分类编码
        Set<String> goodsCodeSet = invoiceVO.getItems().stream().map(v -> v.getGoodsCode()).collect(Collectors.toSet());
        //品目Id
        QFilter qFilter = new QFilter("mergecode", "in", goodsCodeSet);
        qFilter.and("enable", "=", "1");
        // Collects the names of enabled tax classification records whose mergecode is among the
        // item goods codes, joined with a full-width comma. When nothing matches,
        // invoiceAllTaxCode is not set.
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("er_taxclasscode", new QFilter[]{qFilter});
        if (loadFromCache != null && !loadFromCache.isEmpty()) {
            String invoiceAllTaxCode = loadFromCache.values().stream().map(v -> v.getLocaleString("name").toString()).collect(Collectors.joining("，"));
            invoiceEntryBO.setInvoiceAllTaxCode(invoiceAllTaxCode);
        }

        invoiceEntryBO.setBillCreateTime(invoiceVO.getBillCreateTime());

        //设置验证结果
        copyVerifyResult(invoiceEntryBO, invoiceVO);

        //设置币别
        if(!invoiceVO.getInvoiceType().equals("30")){
            // Only type "30" takes its currency from the VO. Every other type uses the currency id
            // from the context's invoice config.
            invoiceEntryBO.setInvoiceCurrencyId(invoiceContext.getInvoiceConfig().getInvoiceCurrencyId());
        }else{
            invoiceEntryBO.setInvoiceCurrencyId(invoiceVO.getCurrencyId());
        }

        //能否抵扣
        //能否抵扣，会有个 canbededuction
        if(StringUtils.isNotEmpty(invoiceVO.getCanBeDeduction())){
            // canBeDeduction takes precedence over deductionFlag. In each case only the value "1"
            // means deductible, and when both are empty the result is false.
            if(StringUtils.equals(invoiceVO.getCanBeDeduction(),"1")){
                invoiceEntryBO.setCanBeDeduction(true);
            } else{
                invoiceEntryBO.setCanBeDeduction(false);
            }
        //没有的话看一下发票云返回的deductionFlag
        } else if(StringUtils.isNotEmpty(invoiceVO.getDeductionFlag())){
            if(StringUtils.equals(invoiceVO.getDeductionFlag(),"1")){
                invoiceEntryBO.setCanBeDeduction(true);
            }else{
                invoiceEntryBO.setCanBeDeduction(false);
            }
        } else{
            invoiceEntryBO.setCanBeDeduction(false);
        }

        //是否使用补录
        invoiceEntryBO.setSupplement(this.isSupplement);

        //是否映射其他字段
        invoiceEntryBO.setMapExpenseItem(this.isMapExpenseItem);

        //流水号
        invoiceEntryBO.setUploadSeq(invoiceVO.getUploadSeq());

        // 乘机人
        invoiceEntryBO.setPassengerName(invoiceVO.getPassengerName ());
        // 乘机人身份证号
        String customerId = invoiceVO.getCustomerIdentityNum();
        // The identity number falls back to the card number. For display, only the last four
        // characters are kept behind "****". For example, "110101199001011234" becomes "****1234"
        // and "12" becomes "****12". A blank value leaves the field as an empty string.
        if (StringUtils.isEmpty(customerId)) {
            // 身份证号为空，取证件号码
            customerId = invoiceVO.getCardNumber();
        }
        StringBuilder sbCustomerId = new StringBuilder();
        if (StringUtils.isNotBlank(customerId)) {
            int startIndex = customerId.length() - 4;
            if (startIndex < 0) {
                startIndex = 0;
            }
            customerId = customerId.substring(startIndex);
            sbCustomerId.append("****");
            sbCustomerId.append(customerId);
        }
        invoiceEntryBO.setCustomerIDNumber(sbCustomerId.toString());


        // 电子发票保存是否红票标识和地区标识
        String type = invoiceVO.getType();
        // The red-invoice marker is only set when the VO type is non-null. The region is derived
        // by the BO itself from the international flag.
        if(type != null){
            invoiceEntryBO.setRed(type);
        }
        Integer flag = invoiceVO.getInternationalFlag();
        invoiceEntryBO.setRegion(invoiceEntryBO.getRegionByFlag(flag));

        // 是否XBRL
        String xbrlUrl = invoiceVO.getXbrlUrl();
        // The XBRL flag is only ever set to true, and only when the URL has non-whitespace
        // content.
        if(xbrlUrl != null && xbrlUrl.trim().length() > 0){
            invoiceEntryBO.setXbrl(true);
        }

        //出行日期
        invoiceEntryBO.setTravelDate(invoiceVO.getTravelDate());
        //开车时间
        invoiceEntryBO.setTrainTime(invoiceVO.getTrainTime());
        //地点
        invoiceEntryBO.setCity(invoiceVO.getPlace());

        // 燃油附加费
        invoiceEntryBO.setFuelSurcharge(invoiceVO.getFuelSurcharge());
        // 购方地址、电话
        invoiceEntryBO.setBuyerAddressPhone(invoiceVO.getBuyerAddressPhone());
        // 飞行时间
        invoiceEntryBO.setAirTime(invoiceVO.getAirTime());
        // 背书
        invoiceEntryBO.setEndorsement(invoiceVO.getEndorsement());
        
        // 业务类型
        String businessType = invoiceVO.getBusinessType();
        // Business type "1" sets ticketChanges to "3" and "2" sets it to "4". Either value
        // overrides the "2" set for key_10 above.
        invoiceEntryBO.setBusinessType(businessType);
        if (StringUtils.equals("1", businessType)) {
        	// 改签
        	invoiceEntryBO.setTicketChanges("3");
        } else if (StringUtils.equals("2", businessType)) {
        	// 退票
        	invoiceEntryBO.setTicketChanges("4");
        }
        //是否区块链识别
        invoiceEntryBO.setBlockChain("1".equals(invoiceVO.getBlockChain())?"1":"0");

        // 未启用星瀚发票云时按 isBlockchain 取值
        if (!KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud()) {
            // When the Xh invoice cloud is not enabled, the blockchain flag set just above is
            // replaced by the VO's boolean isBlockchain.
            invoiceEntryBO.setBlockChain(invoiceVO.isBlockchain()?"1":"0");
        }

        return invoiceEntryBO;
    }


    /**
     * 获得百分比字符串,不带百分符号
     *
     * @param decimal
     * @return
     */
    private static String format(BigDecimal decimal) {
        // Formats a rate as a percent with at least one fraction digit, then strips trailing zeros
        // and the percent sign with the regex. With '.' as the decimal separator, 0.13 gives
        // "13.0%" and then "13", 0.065 gives "6.5%" and then "6.5", and null is treated as zero.
        NumberFormat df = DecimalFormat.getPercentInstance();
        df.setMinimumFractionDigits(1);
        String format = df.format(decimal == null ? BigDecimal.ZERO : decimal);
        return format.replaceAll("\\.*0*%", "");
    }

    /**
     * 会计平台校验明细转换
     *
     * @param invoiceEntryBO
     * @param invoiceVO
     */
    protected void copyVerifyResult(InvoiceEntryBO invoiceEntryBO, InvoiceVO invoiceVO) {

        // Defaults: the sequence number is "2" (absent), and both buyer checks are "1" (passed).
        // The personal-invoice field is always reset to a single space.
        String isSequenceNum = "2";

        //是否通过会计平台个人发票关联校验【购方名称】
        String isPassVerifyBuyerName = "1";
        //是否通过会计平台个人发票关联校验【购方税号】
        String isPassVerifyBuyerTaxNo = "1";

        invoiceEntryBO.setPersonalInvoice(" ");

        List<InvoiceVO.VerifyResultInfo> verifyResults = invoiceVO.getVerifyResult();

        if(verifyResults != null && !verifyResults.isEmpty()){
            // Results are indexed by key. When a key repeats, the first result is kept.
            Map<String, InvoiceVO.VerifyResultInfo> map = verifyResults.stream().collect(Collectors.toMap(v -> v.getKey(), v -> v, (oldStr, newStr) -> oldStr));

            //流水号
            InvoiceVO.VerifyResultInfo verifySequenceResultInfo = map.get("sequenceNum");
            if(null != verifySequenceResultInfo){
                // The presence of a sequenceNum entry marks "1" and stores its message, with a
                // blank message becoming "".
                isSequenceNum = "1";
                invoiceEntryBO.setSequenceNumInfo(StringUtils.defaultIfBlank(verifySequenceResultInfo.getMsg(),""));
            }else{
                isSequenceNum = "2";
            }

            //是否通过会计平台个人发票关联校验【购方名称】
            InvoiceVO.VerifyResultInfo verifyBuyerNameResultInfo = map.get("verifyBuyerName");
            if(null != verifyBuyerNameResultInfo){
                // An entry under verifyBuyerName or verifyBuyerTaxNo means that check did not pass
                // ("0"). Its absence means it passed ("1").
                isPassVerifyBuyerName="0";
            }else{
                isPassVerifyBuyerName="1";
            }

            //是否通过会计平台个人发票关联校验【购方税号】
            InvoiceVO.VerifyResultInfo verifyBuyerTaxNoResultInfo = map.get("verifyBuyerTaxNo");
            if(null != verifyBuyerTaxNoResultInfo){
                isPassVerifyBuyerTaxNo="0";
            }else{
                isPassVerifyBuyerTaxNo="1";
            }

        }
        //如果非增值税票，则置空
        if(!InvoiceUtils.VATINVOICE.contains(invoiceVO.getInvoiceType())){
            // For any invoice type outside InvoiceUtils.VATINVOICE, both buyer check results
            // become empty strings, whatever the verify results said.
            isPassVerifyBuyerName="";
            isPassVerifyBuyerTaxNo="";
        }

        // For personal invoices the buyer check fields are not written at all. The sequence number
        // is always written.
        if(!invoiceVO.isPersonFlag()){
            //是否通过会计平台个人发票关联校验【购方名称】
            invoiceEntryBO.setPassVerifyBuyerName(isPassVerifyBuyerName);
            //是否通过会计平台个人发票关联校验【购方税号】
            invoiceEntryBO.setPassVerifyBuyerTaxNo(isPassVerifyBuyerTaxNo);
        }

        invoiceEntryBO.setSequenceNum(isSequenceNum);
    }

    /**
     * 产生发票关联表或明细表ID
     * @param entryName  entry的名称
     * @param length entry所需要id的长度
     * @return
     */
    private long[] createEntryIds(String entryName, int length) {
        // Asks the ORM for a batch of length long ids under the given entity name. The returned
        // array is used index by index in process.
        long[] ids = ORM.create().genLongIds(entryName, length);
        return ids;
    }

    /**
     * Must be called before process to reach the built headers, because each header copies the
     * value at build time.
     */
    public void setSupplement(boolean supplement) {
        isSupplement = supplement;
    }

    /**
     * Like setSupplement, the value is copied into each header as it is built, so it has to be set
     * before process runs.
     */
    public void setMapExpenseItem(boolean mapExpenseItem) {
        isMapExpenseItem = mapExpenseItem;
    }


}
