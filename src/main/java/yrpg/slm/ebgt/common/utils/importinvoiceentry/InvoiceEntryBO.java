/*
 * Holds one imported invoice entry as a mutable bean: fields for codes, amounts, dates, travel
 * details and flags, each with a getter and setter, plus a list of item entries and a map of
 * custom fields. Most accessors store and return values unchanged. A few apply rules: the invoice
 * date reads as null for type "14", a missing date reads as the current time when fetched for
 * sorting, a null tax rate is stored as zero, and a null red flag is reset to "0" when read. No
 * call order is required beyond setting a value before reading it.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * No constructor is declared, so instances come from the implicit no-argument constructor with
 * each field at its initializer or Java default. equals and hashCode are not overridden, so two
 * entries with identical data are still distinct keys in sets and maps.
 */
public class InvoiceEntryBO {

    private static final long serialVersionUID = 1L;

    /**
     * A Long, so it is null until assigned, and toString then prints "entryId=null".
     */
    private Long entryId;

    // 票据类型
    private String invoiceType;

    // 发票代码
    private String invoiceCode;

    // 发票号
    private String invoiceNo;

    // 票据日期
    private Date invoiceDate;

    // 价税合计
    private BigDecimal totalAmount;

    // 税率
    private BigDecimal taxRate;
    // 税额
    private BigDecimal taxAmount;

    // 乘机人
    private String passengerName;
    // 是否冲抵
    private Boolean isOffset;
    // 冲抵金额
    private BigDecimal offsetAmount;
    // 进出金额
    private BigDecimal inOutAmount;
    // 校验信息
    private String validateMessage;
    // 开票单位
    private String buyerOrgName;
    // 出票单位
    private String makeOutCompanyName;
    // 报销次数
    private Integer invoiceCount;
    // 备注(电子行程单备注1)
    private String remarkInvoice;
    // 是否云推
    private Boolean isFromInvoiceCloud;
    // 电子行程单序列号
    private String serialNo;
    // 开票单位ID
    private Long buyerOrgId;

    // 民航发展基金
    private BigDecimal airportConstructionFee;

    /**
     * Kept as a String apart from taxRate; setting either one leaves the other as it was.
     */
    private String allTaxRate;

    /**
     * Stored independently of passVerifyBuyerTaxNo; no setter copies a value from one to the
     * other.
     */
    private String buyerTaxNo;
    private String salerTaxNo;
    /**
     * These two strings are separate from startCity/destCity and startProvince/destProvince; no
     * accessor fills one pair from another.
     */
    private String from;
    private String to;

    // 0 待查验 1验证 2 去重
    private String checkStatus;

    private String seatGrade;

    private String startCity;
    private String destCity;
    private String startProvince;
    private String destProvince;
    /**
     * Held exactly as set; it is not computed here from totalAmount minus taxAmount, so the three
     * amounts can disagree if a caller sets them inconsistently.
     */
    private BigDecimal invoiceNoTaxAmount;
    private String transportNote;

    // 变更标识
    private String invoiceIsChange;
    // 客票变更
    private String ticketChanges;

    /**
     * sequenceNum, sequenceNumInfo and the numeric uploadSeq are three independent fields; none is
     * derived from the others.
     */
    private String sequenceNum;

    // 航班号
    private String flightTrainNums;

    // 车牌票 车牌号
    private String vehPlate;

    // 开具时间
    private Date billCreateTime;
    // 开票单名称
    private String passVerifyBuyerName;
    // 开票单税号
    private String passVerifyBuyerTaxNo;

    /**
     * A String rather than a Boolean, so its values are compared as text by callers and are not
     * interpreted here.
     */
    private String personalInvoice;
    // 发票币种ID
    private long invoiceCurrencyId;
    // 商品名（简写字段）菜品/开始日期/座位等/行驶时间
    private String invoiceGoodsName;
    // 商品税收分类编码
    private String invoiceAllTaxCode;
    //购买方证件号
    private String customerIDNumber;
    // 民航发展基金合计
    private BigDecimal airConstFee;
    // 其他税合计
    private BigDecimal otherTotalTaxAmount;

