/*
 * Holds one invoice record as a mutable bean. It covers seller and buyer details, money amounts,
 * check and deduction state, and travel-ticket data such as flights, trains, seats and stations,
 * all behind plain getters and setters with no validation or derivation. Two nested static classes
 * carry structured sub-values: StationPosition for the departure and destination fields, and
 * VerifyResultInfo for the verify-result list. The nested CheckStatus enum maps three constants to
 * the String codes "1", "2" and "3". Setters store the given references directly, so lists, maps,
 * dates and nested objects stay shared with the caller, and toString joins most fields into one
 * debugging string.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Declares no constructor, so Java supplies a public no-argument one. Every field then starts at
 * its default: null for objects and wrapper types, and false for the four primitive booleans
 * personFlag, isBlockchain, isMutiReimburse and canCloseMultiReimburse.
 */
public class InvoiceVO
{

    private String   salerName;

    /**
     * Kept as a String, unlike the BigDecimal amount fields, so this class does no parsing or
     * rounding on it. Any arithmetic must convert it first, and a null or non-numeric value
     * reaches the caller unchanged.
     */
    private String   invoiceMoney;

    private String   proxyMark;

    private String   downloadUrl;      // 自动下载路径

    private String   remark;

    /**
     * Integer rather than int, so an unset flag reads as null, which is distinct from 0. Unboxing
     * it into an int without a null check throws NullPointerException.
     */
    private Integer  authenticateFlag; // 认证标识：1、已认证；0、未认
                                        // 证；

    private String   payee;

    /**
     * Has the same type as CheckStatus.getValue(), which yields "1", "2" or "3", so those codes
     * can be stored here directly. Nothing in this class limits the field to them, though.
     */
    private String   checkStatus;

    private String   salerTaxNo;       //销方的纳税人识别号

    /**
     * Stored apart from the type field further down; setting one never changes the other.
     */
    private String   invoiceType;      // 规范化后的类型，申请报销管理自身的类型编码

    private String   invoiceNo; //发票号码

    private String   buyerAddressPhone; // 购方详细地址电话

    private String   salerAccount;

    private String   originalGraphUrl;

    /**
     * Set independently of taxAmount and totalAmount, and no method here derives or cross-checks
     * them. For example, amount 100.00 plus taxAmount 13.00 matches a totalAmount of 113.00 only
     * if the caller sets all three that way.
     */
    private BigDecimal amount;            // 不含税金额

    private String   buyerTaxNo; // 购方纳税人识别号

    private String   validateMessage;

    private String   drawer;

    private String   reviewer;          // 复核人

    /**
     * java.util.Date is mutable, and the getter returns this same reference. Calling setTime on
     * the returned object therefore changes the stored invoice date as well.
     */
    private Date     invoiceDate; //开票日期

    private String   buyerName;

    private String   invoiceCode;

    private String   serialNo;

    private String   checkCode;

    /**
     * Integer wrapper, so it may be null as well as any numeric value; no range is enforced.
     */
    private Integer  checkFlag;

    private BigDecimal totalAmount;     // 价税合计

    private String   salerAddressPhone; // 销方详细地址电话

    private String   checkTime;

    private String   buyerAccount;      // 购方详细地址电话开户行

    private String   authenticateTime;

    private String   snapshotUrl;       // 截图url

    private BigDecimal taxAmount;         // 发票模型的税额之和

    private String   totalAmountCn;     // 价税合计中文大写（表单上面）

    private String   invoiceStatus;

    private String   expenseStatus;

    private String   passengerName;     // 乘机人姓名

    private BigDecimal airportConstructionFee; // 机建费

    private BigDecimal fuelSurcharge;          // 燃油费

    private BigDecimal otherTotalTaxAmount;    // 其他

    private BigDecimal insurancePremium;

    private String   fillingUnit;

    private String   trip;              // 行程单号

    private String   taxPaidProofNo;    // 完税凭证号码

