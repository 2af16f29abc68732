/*
 * Keeps the deduction (offset) fields of expense rows and their linked invoice rows consistent on
 * a reimbursement bill's data model. Whether something is offset combines three checks: whether
 * the taxpayer organisation may deduct (deductibleOfTaxPayer, driven by a configured mode),
 * whether an invoice has at least one deductible item line (isInvoiceOffset, with the flag field
 * chosen by ErStdConfig.getInvoicesCredits), and the expense row's or expense item's own offset
 * flag. setItemsOffset and getItemsOffset push the result onto expense rows, with refresh filling
 * a zero tax rate and the tax amount from linked invoice item lines.
 * refreshAllInvoiceOffsetAndOutAmount goes the other way and writes offset_invoice, offsetamount
 * and inoutamount onto invoice rows. Model-based methods batch writes between beginInit and
 * endInit, while the DynamicObject variants set fields directly on the entity.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Maps;

import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;
import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.AmountChangeUtil;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.BillExpenseInfoFildKeyType;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.ChangeField;

/**
 * All members are static and the only field is the logger, so each call reads everything it needs
 * from the model, view or entity passed in.
 */
public class InvoiceOffsetUtils {
	private static final Log logger = LogFactory.getLog(InvoiceOffsetUtils.class);
	/**
	 * Picks the field-key set from the bill type: only daily reimbursement bills are handled, and
	 * any other entity name makes the call do nothing.
	 */
	public static void refreshAllInvoiceOffsetAndOutAmount(IFormView view,int parentIndex) {
		String	entityId=view.getModel().getDataEntity(true).getDynamicObjectType().getName();
		if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
			refreshAllInvoiceOffsetAndOutAmount(view,parentIndex,BillExpenseInfoFildKeyType.DailyReimburse);
		}
	}
	/**
	 * 根据费用明细刷新发票信息分录行的抵扣相关属性
	 *
	 * @param view
	 * @param parentIndex
	 * @param expKeyType
	 */
	@SuppressWarnings({ "unchecked" })
	public static void refreshAllInvoiceOffsetAndOutAmount(IFormView view,int parentIndex,BillExpenseInfoFildKeyType expKeyType) {
		IDataModel model = view.getModel();
		DynamicObject dataEntity = model.getDataEntity();
		// Expense rows are resolved through expKeyType, so parentIndex only matters to how that
		// type locates its rows; an empty result leaves every invoice row untouched.
		DynamicObjectCollection expenseEntry=expKeyType.getExpenseEntryEntities(dataEntity,parentIndex);
		if (expenseEntry.isEmpty()) {
			logger.info("费用明细分录为空");
			return;
		}
		DynamicObject costcompany = null;
		// The cost company and company are read only when the entity type defines the property;
		// otherwise the reference stays null.
		if(dataEntity.getDynamicObjectType().getProperty("yrpg_costcompany")!=null) {
			costcompany = (DynamicObject) model.getValue("yrpg_costcompany");
		}
		DynamicObject company = null;
		if(dataEntity.getDynamicObjectType().getProperty("company")!=null) {
			company = (DynamicObject) model.getValue("company");
		}
		//判断是否一般纳税人
		boolean  isOrgOffset = deductibleOfTaxPayer(ErCommonUtils.getPk(company),ErCommonUtils.getPk(costcompany));

		//是否导入金额
		boolean importTaxAmount= KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(costcompany));
		Boolean autoInvoice=false;
		// relationMapping maps an invoice row id to the ids of the expense rows linked to it, read
		// through a cache under the given name; the first loop looks invoice ids up in it and the
		// second loop checks which invoice rows are absent from it.
		Map<Long, Set<Long>> relationMapping =null;
		if(autoInvoice) {
			relationMapping = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
		}else {
			relationMapping = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
		}
		//发票分录数据
		DynamicObjectCollection invoiceEntry = model.getEntryEntity("invoiceentry");
		// isexportLog only adds a per-invoice log line; invoiceCloudDeductible gates the whole
		// invoice-row update in the first loop, while the in/out amounts of every expense row are
		// still recalculated first.
		boolean isexportLog = ErStdConfig.isExportLog();
		boolean invoiceCloudDeductible = ErStdConfig.getInvoiceCloudDeductible();
		// 设置初始化
		model.beginInit();
		for (int index = 0; index < expenseEntry.size(); index++) {
			DynamicObject itemEntity = expenseEntry.get(index);
			//行更新税额、实际付款、核定付款等
			AmountChangeUtil.updateInOutAmount(model, index, parentIndex,ChangeField.All);
			//未开启联动发票信息时不更新发票分录
			if(!invoiceCloudDeductible) {
				logger.info("不联动发票信息分录");
				continue;
			}
			// The expense row's primary key is cast to Long; mapInvoiceSetCache gives the invoice
			// row ids linked to it, and a row with none is skipped.
			Long pkValue = (Long) itemEntity.getPkValue();
			Set<Long> invoiceHeadIds = InvoiceUtils.mapInvoiceSetCache(model, pkValue);

			logger.info("明细"+pkValue+"关联发票: "+invoiceHeadIds);
			if(invoiceHeadIds.size()<1) {
				logger.info(pkValue+"发票行<1不更新");
				continue;
			}
			// Relation types are tested in order one-to-one, then one-to-many, then many-to-one,
			// so at most one of the three flags ends true; a row matching none is skipped.
			boolean isOne2One=OffsetUtils.itemIsOne2One(view, model, invoiceHeadIds);
			boolean isN2One=false;
			boolean isOne2N=false;
			//非一对一
			if(!isOne2One) {
				isOne2N=OffsetUtils.itemIsOne2N(view, model, invoiceHeadIds);
				//非一对多
				if(!isOne2N) {
					isN2One=OffsetUtils.itemIsN2One(view, model, invoiceHeadIds);
				}
			}
			//当前明细行对应发票不更新
			if(!(isOne2One||isN2One||isOne2N) ) {
				continue;
			}
			//抵扣属性
			Boolean offset = itemEntity.getBoolean("offset");
			//更新发票行
			for (int i = 0; i < invoiceEntry.size(); i++) {
				// Only invoice rows whose id is among this expense row's linked invoices are
				// updated; an invoice with no mapped expense rows or an empty offset-info map is
				// left alone.
				Long invoiceObjID = (Long) invoiceEntry.get(i).getPkValue();
				// 发票行对应明细组ID不包含与当前明细ID则不更新
				if(!invoiceHeadIds.contains(invoiceObjID)) {
					continue;
				}
				Set<Long> itemIds = relationMapping.get(invoiceObjID);
				if(CollectionUtils.isEmpty(itemIds)) {
					continue;
				}
				//对应关联明细信息
				Map<String, Object> itemsOffsetInfoMap = OffsetUtils.getExpenseItemsOffsetInfoMap(model, itemIds,expKeyType);
				if(MapUtils.isEmpty(itemsOffsetInfoMap)) {
					continue;	
				}
				// True when at least one item line of this invoice has the configured deductible
				// flag set.
				boolean curInvoiceOffset = isInvoiceOffset(model,invoiceObjID);
				// For many-to-one, offset is replaced by whether any expense row linked to this
				// invoice is marked offset.
				if(isN2One) {
					//依据对应明细是否抵扣自动设置抵扣属性
					offset=offset(model,parentIndex,itemIds,expKeyType);
				}
				// All three must hold. Example: row offset true, invoice with one deductible item
				// line, organisation deductible, one-to-one: offset_invoice becomes true,
				// offsetamount takes the linked rows' deductibletax and inoutamount their
				// iteminoutamount; for one-to-many the invoice's own offset amount is used and
				// inoutamount is zero.
				boolean invoiceOffset=offset&&curInvoiceOffset&&isOrgOffset;
				//明细是否抵扣，发票是否抵扣，组织是否抵扣
				if(invoiceOffset) {
					//一对一N对一
					if (isOne2One||isN2One) {
						model.setValue("offset_invoice", true, i);
						model.setValue("offsetamount",itemsOffsetInfoMap.get("deductibletax"), i);
						model.setValue("inoutamount", itemsOffsetInfoMap.get("iteminoutamount"), i);
					}else if(isOne2N){//一对多
						model.setValue("offset_invoice", true, i);
						model.setValue("offsetamount", OffsetUtils.invoiceOffsetAmount(model,invoiceObjID), i);
						model.setValue("inoutamount", BigDecimal.ZERO, i);
					}
				}else if(isOrgOffset){
					//发票不可抵扣且不导入不抵扣税额
					if(!curInvoiceOffset
							&&!KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(costcompany)))
					{
						// Reached when the organisation may deduct but the row or invoice is not
						// offset; an invoice with no deductible item line, with the cost company's
						// non-offset import setting off, gets all three fields cleared.
						model.setValue("offset_invoice", false, i);
						model.setValue("offsetamount", BigDecimal.ZERO, i);
						model.setValue("inoutamount", BigDecimal.ZERO, i);
					}else{//受是否导入的金额控制
						// Otherwise one-to-one and many-to-one take amounts from the linked
						// expense rows, and one-to-many writes the invoice's full tax as
						// inoutamount only for a non-offset row; a one-to-many offset row reaching
						// here leaves the invoice fields as they were.
						if(isOne2One||isN2One){
							model.setValue("offset_invoice", false, i);
							model.setValue("offsetamount", itemsOffsetInfoMap.get("deductibletax"), i);
							model.setValue("inoutamount", itemsOffsetInfoMap.get("iteminoutamount"), i);
						}else if(isOne2N&&!offset){
							model.setValue("offset_invoice", false, i);
							model.setValue("offsetamount", BigDecimal.ZERO, i);
							model.setValue("inoutamount", OffsetUtils.invoiceTaxAmount(model, invoiceObjID), i);
						}
					}
				}else {
					// The organisation may not deduct, so the invoice row carries no offset and
					// zero amounts.
					model.setValue("offset_invoice", false, i);
					model.setValue("offsetamount", BigDecimal.ZERO, i);
					model.setValue("inoutamount", BigDecimal.ZERO, i);
				}
				// islinkagedetail is only ever set to true, and only for one-to-one relations;
				// other relations do not clear it.
				if(isOne2One) {
					model.setValue("islinkagedetail", true, i);
				}
				if(isexportLog) {
					logger.info("发票信息，offset: "+invoiceOffset+", offsetAmount："+model.getValue("offsetamount",i));
				}
				updateInvoiceOffset(view, i);
			}
		}
		boolean isNonOffsetImportTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(costcompany));
		if(!autoInvoice) {
			// Second pass over invoice rows that relationMapping does not contain; they are filled
			// from the invoice's own tax and offset amounts instead of from expense rows.
			for (int i = 0; i < invoiceEntry.size(); i++) {
				DynamicObject invoiceInfo=invoiceEntry.get(i);
				Long invoiceHeadId=(Long) invoiceInfo.getPkValue();
					//如果不包含发票行 则默认按发票金额更新
					if(!relationMapping.containsKey(invoiceHeadId)) {
						// isOne2One here holds whether the invoice has any deductible item line,
						// not a relation type. Example with a deductible organisation: tax 13 and
						// offset amount 13 give inoutamount 0; tax 13, offset 0, no deductible
						// line and the import setting on give 13, and with the setting off give 0.
						boolean isOne2One =isInvoiceOffset(model,invoiceHeadId);
						BigDecimal invoiceTaxAmount = OffsetUtils.invoiceTaxAmount(model,invoiceHeadId);
						BigDecimal offsetAmount = OffsetUtils.invoiceOffsetAmount(model,invoiceHeadId);
						if (isOrgOffset) {// 是否一般纳税人
							model.setValue("offset_invoice",isOne2One, i);
							model.setValue("offsetamount", offsetAmount, i);
							if(isNonOffsetImportTaxAmout || isOne2One) {
								model.setValue("inoutamount", invoiceTaxAmount.subtract(offsetAmount), i);
							}else {
								model.setValue("inoutamount", BigDecimal.ZERO, i);
							}
						}else {
							// Non-deductible organisation: nothing is offset, and inoutamount is
							// the full invoice tax only when the cost company allows importing
							// non-offset tax.
							model.setValue("offset_invoice",false, i);
							model.setValue("offsetamount", BigDecimal.ZERO, i);
							if(importTaxAmount) {//允许导入小规模实际付款
								model.setValue("inoutamount",invoiceTaxAmount, i);
							}else {
								model.setValue("inoutamount",BigDecimal.ZERO, i);
							}
						}
						updateInvoiceOffset(view, i);
					}
			}
		}

		// 设置完成后调用
		model.endInit();
	}

	/**
	 * Pushes the four invoice-row fields this class writes, for row i, to the view; the model
	 * values must already be set.
	 */
	public static void updateInvoiceOffset(IFormView view, int i) {
		view.updateView("offset_invoice",i);
		view.updateView("inoutamount",i);
		view.updateView("offsetamount",i);
		view.updateView("islinkagedetail",i);
	}
	/**
	 * True when any expense row under parentIndex whose primary key is in ids is marked offset; an
	 * empty ids set gives false.
	 */
	private static boolean offset(IDataModel dataModel,int parentIndex,Set<Long> ids,BillExpenseInfoFildKeyType type) {
		DynamicObjectCollection collection=type.getExpenseEntryEntities(dataModel,parentIndex);
		return collection.stream().anyMatch(m->ids.contains(m.getPkValue())&&m.getBoolean("offset"));
	}
	/**
	 * Filters invoice item lines by invoiceheadentryid and applies the any-line rule, so an
	 * invoice with no item lines counts as not deductible.
	 */
	public static boolean isInvoiceOffset(IDataModel model ,Long invoiceHeadId) {
		Stream<DynamicObject> objectStream = model.getEntryEntity("invoiceitementry").stream().filter(v->Objects.equals(invoiceHeadId,v.getLong("invoiceheadentryid")));
		return InvoiceOffsetUtils.isInvoiceOffset(objectStream);
	}
	/**
	 * 判断企业纳税人是否有抵扣权限
	 *
	 * @param modle
	 * @return
	 */
	public static boolean deductibleOfTaxPayer(IDataModel modle) {
		// Reads the company references from the model's current data entity and applies the same
		// rule as the id-based overload.
		return deductibleOfTaxPayer(modle.getDataEntity());
	}

	/**
	 * A property missing from the bill type leaves its id null, which deductibleOfTaxPayer(Long,
	 * Long) treats as deductible for that side.
	 */
	public static boolean deductibleOfTaxPayer(DynamicObject dataEntity) {
		Long companyId = null;
		Long costCompanyId = null;

		if (dataEntity.getDynamicObjectType().getProperty("company") != null) {
			companyId = ErCommonUtils.getPk(dataEntity.get("company"));
		}
		if (dataEntity.getDynamicObjectType().getProperty("yrpg_costcompany") != null) {
			costCompanyId = ErCommonUtils.getPk(dataEntity.get("yrpg_costcompany"));
		}
		return deductibleOfTaxPayer(companyId, costCompanyId);
	}
	/**
	 * Model-side counterpart of the view entry point: only daily reimbursement bills get their
	 * expense rows' offset fields recomputed.
	 */
	public static void refreshAll(IDataModel model,int parentIndex) {
		DynamicObject dataEntity = model.getDataEntity(true);
		String entityId = dataEntity.getDynamicObjectType().getName();
		if (ErEntityTypeUtils.isDailyReimburseBill(entityId)) {
			setModelAllValue(model,BillExpenseInfoFildKeyType.DailyReimburse,parentIndex);

		}
	}
	/**
	 * Delegates to setItemsOffset for the given key type and parent row.
	 */
	public static void setModelAllValue(IDataModel model,BillExpenseInfoFildKeyType type,int parentIndex) {
		setItemsOffset(model,type,parentIndex);
	}
	/**
	 * Builds one map of target field values per expense row, then setListValue writes all maps; a
	 * row whose map is never added, such as a business-trip row, keeps its values.
	 */
	private static void setItemsOffset(IDataModel dataModel,BillExpenseInfoFildKeyType type,int parentIndex) {
	    DynamicObject dataEntity = dataModel.getDataEntity();
		DynamicObjectCollection expenseEntry = type.getExpenseEntryEntities(dataModel,parentIndex);
		if (expenseEntry.isEmpty()) {
			logger.info("费用明细分录为空");
			return;
		}
		logger.info(String.format("费用明细行 size: %d, parentIndex: %d", expenseEntry.size(), parentIndex));
		List<Map<String, Object>> valueList = new ArrayList<>(expenseEntry.size());
		boolean isOrgOffset = deductibleOfTaxPayer(dataModel);
		Boolean autoInvoice=false;
		//自动关联发票行信息
		Map<Long, Set<Long>> autoMapInvoiceMappingInfo = InvoiceUtils2.getInvoiceItemCollCache(dataModel,"invoiceitementry","yrpg_itementryid","invoiceheadentryid","autoMapInvoiceMappingInfo");
		//非自动关联发票信息
		Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfo = InvoiceUtils2.getInvoiceItemCollCache(dataModel,"yrpg_realaffiliations","yrpg_exryid","yrpg_invoid","nonAutoMapInvoiceMappingInfo");
	    // Both mappings go from expense row id to invoice row ids, built from invoiceitementry and
	    // yrpg_realaffiliations respectively; the special invoice type set is loaded once for the
	    // whole loop.
	    Set<String> set = InvoiceTypeUtils.loadSpecialInvoiceTypes();
		for (int currentIndex = 0; currentIndex < expenseEntry.size(); currentIndex++) {
			Map<String, Object> keyValueMap = Maps.newHashMapWithExpectedSize(4);
			DynamicObject itemEntity = expenseEntry.get(currentIndex);
			String itemfrom = itemEntity.getString("itemfrom");
			// Rows whose itemfrom equals the TripBusiness value are skipped and get no map, so
			// setListValue leaves them unchanged.
			if(ItemFrom.TripBusiness.getValue().equals(itemfrom)) {
				logger.info("商旅不做关联");
				continue;
			}
			DynamicObject item = itemEntity.getDynamicObject(type.getItemKey());
			
			// 找出当前费用明细关联的发票
			Set<Long> invoiceIds = Sets.newHashSet();
			if (autoInvoice) {
				Map<Long, Set<Long>> infoMap = autoMapInvoiceMappingInfo;
				Set<Long> invoiceIdsOfInvoiceItemEntry = infoMap.get(ErCommonUtils.getPk(itemEntity));
				if (invoiceIdsOfInvoiceItemEntry != null) {
					invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry);
				}
			} else {
				Map<Long, Set<Long>> infoMap = nonAutoMapInvoiceMappingInfo;
				Set<Long> invoiceIdsOfInvoiceItemEntry = infoMap.get(ErCommonUtils.getPk(itemEntity));
				if (invoiceIdsOfInvoiceItemEntry != null) {
					invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry);
				}
			}
			logger.info("当前选中行：" + currentIndex + "，关联的发票id：" + invoiceIds);
			boolean itemInfoOffset = false;
			boolean isSpecialInvoice;
			// With no linked invoice, the row is offset only when the cost company's
			// manual-expense offset parameter is on and the row's expense item has its offset flag
			// set; a null cost company or item leaves it false.
			if (invoiceIds.isEmpty()) {// 不存在发票
				boolean itemOffset=false;
				if(dataEntity.getDynamicObjectType().getProperty("yrpg_costcompany")!=null)
				{
					DynamicObject company = dataEntity.getDynamicObject("yrpg_costcompany");
					if(company!=null) {
						itemOffset=SystemParamterUtil.manuallyaddexpenseoffset((Long) company.getPkValue());
					}
				}
				if(itemOffset&&item!=null) {
					itemInfoOffset=item.getBoolean(type.getItem().getIsOffsetKey());
				}
				isSpecialInvoice = false;
			}else {// 存在发票
				boolean itemOffset=false;
				if(item!=null) {
					itemOffset=item.getBoolean(type.getItem().getIsOffsetKey());
				}
				// invoiceList holds the linked invoice rows; the item lines below are matched to
				// them by invoiceheadentryid.
				List<DynamicObject> invoiceList = dataModel.getEntryEntity("invoiceentry").stream()
						.filter(invoiceItem -> invoiceIds.contains(invoiceItem.getPkValue()))
						.collect(Collectors.toList());
				if (invoiceList.isEmpty()) {
					return;
				}
				List<DynamicObject> invoiceItemList = dataModel.getEntryEntity("invoiceitementry").stream()
					.filter(invoiceItem -> invoiceIds.contains(invoiceItem.get("invoiceheadentryid"))).collect(Collectors.toList());
				// Special only when every linked invoice's invoicetype is in the loaded set; the
				// row is offset only if some linked item line is deductible and the expense item
				// allows offset.
				isSpecialInvoice = invoiceList.stream().allMatch(invoiceItem -> set.contains(invoiceItem.getString("invoicetype")));
				boolean isInvoiceOffset = isInvoiceOffset(invoiceItemList);
				itemInfoOffset =isInvoiceOffset&&itemOffset;
				// A non-deductible organisation queues a zero tax rate and tax and sets the no-tax
				// amount to the full amount; otherwise refresh may set taxrate1 and yrpg_taxamount
				// directly on the row from its invoice item lines.
				if(!isOrgOffset) {
					keyValueMap.put("taxrate1", BigDecimal.ZERO);
					keyValueMap.put("yrpg_taxamount", BigDecimal.ZERO);
					keyValueMap.put(type.getNoTaxAmountKey(), itemEntity.getBigDecimal(type.getAmountKey()));
				}else {
					refresh(dataModel, itemEntity, invoiceList, currentIndex, parentIndex);
				}
			}
			// The organisation rule is applied last, so it also covers the no-invoice case.
			itemInfoOffset=itemInfoOffset&&isOrgOffset;
			keyValueMap.put("offset", itemInfoOffset);
			logger.info("设置明细的属性，offset："+ itemInfoOffset +"，isSpecialInvoice" + isSpecialInvoice);
			// Offset rows move their tax into deductibletax and others keep it as iteminoutamount;
			// both read the row's current yrpg_taxamount, which refresh may just have changed, not
			// the zero queued for a non-deductible organisation.
			if(!itemInfoOffset)	{
				keyValueMap.put("deductibletax", BigDecimal.ZERO);
				keyValueMap.put("yrpg_iteminoutamount", itemEntity.getBigDecimal("yrpg_taxamount"));
			}else{
				keyValueMap.put("deductibletax", itemEntity.getBigDecimal("yrpg_taxamount"));
				keyValueMap.put("yrpg_iteminoutamount", BigDecimal.ZERO);
			}
			keyValueMap.put(type.getSpecialKey(), isSpecialInvoice);
			BigDecimal expeapproveAmount=itemEntity.getBigDecimal(type.getApproveAmountKey());
			// price is derived by AmountChangeUtil.getNoTaxAmount from the approved amount, the
			// deductible tax just chosen and the row's approvetax.
			BigDecimal price= AmountChangeUtil.getNoTaxAmount(expeapproveAmount,(BigDecimal)keyValueMap.get("deductibletax"),itemEntity.getBigDecimal("approvetax"));
			logger.info("核定金额:"+expeapproveAmount+",核定税额:"+itemEntity.getBigDecimal("approvetax")+",抵扣税额:"+keyValueMap.get("deductibletax"));
			keyValueMap.put("price", price);
			// The row index is stored so setListValue writes the right row, since skipped rows
			// mean list positions and row indexes can differ.
			keyValueMap.put("currentIndex", currentIndex);
			logger.info("getItemsOffset: " + keyValueMap);
			valueList.add(keyValueMap);
		}
		// Only the write phase is timed and logged.
		long startTime = System.currentTimeMillis();
		setListValue(dataModel, valueList, parentIndex, type);
		long endTime = System.currentTimeMillis();
		logger.info("【发票】关联赋值耗时"+(endTime-startTime));
	}
	/**
	 *
	 * @param dataModel
	 * @param itemEntity
	 * @param invoiceList 当前明细下所有分录发票分录 不判断是取第一个发票处理
	 * @param itemIndex
	 * @param parentIndex
	 */
	public static void refresh(IDataModel dataModel, DynamicObject itemEntity, List<DynamicObject> invoiceList,int itemIndex,int parentIndex) {
		DynamicObject dataEntity = dataModel.getDataEntity();
		boolean isNonOffsetImportTaxAmout = false;
		if(dataEntity.getDynamicObjectType().getProperty("yrpg_costcompany")!=null) {
		     isNonOffsetImportTaxAmout = KingdeeInvoiceCloudConfig
						.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(dataEntity.getDynamicObject("yrpg_costcompany")));
		}
		BigDecimal taxRate = itemEntity.getBigDecimal("taxrate1");
		logger.info("当前明细行taxRate:" + taxRate);
		// compareTo is used, so 0 and 0.00 both count as zero.
		if(  BigDecimal.ZERO.compareTo(taxRate)==0) {
			// Item lines are found through the invoiceitementry mapping from expense row id to
			// item line ids, not through invoiceList.
			Set<Long> invoiceItemIdOfInvoiceItemEntry = InvoiceUtils.getInvoiceItemColl(dataModel, "invoiceitementry", "yrpg_itementryid", "id").get(ErCommonUtils.getPk(itemEntity));
			List<DynamicObject> invoiceItemList = Lists.newArrayList();
			if(invoiceItemIdOfInvoiceItemEntry!=null) {
				invoiceItemList = dataModel.getEntryEntity("invoiceitementry").stream().
						    filter(invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(
						    		ErCommonUtils.getPk(invoiceItem))).collect(Collectors.toList());
			}
			if (!invoiceItemList.isEmpty()) {
				// The first line's rate is the reference; taxrate1 is rewritten only if every line
				// has that same rate, stored multiplied by 100, while the tax amount is written
				// either way.
				BigDecimal tax = invoiceItemList.get(0).getBigDecimal("yrpg_invoiceitemtaxrate");
				BigDecimal taxAmount = invoiceItemList.stream().map(item -> ObjectUtils.defaultIfNull(
						item.getBigDecimal("yrpg_invoiceitemtaxamout"), BigDecimal.ZERO))
						.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
				// Unless the cost company imports non-offset tax, only deductible item lines count
				// toward the tax amount; a missing tax amount counts as zero.
				if(!isNonOffsetImportTaxAmout) {
					taxAmount = getOffsetInvoiceItem(invoiceItemList).map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("yrpg_invoiceitemtaxamout"), BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
				}
				if (invoiceItemList.stream().allMatch(invoiceItem -> tax.compareTo(invoiceItem.getBigDecimal("yrpg_invoiceitemtaxrate")) == 0)) {
					if(isNonOffsetImportTaxAmout || isInvoiceItemAllOffset(invoiceItemList)) {
						itemEntity.set("taxrate1",tax.multiply(BigDecimal.valueOf(100L)));
					}else {
						itemEntity.set("taxrate1", BigDecimal.ZERO);
					}
				}
				itemEntity.set("yrpg_taxamount", taxAmount);
			}
		}
	}
	/**
	 * Each map writes only the keys it holds, since an absent key reads as null and is skipped;
	 * yrpg_taxamount is also copied into approvetax. All fields but price are set in init mode,
	 * and price is set after endInit.
	 */
	private static void setListValue(IDataModel model, List<Map<String, Object>> keyValueList, int parentIndex,BillExpenseInfoFildKeyType type) {
		for (Iterator<Map<String, Object>> keyValueIterator = keyValueList.iterator(); keyValueIterator.hasNext();) {
			Map<String, Object> keyValueMap = keyValueIterator.next();
			int currentIndex = (int) keyValueMap.get("currentIndex");
			BigDecimal taxRate = (BigDecimal) keyValueMap.get("taxrate1");
			BigDecimal taxAmount = (BigDecimal) keyValueMap.get("yrpg_taxamount");
			Boolean offset = (Boolean) keyValueMap.get("offset");
			BigDecimal deductibleTax = (BigDecimal) keyValueMap.get("deductibletax");

			BigDecimal itemInOutAmount = (BigDecimal) keyValueMap.get("yrpg_iteminoutamount");
			BigDecimal price = (BigDecimal) keyValueMap.get("price");
			String isSpecialInvoiceKey=type.getSpecialKey();
			Boolean isSpecialInvoice=(Boolean) keyValueMap.get(isSpecialInvoiceKey);
			String noTaxAmountKey=type.getNoTaxAmountKey();
			BigDecimal noTaxAmount=(BigDecimal) keyValueMap.get(noTaxAmountKey);
			model.beginInit();
			if (taxRate != null) {
				model.setValue("taxrate1", taxRate, currentIndex, parentIndex);
			}
			if (taxAmount != null) {
				model.setValue("yrpg_taxamount", taxAmount, currentIndex, parentIndex);
				model.setValue("approvetax", taxAmount, currentIndex, parentIndex);
			}
			if (noTaxAmount != null) {
				model.setValue(noTaxAmountKey, noTaxAmount, currentIndex, parentIndex);
			}
			if (offset != null) {
				model.setValue("offset", offset, currentIndex, parentIndex);
			}
			if (deductibleTax != null) {
				model.setValue("deductibletax", deductibleTax, currentIndex, parentIndex);
			}
			if (itemInOutAmount != null) {
				model.setValue("yrpg_iteminoutamount", itemInOutAmount, currentIndex, parentIndex);
			}
			if (isSpecialInvoice != null) {
				model.setValue(isSpecialInvoiceKey, isSpecialInvoice, currentIndex, parentIndex);
			}
			model.endInit();
			if (price != null) {
				model.setValue("price", price, currentIndex, parentIndex);
			}
		}
	}
	/**
	 * Entity-based variant for one row: computes its values with getItemsOffset and sets each key
	 * directly on that row instead of through model setValue; an empty map changes nothing.
	 */
	public static void refreshItemsOffset(DynamicObject dataEntity,BillExpenseInfoFildKeyType type,int currentIndex, int parentIndex) {
		DynamicObjectCollection expenseEntry = type.getExpenseEntryEntities(dataEntity, parentIndex);
		if (expenseEntry.isEmpty()) {
			logger.info("费用明细分录为空");
			return;
		}
		DynamicObject itemEntity = expenseEntry.get(currentIndex);
		Map<String, Object> keyValueMap = getItemsOffset(dataEntity,type, currentIndex, parentIndex);
		for (Iterator<Map.Entry<String, Object>> entryIterator = keyValueMap.entrySet().iterator(); entryIterator.hasNext();) {
			Map.Entry<String, Object> entry = entryIterator.next();
			itemEntity.set(entry.getKey(), entry.getValue());
		}
	}
	/**
	 * Single-row counterpart of the loop body in setItemsOffset, with differences: the bill's
	 * automapinvoice flag picks the mapping, refresh runs whether or not the organisation may
	 * deduct, and neither a no-tax amount nor yrpg_iteminoutamount is produced.
	 */
	private static Map<String, Object> getItemsOffset(DynamicObject dataEntity,BillExpenseInfoFildKeyType type,int currentIndex, int parentIndex) {
		Map<String, Object> keyValueMap = Maps.newHashMapWithExpectedSize(4);
		DynamicObjectCollection expenseEntry = type.getExpenseEntryEntities(dataEntity, parentIndex);
		if (expenseEntry.isEmpty()) {
			logger.info("费用明细分录为空");
			return keyValueMap;
		}
		logger.info(String.format("费用明细行 size: %d, currentIndex: %d, parentIndex: %d", expenseEntry.size(), currentIndex, parentIndex));
		DynamicObject itemEntity = expenseEntry.get(currentIndex);
		String itemfrom = itemEntity.getString("itemfrom");
		if(ItemFrom.TripBusiness.getValue().equals(itemfrom)) {
			logger.info("商旅不做关联");
			return keyValueMap;
		}
		DynamicObject item = itemEntity.getDynamicObject(type.getItemKey());
		// 找出当前费用明细关联的发票
		Set<Long> invoiceIds = Sets.newHashSet();
		Boolean isAutomapinvoice = dataEntity.getBoolean("automapinvoice");
		if (isAutomapinvoice) {
			Map<Long, Set<Long>> infoMap =  InvoiceUtils.autoMapInvoiceMappingInfo(dataEntity);
			Set<Long> invoiceIdsOfInvoiceItemEntry = infoMap.get(ErCommonUtils.getPk(itemEntity));
			if (invoiceIdsOfInvoiceItemEntry != null) {
				invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry);
			}
		} else {
			Map<Long, Set<Long>> infoMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(dataEntity);
			Set<Long> invoiceIdsOfInvoiceItemEntry = infoMap.get(ErCommonUtils.getPk(itemEntity));
			if (invoiceIdsOfInvoiceItemEntry != null) {
				invoiceIds.addAll(invoiceIdsOfInvoiceItemEntry);
			}
		}
		logger.info("当前选中行：" + currentIndex + "，关联的发票id：" + invoiceIds);
		boolean itemInfoOffset = false;
		//判断纳税人是否有抵扣权限
		boolean isOrgOffset = deductibleOfTaxPayer(dataEntity);
		boolean isSpecialInvoice;
		if (invoiceIds.isEmpty()) {// 不存在发票
			boolean itemOffset=false;
			if(dataEntity.getDynamicObjectType().getProperty("yrpg_costcompany")!=null)
			{
				DynamicObject company = dataEntity.getDynamicObject("yrpg_costcompany");
				if(company!=null) {
					itemOffset=SystemParamterUtil.manuallyaddexpenseoffset((Long) company.getPkValue());
				}
			}
			if(itemOffset&&item!=null) {
				itemInfoOffset=item.getBoolean(type.getItem().getIsOffsetKey());
			}
			isSpecialInvoice = false;
		}else {// 存在发票
			boolean itemOffset=false;
			if(item!=null) {
				itemOffset=item.getBoolean(type.getItem().getIsOffsetKey());
			}
			List<DynamicObject> invoiceList = dataEntity.getDynamicObjectCollection("invoiceentry").stream()
					.filter(invoiceItem -> invoiceIds.contains(invoiceItem.getPkValue())).collect(Collectors.toList());
			if (invoiceList.isEmpty()) {
				return keyValueMap;
			}
			List<DynamicObject> invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry").stream().filter(invoiceItem -> invoiceIds.contains(invoiceItem.get("invoiceheadentryid"))).collect(Collectors.toList());
			Set<String> set = InvoiceTypeUtils.loadSpecialInvoiceTypes();
			isSpecialInvoice = invoiceList.stream().allMatch(invoiceItem -> set.contains(invoiceItem.getString("invoicetype")));
			boolean isInvoiceOffset = isInvoiceOffset(invoiceItemList);
			// refresh runs before deductibletax is chosen, so that value reads a tax amount
			// refresh may just have filled.
			refresh(dataEntity, itemEntity, invoiceList, currentIndex, parentIndex);
			itemInfoOffset =isInvoiceOffset&&itemOffset;
			// A non-deductible organisation queues a zero tax rate and tax; deductibletax is zero
			// in that case too, since itemInfoOffset becomes false.
			if(!isOrgOffset) {
				keyValueMap.put("taxrate1", BigDecimal.ZERO);
				keyValueMap.put("yrpg_taxamount", BigDecimal.ZERO);
			}
		}
		itemInfoOffset=itemInfoOffset&&isOrgOffset;
		keyValueMap.put("offset", itemInfoOffset);
		logger.info("设置明细的属性，offset："+ itemInfoOffset +"，isSpecialInvoice" + isSpecialInvoice);
		if(!itemInfoOffset)	{
			// 无抵扣
			keyValueMap.put("deductibletax", BigDecimal.ZERO);
		}else{
			// 有抵扣
			keyValueMap.put("deductibletax", itemEntity.getBigDecimal("yrpg_taxamount"));
		}
		keyValueMap.put(type.getSpecialKey(), isSpecialInvoice);
		BigDecimal expeapproveAmount=itemEntity.getBigDecimal(type.getApproveAmountKey());
		BigDecimal price= AmountChangeUtil.getNoTaxAmount(expeapproveAmount,(BigDecimal)keyValueMap.get("deductibletax"),itemEntity.getBigDecimal("approvetax"));
		logger.info("核定金额:"+expeapproveAmount+",核定税额:"+itemEntity.getBigDecimal("approvetax")+",抵扣税额:"+keyValueMap.get("deductibletax"));
		keyValueMap.put("price", price);
		logger.info("getItemsOffset: " + keyValueMap);
		return keyValueMap;
	}
	/**
	 *
	 * @param dataEntity
	 * @param itemEntity
	 * @param invoiceList 当前明细下所有分录发票分录 不判断是取第一个发票处理
	 * @param itemIndex
	 * @param parentIndex
	 */
	public static void refresh(DynamicObject dataEntity, DynamicObject itemEntity, List<DynamicObject> invoiceList,int itemIndex,int parentIndex) {
		boolean isNonOffsetImportTaxAmout = false;
		if(dataEntity.getDynamicObjectType().getProperty("yrpg_costcompany")!=null) {
		     isNonOffsetImportTaxAmout = KingdeeInvoiceCloudConfig
				.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(dataEntity.getDynamicObject("yrpg_costcompany")));
		}
		BigDecimal taxRate = itemEntity.getBigDecimal("taxrate1");
		logger.info("当前明细行taxRate:" + taxRate);
		if(  BigDecimal.ZERO.compareTo(taxRate)==0) {
			Set<Long> invoiceItemIdOfInvoiceItemEntry = InvoiceUtils.getInvoiceItemColl(dataEntity, "invoiceitementry", "yrpg_itementryid", "id").get(ErCommonUtils.getPk(itemEntity));
			List<DynamicObject> invoiceItemList = Lists.newArrayList();
			if(invoiceItemIdOfInvoiceItemEntry!=null) {
				invoiceItemList = dataEntity.getDynamicObjectCollection("invoiceitementry").stream().
						    filter(invoiceItem -> invoiceItemIdOfInvoiceItemEntry.contains(ErCommonUtils.getPk(invoiceItem))).collect(Collectors.toList());
			}
			if (!invoiceItemList.isEmpty()) {
				BigDecimal tax = invoiceItemList.get(0).getBigDecimal("yrpg_invoiceitemtaxrate");
				BigDecimal taxAmount = invoiceItemList.stream().map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("yrpg_invoiceitemtaxamout"), BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
				if(!isNonOffsetImportTaxAmout) {
					taxAmount = getOffsetInvoiceItem(invoiceItemList).map(item -> ObjectUtils.defaultIfNull(item.getBigDecimal("yrpg_invoiceitemtaxamout"), BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
				}
				if (invoiceItemList.stream().allMatch(invoiceItem -> tax.compareTo(invoiceItem.getBigDecimal("yrpg_invoiceitemtaxrate")) == 0)) {
					if(isNonOffsetImportTaxAmout || isInvoiceItemAllOffset(invoiceItemList)) {
						itemEntity.set("taxrate1",tax.multiply(BigDecimal.valueOf(100L)));
					}else {
						itemEntity.set("taxrate1", BigDecimal.ZERO);
					}
				}
				itemEntity.set("yrpg_taxamount", taxAmount);
			}
		}
	}
	/**
	 * 发票行是否全部抵扣需要依据配置
	 * @param invoiceItemCollection
	 * @return
	 */
	public static boolean isInvoiceItemAllOffset(Collection<DynamicObject> invoiceItemCollection){
		if(invoiceItemCollection==null) {
			return  false;
		}
		boolean invoicesCredits=ErStdConfig.getInvoicesCredits();
		return invoicesCredits?invoiceItemCollection.stream().allMatch(item->item.getBoolean("yrpg_invoiceitemoffset")):
			invoiceItemCollection.stream().allMatch(item->item.getBoolean("yrpg_invoicecloudoffset"));
	}
	/**
	 * 获取可抵扣的发票行
	 * @param invoiceItemCollection
	 * @return
	 */
	public static Stream<DynamicObject> getOffsetInvoiceItem(Collection<DynamicObject> invoiceItemCollection){
		if(invoiceItemCollection==null) {
			return  Stream.empty();
		}
		boolean invoicesCredits=ErStdConfig.getInvoicesCredits();
		return invoicesCredits?invoiceItemCollection.stream().filter(v->v.getBoolean("yrpg_invoiceitemoffset")):
			invoiceItemCollection.stream().filter(v->v.getBoolean("yrpg_invoicecloudoffset"));
	}
	/**
	 * 获取可抵扣的发票行
	 * @param invoiceItemStream
	 * @return
	 */
	public static Stream<DynamicObject> getOffsetInvoiceItem(Stream<DynamicObject> invoiceItemStream){
		if(invoiceItemStream==null) {
			return  Stream.empty();
		}
		boolean invoicesCredits=ErStdConfig.getInvoicesCredits();
		return invoicesCredits?invoiceItemStream.filter(v->v.getBoolean("yrpg_invoiceitemoffset")):
			invoiceItemStream.filter(v->v.getBoolean("yrpg_invoicecloudoffset"));
	}
	/**
	 * 发票是否抵扣由明细的发票行决定，此处只要有一个抵扣权限即可
	 * @param invoiceItemCollection
	 * @return
	 */
	public static boolean isInvoiceOffset(Collection<DynamicObject> invoiceItemCollection){
		// Any-line rule: one deductible item line makes the invoice count as deductible; null or
		// empty gives false.
		return invoiceItemCollection==null?false:isInvoiceOffset(invoiceItemCollection.stream());
	}
	/**
	 * 判断指定发票的发票行是否全部可抵扣
	 * @param invoiceItemCollection
	 * @param invoiceEntryIds
	 * @return
	 */
	public static boolean isInvoiceItemAllOffset(Collection<DynamicObject> invoiceItemCollection,Collection<Long> invoiceEntryIds){
		if(invoiceItemCollection==null||invoiceEntryIds==null) {
			return  false;
		}
		boolean invoicesCredits=ErStdConfig.getInvoicesCredits();
		return invoicesCredits ?invoiceItemCollection.stream().filter(item->invoiceEntryIds.contains(item.get("invoiceheadentryid")))
				.allMatch(item -> item.getBoolean("yrpg_invoiceitemoffset")):
			invoiceItemCollection.stream().filter(item->invoiceEntryIds.contains(item.get("invoiceheadentryid")))
				.allMatch(item -> item.getBoolean("yrpg_invoicecloudoffset"));
	}
    /**
     * 指定发票中是否有可抵扣的发票行
     * @param model
     * @param invoiceHeadIds
     * @return
     */
	public static boolean isInvoiceOffset(IDataModel model ,Set<Long> invoiceHeadIds) {
		// Same any-line rule applied across several invoices at once.
		Stream<DynamicObject> objectStream = model.getEntryEntity("invoiceitementry").stream().filter(v->invoiceHeadIds.contains(v.getLong("invoiceheadentryid")));
		return isInvoiceOffset(objectStream);
	}
	/**
     * 是否抵扣由明细的发票行决定，此处只要有一个抵扣权限即可
     * @param invoiceItemStream
     * @return
     */
    public static boolean isInvoiceOffset(Stream<DynamicObject> invoiceItemStream){
	       if(invoiceItemStream==null) {
	           return  false;
	       }
	       boolean invoicesCredits=ErStdConfig.getInvoicesCredits();
	       return invoicesCredits?invoiceItemStream.anyMatch(item->item.getBoolean("yrpg_invoiceitemoffset")):
	    		   invoiceItemStream.anyMatch(item->item.getBoolean("yrpg_invoicecloudoffset"));
	    }
	/**
	 * Each side defaults to deductible when its id is null; the configured type then decides: all
	 * needs both, applyCompany uses the company's setting, costCompany the cost company's, and any
	 * other value, null included, allows deduction. Example: type all, cost company deductible,
	 * company not, gives false; under costCompany the same inputs give true.
	 */
	public static boolean deductibleOfTaxPayer(Long companyId,Long costCompanyId) {
		boolean costCompanyOffset = true;
	    if (costCompanyId != null) {
			costCompanyOffset = KingdeeInvoiceCloudConfig.getDeductibleOfTaxPayer(costCompanyId);
		}
		boolean companyOffset = true;
	    if (companyId != null) {
			companyOffset = SystemParamterUtil.getDeductibleOfTaxpayer(companyId);
		}
	    String deductibleOfTaxPayerType = ErStdConfig.getDeductibleOfTaxPayerType();
	    logger.info(String.format("InvoiceOffsetUtils.deductibleOfTaxPayer:companyId=%s,costCompanyId=%s,costCompanyOffset=%s,companyOffset=%s,deductibleOfTaxPayerType=%s",
	    		companyId,costCompanyId,costCompanyOffset,companyOffset,deductibleOfTaxPayerType));
		if (StringUtils.equals(deductibleOfTaxPayerType, "all")) {
			//两个均抵扣则抵扣
			return costCompanyOffset && companyOffset;
		} else if (StringUtils.equals(deductibleOfTaxPayerType, "applyCompany")) {
			//按申请公司的抵扣属性控制
			return companyOffset;
		} else if (StringUtils.equals(deductibleOfTaxPayerType, "costCompany")) {
			//按费用承担公司的抵扣属性控制
			return costCompanyOffset;
		} else {
			return true;
		}
	}
}