    // 保费
    private BigDecimal insurancePremium;

    //红票标识，0蓝票
    private String red = "0";

    /**
     * Primitive, so it reads false until set; unlike the Boolean fields it can never be null.
     */
    private boolean xbrl;

    /**
     * The accessors are isSupplement/setSupplement, so bean tools see the property as
     * "supplement", not "isSupplement".
     */
    private boolean isSupplement;


    /**
     * As with isSupplement, the bean property name is "mapExpenseItem" because the accessors drop
     * the "is" prefix.
     */
    private boolean isMapExpenseItem;

    /**
     * Null until setRegion is called; getRegionByFlag neither reads nor writes this field.
     */
    private Integer region;

    /**
     * A Long that stays null until set, independent of the string sequence fields.
     */
    private Long uploadSeq;

    private String sequenceNumInfo;

    /**
     * Defaults to false, so an entry reads as non-deductible unless a caller sets it.
     */
    private boolean canBeDeduction;

    /**
     * Starts as an empty list, so a fresh entry never returns null here; setInvoiceItemEntryBOs
     * can still replace it with null or with a shared list.
     */
    private List<InvoiceItemEntryBO> invoiceItemEntryBOs = new ArrayList<>();
    /**
     * Both dates are stored as given; nothing checks that startDate precedes endDate, and neither
     * affects invoiceDate or getInvoiceDateForSort.
     */
    private Date startDate;
    private Date endDate;
    private String buyerAddressPhone;
    private String city;

    /**
     * Kept apart from totalAmount and taxAmount; no accessor adds it into any total.
     */
    private BigDecimal fuelSurcharge;

    /**
     * Times such as airTime, trainTime and travelDate are plain strings, so no parsing or format
     * check happens in this class.
     */
    private String airTime;

    private String endorsement;

    private String businessType;

    private String trainTime;

    private String travelDate;

    private String blockChain;

    /**
     * Accessors are isLinkageDetail/setLinkageDetail, giving the bean property "linkageDetail".
     */
    private boolean isLinkageDetail;

    // 上车时间
    private String timeGetOn;

    // 下车时间
    private String timeGetOff;

    /**
     * Stored as a String, not a Date, so it is not converted or compared here.
     */
    private String dueDate;

    /**
     * Held as set; no accessor derives it from totalAmount or the offset amounts.
     */
    private BigDecimal oriBalanceAmount;


    /**
     * Read through getMutiReimburse rather than an "is" method; the bean property is
     * "mutiReimburse".
     */
    private boolean isMutiReimburse;


    /**
     * A Long, null until set; nothing here links it to entryId.
     */
    private Long billingPoolId;

    /**
     * Independent of isMutiReimburse; setting one flag leaves the other unchanged, and this field
     * does not appear in toString.
     */
    private boolean canCloseMultiReimburse;
    //收票来源,0 单据 1 原始凭证
    private String invoiceFrom;


    /**
     * Null until set and, like isLinkageDetail, not included in toString output.
     */
    private Long country;

    /**
     * Created once and never reassigned, since no setter exists; callers add values by putting
     * into the map that getCustomFields returns.
     */
    private Map<String, Object> customFields = new HashMap<>();

    /**
     * Unlike customFields it has no initializer, so getThirdPartFieldMap returns null until a map
     * is set.
     */
    private Map<String, Object> thirdPartFieldMap;

    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    /**
     * Returns the live map itself, so entries a caller puts or removes change this object's state
     * directly; it is never null.
     */
    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    /**
     * Reads the primitive flag, so it is false unless setLinkageDetail(true) was called.
     */
    public boolean isLinkageDetail() {
        return isLinkageDetail;
    }

    public void setLinkageDetail(boolean linkageDetail) {
        isLinkageDetail = linkageDetail;
    }

    public String getBlockChain() {
        return blockChain;
    }