    /**
     * No scale is imposed. A rate set as 0.13 and one set as 0.130 are unequal under
     * BigDecimal.equals, though compareTo returns 0 for them, so comparisons should use compareTo.
     */
    private BigDecimal taxRate;           // 税率

    private String   timeGetOn;

    private String   timeGetOff;

    private String   mileage;

    private String   seatGrade; // 票等级

    private String   seatGradeName;

    /**
     * Held by reference and shared with whoever set it. Its province and city are separate from
     * the top-level province and city fields, and no code here keeps them in step.
     */
    private StationPosition destinationPosition; // 目的地

    private StationPosition departurePosition; // 出发地

    private String   province;          // 省份

    private String   city;              // 城市名称

    private String   isRevise;          // 是否改签

    private String   ticketChanges;     // 原票变更

    private String   flightNum;         // 航班

    private String   trainNum;          // 列车

    private Date     billCreateTime;    // 订单的创建时间

    /**
     * Primitive boolean, so it can never be null; it is false until setPersonFlag(true) is called.
     */
    private boolean  personFlag;        // 该票是否属于个人

    private String   customerIdentityNum; // 身份证号

    private String   cardNumber;        // 网约车身份证号

    // 项目明细
    private List<InvoiceItemVO> items = null;

    /**
     * Values are typed only as Object, so readers must cast each one. The map passed to the setter
     * is stored as is, and the field stays null until set.
     */
    private Map<String, Object> thirdpartFieldMap;

    // 用户校验结果
    private List<VerifyResultInfo> verifyResult;

    // 发票种类字段 0普票1专票 外部自动审单外部包括航意险行程单等发票 3是出租车发票 4是发票小助手
    private String type;

    private String xbrlUrl;   // 财务涉税字段

    // 国际化标志位
    private Integer internationalFlag;

    // 打印次数
    private String printNum;

    // 纸质发票的发票票号
    private String number;
    
    //下单上传序列号 客户端本地创建
    private Long uploadSeq;

    // 是否可抵扣；true表示可抵扣，false表示不可以抵扣
    private String  canBeDeduction;
    
    // 增值税发票是否勾选抵扣
    private String  deductionFlag; 
    
    // 行程日期
    private Date startDate;
    
    /**
     * Like startDate, a mutable Date shared by reference through its getter and setter, with no
     * check that it falls on or after startDate.
     */
    private Date endDate;
    
    //行程时间
    private String airTime;
    
    private String place;
    
    //背书
    private String endorsement;
    //行程信息
    private String trainTime;
    //乘车日期  目前火车票用  火车票的乘车日期可能不是同一日期
    private String travelDate;
    
    // 单据类型  0汇率  1折扣率  2国家
    private String  businessType;
    
    // 区块链信息
    private String blockChain;
    
    //区块链标识
    private boolean isBlockchain;
    //  外币发票  币种ID
    private Long  currencyId;
    
    //  外币发票 币种 
    private String    currencyName;
    
    // 出票方名称
    private String invoicingPartyName;
    
    // 到期日期
    private String dueDate;
    //流程池的id
    private Long billingPoolId;
    //原币余额
    private BigDecimal oriBalanceAmount;
    //来源
    private String invoiceFrom;
    //是否为多次报销
    private boolean  isMutiReimburse;
    //是否为可多次报销flag 
    private boolean canCloseMultiReimburse;

    /**
     * Long wrapper, so null means not set. It is not appended in toString, so it never shows in
     * that output.
     */
    private Long country;
    
    
    
    
    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    public void setInvoiceFrom(String invoiceFrom) {
		this.invoiceFrom = invoiceFrom;
	}
	public String getInvoiceFrom() {
		return invoiceFrom;
	}

	/**
	 * With getMutiReimburse this pair forms the JavaBeans property mutiReimburse, without the is
	 * prefix that the field name carries.
	 */
	public void setMutiReimburse(boolean isMutiReimburse) {
		this.isMutiReimburse = isMutiReimburse;
	}