    public void setBlockChain(String blockChain) {
        this.blockChain = blockChain;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getEndorsement() {
        return endorsement;
    }

    public void setEndorsement(String endorsement) {
        this.endorsement = endorsement;
    }

    /**
     * @return the airportConstructionFee
     */
    public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    /**
     * @param airportConstructionFee the airportConstructionFee to set
     */
    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    /**
     * @return the entryId
     */
    public Long getEntryId() {
        return entryId;
    }

    /**
     * @param entryId the entryId to set
     */
    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    /**
     * @return the invoiceType
     */
    public String getInvoiceType() {
        return invoiceType;
    }

    /**
     * @param invoiceType the invoiceType to set
     */
    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * @return the invoiceCode
     */
    public String getInvoiceCode() {
        return invoiceCode;
    }

    /**
     * @param invoiceCode the invoiceCode to set
     */
    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    /**
     * @return the invoiceNo
     */
    public String getInvoiceNo() {
        return invoiceNo;
    }

    /**
     * @param invoiceNo the invoiceNo to set
     */
    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    /**
     * @return the invoiceDate
     */
    public Date getInvoiceDate() {
        // The check reads the type through getInvoiceType and compares the constant first, so a
        // null type simply falls through to the stored date. For type "14" the stored date is kept
        // in the field and still shows in toString and getInvoiceDateForSort, even though this
        // getter returns null.
        if ("14".equals(getInvoiceType())) {
            return null;
        }
        return invoiceDate;
    }


    /**
     * Reads the field directly, so it ignores the type-"14" rule in getInvoiceDate. A null date
     * becomes a new Date of the current moment on each call, so an undated entry sorts as the
     * newest, and two undated entries may compare a few milliseconds apart between calls.
     */
    public Date getInvoiceDateForSort() {
        if (invoiceDate == null) {
            return new Date();
        }
        return invoiceDate;
    }

    /**
     * @param invoiceDate the invoiceDate to set
     */
    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    /**
     * @return the totalAmount
     */
    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    /**
     * @param totalAmount the totalAmount to set
     */
    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    /**
     * @return the taxRate
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    /**
     * @param taxRate the taxRate to set
     */
    public void setTaxRate(BigDecimal taxRate) {
        // Only this setter guards against null; an entry whose setter was never called still
        // returns null from getTaxRate. After setTaxRate(null) the getter returns BigDecimal.ZERO
        // with scale 0, which equals() treats as different from 0.00, so compare rates with
        // compareTo.
        this.taxRate = taxRate == null ? BigDecimal.ZERO : taxRate;
    }

    /**
     * @return the taxAmount
     */
    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    /**
     * @param taxAmount the taxAmount to set
     */
    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    /**
     * @return the passengerName
     */
    public String getPassengerName() {
        return passengerName;
    }

    /**
     * @param passengerName the passengerName to set
     */
    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    /**
     * @return the isOffset
     */
    public Boolean getIsOffset() {
        // Returns the Boolean as stored, possibly null; writing if (getIsOffset()) unboxes it and
        // throws NullPointerException when the flag was never set.
        return isOffset;
    }

    /**
     * @param isOffset the isOffset to set
     */
    public void setIsOffset(Boolean isOffset) {
        this.isOffset = isOffset;
    }

    /**
     * @return the offsetAmount
     */
    public BigDecimal getOffsetAmount() {
        return offsetAmount;
    }

    /**
     * @param offsetAmount the offsetAmount to set
     */
    public void setOffsetAmount(BigDecimal offsetAmount) {
        this.offsetAmount = offsetAmount;
    }

    /**
     * @return the inOutAmount
     */
    public BigDecimal getInOutAmount() {
        return inOutAmount;
    }

    /**
     * @param inOutAmount the inOutAmount to set
     */
    public void setInOutAmount(BigDecimal inOutAmount) {
        this.inOutAmount = inOutAmount;
    }

    /**
     * @return the validateMessage
     */
    public String getValidateMessage() {
        return validateMessage;
    }

    /**
     * @param validateMessage the validateMessage to set
     */
    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    /**
     * @return the buyerOrgName
     */
    public String getBuyerOrgName() {
        return buyerOrgName;
    }

    /**
     * @param buyerOrgName the buyerOrgName to set
     */
    public void setBuyerOrgName(String buyerOrgName) {
        this.buyerOrgName = buyerOrgName;
    }

    /**
     * @return the makeOutCompanyName
     */
    public String getMakeOutCompanyName() {
        return makeOutCompanyName;
    }

    /**
     * @param makeOutCompanyName the makeOutCompanyName to set
     */
    public void setMakeOutCompanyName(String makeOutCompanyName) {
        this.makeOutCompanyName = makeOutCompanyName;
    }

    public Integer getInvoiceCount() {
        return invoiceCount;
    }

    /**
     * An Integer, so it stays null rather than zero until set.
     */
    public void setInvoiceCount(Integer invoiceCount) {
        this.invoiceCount = invoiceCount;
    }

    public String getRemarkInvoice() {
        return remarkInvoice;
    }

    public void setRemarkInvoice(String remarkInvoice) {
        this.remarkInvoice = remarkInvoice;
    }


    /**
     * @return the isFromInvoiceCloud
     */
    public Boolean getIsFromInvoiceCloud() {
        return isFromInvoiceCloud;
    }


    /**
     * @param isFromInvoiceCloud the isFromInvoiceCloud to set
     */
    public void setIsFromInvoiceCloud(Boolean isFromInvoiceCloud) {
        this.isFromInvoiceCloud = isFromInvoiceCloud;
    }


    /**
     * @return the serialNo
     */
    public String getSerialNo() {
        return serialNo;
    }


    /**
     * @param serialNo the serialNo to set
     */
    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }


    public Long getBuyerOrgId() {
        return buyerOrgId;
    }


    public void setBuyerOrgId(Long buyerOrgId) {
        this.buyerOrgId = buyerOrgId;
    }

    /**
     * Returns the stored list itself, so adding items through it changes this entry without
     * calling the setter.
     */
    public List<InvoiceItemEntryBO> getInvoiceItemEntryBOs() {
        return invoiceItemEntryBOs;
    }

    /**
     * Stores the reference as given with no copy or null check; later changes to the caller's list
     * show up here, and passing null makes the getter return null.
     */
    public void setInvoiceItemEntryBOs(List<InvoiceItemEntryBO> invoiceItemEntryBOs) {
        this.invoiceItemEntryBOs = invoiceItemEntryBOs;
    }

    public String getAllTaxRate() {
        return allTaxRate;
    }

    public void setAllTaxRate(String allTaxRate) {
        this.allTaxRate = allTaxRate;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }


    public String getStartCity() {
        return startCity;
    }

    public void setStartCity(String startCity) {
        this.startCity = startCity;
    }

    public String getDestCity() {
        return destCity;
    }

    public void setDestCity(String destCity) {
        this.destCity = destCity;
    }

    public String getStartProvince() {
        return startProvince;
    }

    public void setStartProvince(String startProvince) {
        this.startProvince = startProvince;
    }

    public String getDestProvince() {
        return destProvince;
    }

    public void setDestProvince(String destProvince) {
        this.destProvince = destProvince;
    }

    /**
     * May return null, because the field has no default.
     */
    public Map<String, Object> getThirdPartFieldMap() {
        return thirdPartFieldMap;
    }

    public void setThirdPartFieldMap(Map<String, Object> thirdPartFieldMap) {
        this.thirdPartFieldMap = thirdPartFieldMap;
    }
    /**
     * @return the invoiceNoTaxAmount
     */
    public BigDecimal getInvoiceNoTaxAmount() {
        return invoiceNoTaxAmount;
    }

    /**
     * @param invoiceNoTaxAmount the invoiceNoTaxAmount to set
     */
    public void setInvoiceNoTaxAmount(BigDecimal invoiceNoTaxAmount) {
        this.invoiceNoTaxAmount = invoiceNoTaxAmount;
    }

    /**
     * @return the transportNote
     */
    public String getTransportNote() {
        return transportNote;
    }

    /**
     * @param transportNote the transportNote to set
     */
    public void setTransportNote(String transportNote) {
        this.transportNote = transportNote;
    }

    public String getInvoiceIsChange() {
        return invoiceIsChange;
    }

    public void setInvoiceIsChange(String invoiceIsChange) {
        this.invoiceIsChange = invoiceIsChange;
    }

    public String getTicketChanges() {
        return ticketChanges;
    }

    public void setTicketChanges(String ticketChanges) {
        this.ticketChanges = ticketChanges;
    }

    public String getSequenceNum() {
        return sequenceNum;
    }

    public void setSequenceNum(String sequenceNum) {
        this.sequenceNum = sequenceNum;
    }

    public String getFlightTrainNums() {
        return flightTrainNums;
    }

    public void setFlightTrainNums(String flightTrainNums) {
        this.flightTrainNums = flightTrainNums;
    }

    public Date getBillCreateTime() {
        return billCreateTime;
    }

    public void setBillCreateTime(Date billCreateTime) {
        this.billCreateTime = billCreateTime;
    }

    public String getPassVerifyBuyerName() {
        return passVerifyBuyerName;
    }

    public void setPassVerifyBuyerName(String passVerifyBuyerName) {
        this.passVerifyBuyerName = passVerifyBuyerName;
    }

    public String getPassVerifyBuyerTaxNo() {
        return passVerifyBuyerTaxNo;
    }

    public void setPassVerifyBuyerTaxNo(String passVerifyBuyerTaxNo) {
        this.passVerifyBuyerTaxNo = passVerifyBuyerTaxNo;
    }

    public String getPersonalInvoice() {
        return personalInvoice;
    }

    public void setPersonalInvoice(String personalInvoice) {
        this.personalInvoice = personalInvoice;
    }

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    /**
     * Primitive long, so it returns 0 when no currency was set, not null.
     */
    public long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public String getInvoiceGoodsName() {
        return invoiceGoodsName;
    }

    public void setInvoiceGoodsName(String invoiceGoodsName) {
        this.invoiceGoodsName = invoiceGoodsName;
    }

    public String getInvoiceAllTaxCode() {
        return invoiceAllTaxCode;
    }

    public void setInvoiceAllTaxCode(String invoiceAllTaxCode) {
        this.invoiceAllTaxCode = invoiceAllTaxCode;
    }

    public String getCustomerIDNumber() {
        return customerIDNumber;
    }

    public void setCustomerIDNumber(String customerIDNumber) {
        this.customerIDNumber = customerIDNumber;
    }

    public BigDecimal getAirConstFee() {
        return airConstFee;
    }

    public void setAirConstFee(BigDecimal airConstFee) {
        this.airConstFee = airConstFee;
    }

    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    public String getRed() {
        // Reading the flag also repairs it: a null set through setRed is replaced by "0" and kept.
        // For example, after setRed(null), toString prints red='null'; after one getRed() call it
        // prints red='0'.
        if (red == null) {
            red = "0";
        }
        return red;
    }

    /**
     * Accepts null without change; the default "0" comes back only when getRed is next called.
     */
    public void setRed(String red) {
        this.red = red;
    }

    public boolean isXbrl() {
        return xbrl;
    }

    public void setXbrl(boolean xbrl) {
        this.xbrl = xbrl;
    }

    public void setRegion(Integer region) {
        this.region = region;
    }

    public Integer getRegion() {
        return region;
    }

    /**
     * Depends only on the argument, not on the region field. The null check runs first, so the ==
     * 2 comparison, which unboxes to int and compares by value, never sees null. Traced: null
     * gives 1, 2 gives 1, and 0, 1 or 3 give 2.
     */
    public Integer getRegionByFlag(Integer internationalFlag) {
        return internationalFlag == null
                || internationalFlag == 2 ?
                1 : 2;
    }

    public boolean isSupplement() {
        return isSupplement;
    }