	/**
	 * Uses a get prefix on a primitive boolean and returns false until setMutiReimburse(true) is
	 * called.
	 */
	public boolean getMutiReimburse() {
		return isMutiReimburse;
	}

	/**
	 * Stores the caller's BigDecimal as is; it can be null, and this class does no scaling or
	 * rounding on it.
	 */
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
    
    public String getBlockChain() {
		return blockChain;
	}
	
	public void setBlockChain(String blockChain) {
		this.blockChain = blockChain;
	}
	
	/**
	 * With setBlockchain this gives the bean property blockchain. That is a different property
	 * from blockChain, the String served by getBlockChain and setBlockChain, even though the names
	 * differ only in letter case.
	 */
	public boolean isBlockchain() {
		return isBlockchain;
	}
	
	public void setBlockchain(boolean isBlockchain) {
		this.isBlockchain = isBlockchain;
	}
	
	public String getEndorsement() {
		return endorsement;
	}
	
	public void setEndorsement(String endorsement) {
		this.endorsement = endorsement;
	}
	
	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	/**
	 * Returns the same deductionFlag String as getDeductionFlag. Despite the is prefix it yields a
	 * String, which is null until setDeductionFlag is called.
	 */
	public String  isDeductionFlag() {
		return deductionFlag;
	}
	
	/**是否可以抵扣标识**/
	public String getCanBeDeduction() {
		return canBeDeduction;
	}

	/**
	 * Takes any String. Nothing here restricts it to a true/false text, so callers comparing it
	 * must handle null and other values themselves.
	 */
	public void setCanBeDeduction(String canBeDeduction) {
		this.canBeDeduction = canBeDeduction;
	}
	
	public String getDeductionFlag() {
		return deductionFlag;
	}
	
	public void setDeductionFlag(String deductionFlag) {
		this.deductionFlag = deductionFlag;
	}
	
	public BigDecimal getAirportConstructionFee() {
        return airportConstructionFee;
    }