    public void setSupplement(boolean supplement) {
        isSupplement = supplement;
    }

    public boolean isMapExpenseItem() {
        return isMapExpenseItem;
    }

    public void setMapExpenseItem(boolean mapExpenseItem) {
        isMapExpenseItem = mapExpenseItem;
    }

    public Long getUploadSeq() {
        return uploadSeq;
    }

    public void setUploadSeq(Long uploadSeq) {
        this.uploadSeq = uploadSeq;
    }

    public String getSequenceNumInfo() {
        return sequenceNumInfo;
    }

    public void setSequenceNumInfo(String sequenceNumInfo) {
        this.sequenceNumInfo = sequenceNumInfo;
    }

    public boolean isCanBeDeduction() {
        return canBeDeduction;
    }

    public void setCanBeDeduction(boolean canBeDeduction) {
        this.canBeDeduction = canBeDeduction;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    public String getAirTime() {
        return airTime;
    }

    public void setAirTime(String airTime) {
        this.airTime = airTime;
    }

    public String getTimeGetOn() {
        return timeGetOn;
    }

    public void setTimeGetOn(String timeGetOn) {
        this.timeGetOn = timeGetOn;
    }

    public String getTimeGetOff() {
        return timeGetOff;
    }

    public void setTimeGetOff(String timeGetOff) {
        this.timeGetOff = timeGetOff;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setOriBalanceAmount(BigDecimal oriBalanceAmount) {
        this.oriBalanceAmount = oriBalanceAmount;
    }

    public BigDecimal getOriBalanceAmount() {
        return oriBalanceAmount;
    }

    public void setBillingPoolId(Long billingPoolId) {
        this.billingPoolId = billingPoolId;
    }

    public Long getBillingPoolId() {
        return billingPoolId;
    }

    /**
     * Paired with getMutiReimburse, which uses the "get" prefix for this primitive boolean.
     */
    public void setMutiReimburse(boolean mutiReimburse) {
        isMutiReimburse = mutiReimburse;
    }

    /**
     * Returns false until setMutiReimburse(true) is called.
     */
    public boolean getMutiReimburse() {
        return isMutiReimburse;
    }

    public void setInvoiceFrom(String invoiceFrom) {
        this.invoiceFrom = invoiceFrom;
    }

    public String getInvoiceFrom() {
        return invoiceFrom;
    }

    @Override
    public String toString() {
        // Builds the text from raw fields, not getters, so invoiceDate shows for type "14" and red
        // can print null. It includes the item list through each element's toString, so the output
        // grows with the item count. country, isLinkageDetail and canCloseMultiReimburse are not
        // printed.
        return "InvoiceEntryBO{" +
                "entryId=" + entryId +
                ", invoiceType='" + invoiceType + '\'' +
                ", invoiceCode='" + invoiceCode + '\'' +
                ", invoiceNo='" + invoiceNo + '\'' +
                ", invoiceDate=" + invoiceDate +
                ", totalAmount=" + totalAmount +
                ", taxRate=" + taxRate +
                ", taxAmount=" + taxAmount +
                ", passengerName='" + passengerName + '\'' +
                ", isOffset=" + isOffset +
                ", offsetAmount=" + offsetAmount +
                ", inOutAmount=" + inOutAmount +
                ", validateMessage='" + validateMessage + '\'' +
                ", buyerOrgName='" + buyerOrgName + '\'' +
                ", makeOutCompanyName='" + makeOutCompanyName + '\'' +
                ", invoiceCount=" + invoiceCount +
                ", remarkInvoice='" + remarkInvoice + '\'' +
                ", isFromInvoiceCloud=" + isFromInvoiceCloud +
                ", serialNo='" + serialNo + '\'' +
                ", buyerOrgId=" + buyerOrgId +
                ", airportConstructionFee=" + airportConstructionFee +
                ", allTaxRate='" + allTaxRate + '\'' +
                ", buyerTaxNo='" + buyerTaxNo + '\'' +
                ", salerTaxNo='" + salerTaxNo + '\'' +
                ", from='" + from + '\'' +
                ", to='" + to + '\'' +
                ", checkStatus='" + checkStatus + '\'' +
                ", seatGrade='" + seatGrade + '\'' +
                ", startCity='" + startCity + '\'' +
                ", destCity='" + destCity + '\'' +
                ", startProvince='" + startProvince + '\'' +
                ", destProvince='" + destProvince + '\'' +
                ", invoiceNoTaxAmount=" + invoiceNoTaxAmount +
                ", transportNote='" + transportNote + '\'' +
                ", invoiceIsChange='" + invoiceIsChange + '\'' +
                ", ticketChanges='" + ticketChanges + '\'' +
                ", sequenceNum='" + sequenceNum + '\'' +
                ", flightTrainNums='" + flightTrainNums + '\'' +
                ", vehPlate='" + vehPlate + '\'' +
                ", billCreateTime=" + billCreateTime +
                ", passVerifyBuyerName='" + passVerifyBuyerName + '\'' +
                ", passVerifyBuyerTaxNo='" + passVerifyBuyerTaxNo + '\'' +
                ", personalInvoice='" + personalInvoice + '\'' +
                ", invoiceCurrencyId=" + invoiceCurrencyId +
                ", invoiceGoodsName='" + invoiceGoodsName + '\'' +
                ", invoiceAllTaxCode='" + invoiceAllTaxCode + '\'' +
                ", customerIDNumber='" + customerIDNumber + '\'' +
                ", airConstFee=" + airConstFee +
                ", otherTotalTaxAmount=" + otherTotalTaxAmount +
                ", insurancePremium=" + insurancePremium +
                ", red='" + red + '\'' +
                ", xbrl=" + xbrl +
                ", isSupplement=" + isSupplement +
                ", isMapExpenseItem=" + isMapExpenseItem +
                ", region=" + region +
                ", uploadSeq=" + uploadSeq +
                ", sequenceNumInfo='" + sequenceNumInfo + '\'' +
                ", canBeDeduction=" + canBeDeduction +
                ", invoiceItemEntryBOs=" + invoiceItemEntryBOs +
                ", thirdPartFieldMap=" + thirdPartFieldMap +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", buyerAddressPhone='" + buyerAddressPhone + '\'' +
                ", city='" + city + '\'' +
                ", fuelSurcharge=" + fuelSurcharge +
                ", airTime='" + airTime + '\'' +
                ", endorsement='" + endorsement + '\'' +
                ", businessType='" + businessType + '\'' +
                ", trainTime='" + trainTime + '\'' +
                ", travelDate='" + travelDate + '\'' +
                ", blockChain='" + blockChain + '\'' +
                ", customFields='" + customFields + '\'' +
                ", timeGetOn='" + timeGetOn + '\'' +
                ", timeGetOff='" + timeGetOff + '\'' +
                ", dueDate='" + dueDate + '\'' +
                ", oriBalanceAmount='" + oriBalanceAmount + '\'' +
                ", billingPoolId='" + billingPoolId + '\'' +
                ", isMutiReimburse='" + isMutiReimburse + '\'' +
                ", invoiceFrom='" + invoiceFrom + '\'' +
                '}';
    }

    /**
     * Another free-text time string, stored and returned without parsing.
     */
    public String getTrainTime() {
        return trainTime;
    }

    public void setTrainTime(String trainTime) {
        this.trainTime = trainTime;
    }

    public String getTravelDate() {
        return travelDate;
    }

    public void setTravelDate(String travelDate) {
        this.travelDate = travelDate;
    }

    /**
     * Returns false until setCanCloseMultiReimburse(true) is called; getMutiReimburse does not
     * read it.
     */
    public boolean isCanCloseMultiReimburse() {
        return canCloseMultiReimburse;
    }

    public void setCanCloseMultiReimburse(boolean canCloseMultiReimburse) {
        this.canCloseMultiReimburse = canCloseMultiReimburse;
    }

}