    public void setAirportConstructionFee(BigDecimal airportConstructionFee) {
        this.airportConstructionFee = airportConstructionFee;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getInvoiceMoney() {
        return invoiceMoney;
    }

    public void setInvoiceMoney(String invoiceMoney) {
        this.invoiceMoney = invoiceMoney;
    }

    public String getProxyMark() {
        return proxyMark;
    }

    public void setProxyMark(String proxyMark) {
        this.proxyMark = proxyMark;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Integer getAuthenticateFlag() {
        return authenticateFlag;
    }

    public void setAuthenticateFlag(Integer authenticateFlag) {
        this.authenticateFlag = authenticateFlag;
    }

    public String getPayee() {
        return payee;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    public String getOriginalGraphUrl() {
        return originalGraphUrl;
    }

    public void setOriginalGraphUrl(String originalGraphUrl) {
        this.originalGraphUrl = originalGraphUrl;
    }

    /**
     * Returns the stored BigDecimal, or null when never set. BigDecimal is immutable, so sharing
     * the reference cannot change this invoice's value.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getValidateMessage() {
        return validateMessage;
    }

    public void setValidateMessage(String validateMessage) {
        this.validateMessage = validateMessage;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getReviewer() {
        return reviewer;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public Integer getCheckFlag() {
        return checkFlag;
    }

    public void setCheckFlag(Integer checkFlag) {
        this.checkFlag = checkFlag;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public void setSalerAddressPhone(String salerAddressPhone) {
        this.salerAddressPhone = salerAddressPhone;
    }

    public String getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(String checkTime) {
        this.checkTime = checkTime;
    }

    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public String getAuthenticateTime() {
        return authenticateTime;
    }

    public void setAuthenticateTime(String authenticateTime) {
        this.authenticateTime = authenticateTime;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getTotalAmountCn() {
        return totalAmountCn;
    }

    public void setTotalAmountCn(String totalAmountCn) {
        this.totalAmountCn = totalAmountCn;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the invoiceStatus
     */
    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param invoiceStatus
     *            the invoiceStatus to set
     */
    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the expenseStatus
     */
    public String getExpenseStatus() {
        return expenseStatus;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param expenseStatus
     *            the expenseStatus to set
     */
    public void setExpenseStatus(String expenseStatus) {
        this.expenseStatus = expenseStatus;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the passengerName
     */
    public String getPassengerName() {
        return passengerName;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param passengerName
     *            the passengerName to set
     */
    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    /**
     * getter method
     *
     * @see List
     *
     * @return the items
     */
    public List<InvoiceItemVO> getItems() {
        // Returns the list itself, which is null until setItems is called because the field is
        // declared null. Adding to or removing from the returned list changes this invoice's
        // items.
        return items;
    }

    /**
     * setter method
     *
     * @see List
     *
     * @param items
     *            the items to set
     */
    public void setItems(List<InvoiceItemVO> items) {
        // Stores the caller's list without copying it, so later changes to that list show through
        // getItems and toString.
        this.items = items;
    }

    /**
     * getter method
     *
     * @see BigDecimal
     *
     * @return the fuelSurcharge
     */
    public BigDecimal getFuelSurcharge() {
        return fuelSurcharge;
    }

    /**
     * setter method
     *
     * @see BigDecimal
     *
     * @param fuelSurcharge
     *            the fuelSurcharge to set
     */
    public void setFuelSurcharge(BigDecimal fuelSurcharge) {
        this.fuelSurcharge = fuelSurcharge;
    }

    /**
     * getter method
     *
     * @see BigDecimal
     *
     * @return the otherTotalTaxAmount
     */
    public BigDecimal getOtherTotalTaxAmount() {
        return otherTotalTaxAmount;
    }

    /**
     * setter method
     *
     * @see BigDecimal
     *
     * @param otherTotalTaxAmount
     *            the otherTotalTaxAmount to set
     */
    public void setOtherTotalTaxAmount(BigDecimal otherTotalTaxAmount) {
        this.otherTotalTaxAmount = otherTotalTaxAmount;
    }

    /**
     * getter method
     *
     * @see BigDecimal
     *
     * @return the insurancePremium
     */
    public BigDecimal getInsurancePremium() {
        return insurancePremium;
    }

    /**
     * setter method
     *
     * @see BigDecimal
     *
     * @param insurancePremium
     *            the insurancePremium to set
     */
    public void setInsurancePremium(BigDecimal insurancePremium) {
        this.insurancePremium = insurancePremium;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the fillingUnit
     */
    public String getFillingUnit() {
        return fillingUnit;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param fillingUnit
     *            the fillingUnit to set
     */
    public void setFillingUnit(String fillingUnit) {
        this.fillingUnit = fillingUnit;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the trip
     */
    public String getTrip() {
        return trip;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param trip
     *            the trip to set
     */
    public void setTrip(String trip) {
        this.trip = trip;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the taxPaidProofNo
     */
    public String getTaxPaidProofNo() {
        return taxPaidProofNo;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param taxPaidProofNo
     *            the taxPaidProofNo to set
     */
    public void setTaxPaidProofNo(String taxPaidProofNo) {
        this.taxPaidProofNo = taxPaidProofNo;
    }

    /**
     * getter method
     *
     * @see BigDecimal
     *
     * @return the taxRate
     */
    public BigDecimal getTaxRate() {
        return taxRate;
    }

    /**
     * setter method
     *
     * @see BigDecimal
     *
     * @param taxRate
     *            the taxRate to set
     */
    public void setTaxRate(BigDecimal taxRate) {
        this.taxRate = taxRate;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the timeGetOn
     */
    public String getTimeGetOn() {
        return timeGetOn;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param timeGetOn
     *            the timeGetOn to set
     */
    public void setTimeGetOn(String timeGetOn) {
        this.timeGetOn = timeGetOn;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the timeGetOff
     */
    public String getTimeGetOff() {
        return timeGetOff;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param timeGetOff
     *            the timeGetOff to set
     */
    public void setTimeGetOff(String timeGetOff) {
        this.timeGetOff = timeGetOff;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the mileage
     */
    public String getMileage() {
        return mileage;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param mileage
     *            the mileage to set
     */
    public void setMileage(String mileage) {
        this.mileage = mileage;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the seatGrade
     */
    public String getSeatGrade() {
        return seatGrade;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param seatGrade
     *            the seatGrade to set
     */
    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the province
     */
    public String getProvince() {
        return province;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param province
     *            the province to set
     */
    public void setProvince(String province) {
        this.province = province;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the city
     */
    public String getCity() {
        return city;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param city
     *            the city to set
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * getter method
     *
     * @see StationPosition
     *
     * @return the destinationPosition
     */
    public StationPosition getDestinationPosition() {
        return destinationPosition;
    }

    /**
     * setter method
     *
     * @see StationPosition
     *
     * @param destinationPosition
     *            the destinationPosition to set
     */
    public void setDestinationPosition(StationPosition destinationPosition) {
        this.destinationPosition = destinationPosition;
    }

    /**
     * getter method
     *
     * @see StationPosition
     *
     * @return the departurePosition
     */
    public StationPosition getDeparturePosition() {
        return departurePosition;
    }

    /**
     * setter method
     *
     * @see StationPosition
     *
     * @param departurePosition
     *            the departurePosition to set
     */
    public void setDeparturePosition(StationPosition departurePosition) {
        this.departurePosition = departurePosition;
    }

    public String getSeatGradeName() {
        return seatGradeName;
    }

    public void setSeatGradeName(String seatGradeName) {
        this.seatGradeName = seatGradeName;
    }

    /**
     * getter method
     *
     * @see Map
     *
     * @return the thirdpartFieldMap
     */
    public Map<String, Object> getThirdpartFieldMap() {
        // Returns the live map, so entries added through it become part of this object and appear
        // in toString.
        return thirdpartFieldMap;
    }

    /**
     * setter method
     *
     * @see Map
     *
     * @param thirdpartFieldMap
     *            the thirdpartFieldMap to set
     */
    public void setThirdpartFieldMap(Map<String, Object> thirdpartFieldMap) {
        this.thirdpartFieldMap = thirdpartFieldMap;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the isRevise
     */
    public String getIsRevise() {
        // Returns a String despite the is-style name, so getIsRevise and setIsRevise form the bean
        // property isRevise, and a null value means not set.
        return isRevise;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param isRevise
     *            the isRevise to set
     */
    public void setIsRevise(String isRevise) {
        this.isRevise = isRevise;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the ticketChanges
     */
    public String getTicketChanges() {
        return ticketChanges;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param ticketChanges
     *            the ticketChanges to set
     */
    public void setTicketChanges(String ticketChanges) {
        this.ticketChanges = ticketChanges;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the flightNum
     */
    public String getFlightNum() {
        return flightNum;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param flightNum
     *            the flightNum to set
     */
    public void setFlightNum(String flightNum) {
        this.flightNum = flightNum;
    }

    /**
     * getter method
     *
     * @see String
     *
     * @return the trainNum
     */
    public String getTrainNum() {
        return trainNum;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param trainNum
     *            the trainNum to set
     */
    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
    }

    /**
     * getter method
     * 
     * @see List
     * 
     * @return the verifyResult
     */
    public List<VerifyResultInfo> getVerifyResult() {
        // Returns the live list, or null when never set. In toString each element prints through
        // VerifyResultInfo.toString.
        return verifyResult;
    }

    /**
     * setter method
     * 
     * @see List
     * 
     * @param verifyResult
     *            the verifyResult to set
     */
    public void setVerifyResult(List<VerifyResultInfo> verifyResult) {
        this.verifyResult = verifyResult;
    }

    /**
     * Returns the mutable Date held in the field itself, so mutating the result alters the stored
     * creation time.
     */
    public Date getBillCreateTime() {
        return billCreateTime;
    }

    public void setBillCreateTime(Date billCreateTime) {
        this.billCreateTime = billCreateTime;
    }

    public boolean isPersonFlag() {
        return personFlag;
    }

    public void setPersonFlag(boolean personFlag) {
        this.personFlag = personFlag;
    }

    /**
     * getter method
     * 
     * @see String
     * 
     * @return the customerIdentityNum
     */
    public String getCustomerIdentityNum() {
        return customerIdentityNum;
    }

    /**
     * 获得单据类型
     *
     * @return the businessType
     */
    public String getBusinessType() {
        // Returns the stored code unchecked; any String, including null, can be held, not only the
        // codes listed at the field.
        return businessType;
    }

    /**
     * 设置单据类型
     *
     * @param businessType
     *            the businessType to set
     */
    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    /**
     * setter method
     *
     * @see String
     *
     * @param customerIdentityNum
     *            the customerIdentityNum to set
     */
    public void setCustomerIdentityNum(String customerIdentityNum) {
        this.customerIdentityNum = customerIdentityNum;
    }

    public String getCurrencyName() {
		return currencyName;
	}

	public void setCurrencyName(String currencyName) {
		this.currencyName = currencyName;
	}
	
	/**
	 * Held as text rather than a Date, so no format is checked, and it is not appended in
	 * toString.
	 */
	public String getDueDate() {
		return dueDate;
	}

	public void setDueDate(String dueDate) {
		this.dueDate = dueDate;
	}

	public Long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}


    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getXbrlUrl() {
        return xbrlUrl;
    }

    public void setXbrlUrl(String xbrlUrl) {
        this.xbrlUrl = xbrlUrl;
    }

    /**
     * Plain holder for a place split into province, city and area, used for the departure and
     * destination fields. It does not override equals, hashCode or toString. Two instances with
     * the same text are therefore unequal under equals and print as class name plus hash code
     * inside InvoiceVO.toString.
     */
    public static class StationPosition {
        // 省份
        private String province;
        // 城市名
        private String city;
        // 区域
        private String area;

        public String getProvince() {
            return province;
        }

        public void setProvince(String province) {
            this.province = province;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getArea() {
            return area;
        }

        public void setArea(String area) {
            this.area = area;
        }
    }

    /**
     * Carries one rule-check outcome as six Strings with no type checks. The config and result
     * values described in the field comments are free text here and are not enforced.
     */
    public static class VerifyResultInfo {
        // 规则的唯一标识
        private String key;
        // 规则名称
        private String name;
        // 校验类型: 完全匹配，不校验
        private String config;
        // 校验信息: 一致，不一致，未校验
        private String result;
        // 描述信息 如果为未校验 则存未校验的值
        private String msg;
        // 外部接口返回字段
        private String extFields;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getConfig() {
            return config;
        }

        public void setConfig(String config) {
            this.config = config;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public String getMsg() {
            return msg;
        }

        public void setMsg(String msg) {
            this.msg = msg;
        }

        public String getExtFields() {
            return extFields;
        }

        public void setExtFields(String extFields) {
            this.extFields = extFields;
        }

        @Override
        public String toString() {
            // Concatenates each field, so nulls print as the word null inside the quotes. For
            // example, key "k1" with all else unset gives VerifyResultInfo{key='k1', name='null',
            // config='null', result='null', msg='null', extFields='null'}.
            return "VerifyResultInfo{" + "key='" + key + '\'' + ", name='" + name + '\'' + ", config='" + config + '\''
                    + ", result='" + result + '\'' + ", msg='" + msg + '\'' + ", extFields='" + extFields + '\'' + '}';
        }
    }

    /**
     * Maps OK to "1", NOT_OK to "2" and UNCHECK to "3". To turn a stored code back into a
     * constant, compare it against getValue() of each value(); valueOf matches constant names such
     * as "OK", not codes such as "1".
     */
    public enum CheckStatus {
        OK("1"), NOT_OK("2"), UNCHECK("3");

        /**
         * Not declared final, but only the implicitly private constructor assigns it and there is
         * no setter. Each constant's code is therefore fixed once the enum is initialised.
         */
        private String value;

        CheckStatus(String value) {
            this.value = value;
        }

        /**
         * Returns the code string for the constant, for example "2" for NOT_OK, suitable for
         * storing in the String checkStatus field.
         */
        public String getValue() {
            return value;
        }
    }

    /**
     * Stores the Integer as is, with no check on its range; null leaves the flag unset.
     */
    public void setInternationalFlag(Integer internationalFlag) {
        this.internationalFlag = internationalFlag;
    }

    public Integer getInternationalFlag() {
        return internationalFlag;
    }

    public String getPrintNum() {
        return printNum;
    }

    public void setPrintNum(String printNum) {
        this.printNum = printNum;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

	/**
	 * Long wrapper, so an unset sequence reads as null. Unboxing the result into a long without a
	 * check throws NullPointerException.
	 */
	public Long getUploadSeq() {
		return uploadSeq;
	}

	public void setUploadSeq(Long uploadSeq) {
		this.uploadSeq = uploadSeq;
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

	/**
	 * Free-form text with no parsing; it is held separately from startDate and endDate, and no
	 * code relates them.
	 */
	public String getAirTime() {
		return airTime;
	}

	public void setAirTime(String airTime) {
		this.airTime = airTime;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	@Override
	public String toString() {
		// Builds one line by string concatenation. Null fields print as null, Dates through
		// Date.toString, and nested objects through their own toString. A field appears only if
		// appended here by hand; country, businessType, printNum, number, cardNumber, dueDate,
		// billingPoolId, oriBalanceAmount, invoiceFrom and both reimburse booleans are not in the
		// output. Most Strings are wrapped in single quotes, while the later ones, such as
		// trainTime and currencyName, are not. startDate and endDate are quoted even though they
		// are Dates.
		return "InvoiceVO{" + "salerName='" + salerName + '\'' + ", invoiceMoney='" + invoiceMoney + '\'' + ", proxyMark='" + proxyMark + '\''
				+ ", downloadUrl='" + downloadUrl + '\'' + ", remark='" + remark + '\'' + ", authenticateFlag=" + authenticateFlag + ", payee='"
				+ payee + '\'' + ", checkStatus='" + checkStatus + '\'' + ", salerTaxNo='" + salerTaxNo + '\'' + ", invoiceType='" + invoiceType + '\''
				+ ", invoiceNo='" + invoiceNo + '\'' + ", buyerAddressPhone='" + buyerAddressPhone + '\'' + ", salerAccount='" + salerAccount + '\''
				+ ", originalGraphUrl='" + originalGraphUrl + '\'' + ", amount=" + amount + ", buyerTaxNo='" + buyerTaxNo + '\'' + ", validateMessage='"
				+ validateMessage + '\'' + ", drawer='" + drawer + '\'' + ", reviewer='" + reviewer + '\'' + ", invoiceDate=" + invoiceDate + ", buyerName='"
				+ buyerName + '\'' + ", invoiceCode='" + invoiceCode + '\'' + ", serialNo='" + serialNo + '\'' + ", checkCode='" + checkCode + '\''
				+ ", checkFlag=" + checkFlag + ", totalAmount=" + totalAmount + ", salerAddressPhone='" + salerAddressPhone + '\'' + ", checkTime='"
				+ checkTime + '\'' + ", buyerAccount='" + buyerAccount + '\'' + ", authenticateTime='" + authenticateTime + '\'' + ", snapshotUrl='"
				+ snapshotUrl + '\'' + ", taxAmount=" + taxAmount + ", totalAmountCn='" + totalAmountCn + '\'' + ", invoiceStatus='" + invoiceStatus + '\''
				+ ", expenseStatus='" + expenseStatus + '\'' + ", passengerName='" + passengerName + '\'' + ", airportConstructionFee="
				+ airportConstructionFee + ", fuelSurcharge=" + fuelSurcharge + ", otherTotalTaxAmount=" + otherTotalTaxAmount + ", insurancePremium="
				+ insurancePremium + ", fillingUnit='" + fillingUnit + '\'' + ", trip='" + trip + '\'' + ", taxPaidProofNo='" + taxPaidProofNo + '\''
				+ ", taxRate=" + taxRate + ", timeGetOn='" + timeGetOn + '\'' + ", timeGetOff='" + timeGetOff + '\'' + ", mileage='" + mileage + '\''
				+ ", seatGrade='" + seatGrade + '\'' + ", seatGradeName='" + seatGradeName + '\'' + ", destinationPosition=" + destinationPosition
				+ ", departurePosition=" + departurePosition + ", province='" + province + '\'' + ", city='" + city + '\'' + ", isRevise='" + isRevise + '\''
				+ ", ticketChanges='" + ticketChanges + '\'' + ", flightNum='" + flightNum + '\'' + ", trainNum='" + trainNum + '\'' + ", billCreateTime="
				+ billCreateTime + ", personFlag=" + personFlag + ", customerIdentityNum='" + customerIdentityNum + '\'' + ", items=" + items
				+ ", thirdpartFieldMap=" + thirdpartFieldMap + ", verifyResult=" + verifyResult + ", type='" + type + '\'' + ", xbrlUrl='" + xbrlUrl + '\''
				+ ", internationalFlag=" + internationalFlag + ", uploadSeq=" + uploadSeq + ", canBeDeduction='" + canBeDeduction + '\'' + ", deductionFlag='"
				+ deductionFlag + '\'' + ", startDate='" + startDate + '\'' + ", endDate='" + endDate + '\'' + ", airTime='" + airTime + '\'' + ", place='"
				+ place + '\''+", endorsement='"+endorsement + '\'' + ", trainTime=" + trainTime+", travelDate=" + travelDate + ", blockChain=" + blockChain+", isBlockchain=" + isBlockchain+", currencyId=" + currencyId+ ", currencyName="+currencyName +", invoicingPartyName="+invoicingPartyName+'}';
	}
	
    /**
     * Returns the text as stored. It is separate from travelDate and from the Date fields
     * startDate and endDate, and none of them is derived from it.
     */
    public String getTrainTime() {
		return trainTime;
	}

	public void setTrainTime(String trainTime) {
		this.trainTime = trainTime;
	}

	/**
	 * Text rather than a Date. Per the field comment it can differ by train ride, so no single
	 * date format or value is assumed here.
	 */
	public String getTravelDate() {
		return travelDate;
	}

	public void setTravelDate(String travelDate) {
		this.travelDate = travelDate;
	}
	public String getInvoicingPartyName() {
		return invoicingPartyName;
	}
	public void setInvoicingPartyName(String invoicingPartyName) {
		this.invoicingPartyName = invoicingPartyName;
	}
	/**
	 * Primitive boolean, false by default. With setCanCloseMultiReimburse it forms the bean
	 * property canCloseMultiReimburse, which is stored apart from isMutiReimburse.
	 */
	public boolean getCanCloseMultiReimburse() {
		return canCloseMultiReimburse;
	}
	public void setCanCloseMultiReimburse(boolean canCloseMultiReimburse) {
		this.canCloseMultiReimburse = canCloseMultiReimburse;
	}

}
