/*
 * Links expense rows of a reimbursement bill to invoice rows ("invoiceentry") through pair rows in
 * the "yrpg_realaffiliations" collection, each pair holding an expense id in "yrpg_exryid" and an
 * invoice id in "yrpg_invoid". The main entry point reads the grid selections, validates them with
 * checkRelate, clears link flags on invoices that are dropped, and then rebuilds the pairs through
 * mapExpenseEntryAndInvoiceEntryBy. That method also writes the joined invoice numbers and codes
 * onto the expense rows, refreshes offset amounts and sets the invoice "ismapexpense" flags. For
 * daily bills it then recomputes each affected invoice's pooled reimbursable amount from its
 * linked expense rows. All state lives in the form's data model, so every method works on the
 * model of the view or data entity it is given.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;

import yrpg.slm.ebgt.common.utils.CommonUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceOffsetUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceUtils2;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.ItemFrom;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.OffsetUtils;
import yrpg.slm.ebgt.common.utils.invoice.ErCommonUtils;
import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;

/**
 * Holds only static members, so every call works solely on the view, model or data entity passed
 * in.
 */
public class RelateExpenseOrTripItemAndInvoiceUtil {
	private static final Log logger = LogFactory.getLog(RelateExpenseOrTripItemAndInvoiceUtil.class);
	
	/**
	 * 建立费用细单和发票分录明细之间的关系
	 *
	 * @param view 单据界面对象
	 * @param bill 单据类型
	 */
	public static void mapExpenseEntryAndInvoiceEntry(IFormView view, BillOfInvoice bill) {
		// Passing null for both lists makes the overload below read the expense and invoice
		// selections from their grids.
		mapExpenseEntryAndInvoiceEntry(view, bill,null,null);
	}
	/**
	 * 建立费用细单和发票分录明细之间的关系
	 *
	 * @param view 单据界面对象
	 * @param bill 单据类型
	 */
	public static void mapExpenseEntryAndInvoiceEntry(IFormView view, BillOfInvoice bill, List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
		IDataModel model = view.getModel();

		// Besides reading the selection, the helper gives selected rows that still have id 0 a
		// generated id. This means the pairs written below never store 0.
		if (expenseEntryIds == null) {
			expenseEntryIds = setAndGetSelectedRowEntryId(view, bill);
		}

		if (invoiceEntryIds == null) {
			// The String overload returns an empty list when the invoice grid reports more
			// selected rows than the collection holds. That case is then treated like no invoice
			// selected.
			invoiceEntryIds = setAndGetSelectedRowEntryId(view, "invoiceentry");
		}

		/** 发票关联校验 */
		String msg = checkRelate(view, bill, expenseEntryIds, invoiceEntryIds);
		// A non-empty message stops everything before any change to the model, so a rejected
		// selection leaves the bill untouched.
		if (StringUtils.isNotEmpty(msg)) {
			view.showTipNotification(msg);
		} else {
			// 清空费用单无关联发票的情况下上次关联的发票对费用综合信息的影响
			resetInvoiceInfo(model, expenseEntryIds, invoiceEntryIds);

			//清空多子表数据后在重新建立关系 (1:0 建立关系时存在)
			mapExpenseEntryAndInvoiceEntryBy(view, bill, expenseEntryIds, invoiceEntryIds);

			//单据FID
			model.getValue("id");
			DynamicObject dataEntity = model.getDataEntity(true);

			DynamicObjectCollection yrpgRealaffiliations = dataEntity.getDynamicObjectCollection("yrpg_realaffiliations");
			DynamicObjectCollection yrpgEbgtAuthenticity = dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");
			DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
			// An empty invoice list means unlinking. checkRelate only lets it through when at
			// least one selected expense already has linked invoices.
			if (invoiceEntryIds.isEmpty()) {
				for (Long expenseEntryId : expenseEntryIds) {
					// Works on the data entity collections directly: it drops every pair of the
					// expense and blanks the invoice number on the authenticity row with the same
					// id.
					yrpgRealaffiliations.removeIf(o -> o.getLong("yrpg_exryid") == expenseEntryId);
					for (DynamicObject auth : yrpgEbgtAuthenticity) {
						if (auth.getLong("id") == expenseEntryId) {
							auth.set("yrpg_ebgt_invoiceno","");
						}
					}
				}
				view.showSuccessNotification(ResManager.loadKDString("取消关联成功。","RelateExpenseOrTripItemAndInvoiceUtil_3", "fi-er-formplugin", new Object[0]));
			} else {
				for (int i = 0; i < yrpgEbgtAuthenticity.size(); i++) {
					DynamicObject auth = yrpgEbgtAuthenticity.get(i);
					for (Long expenseEntryId : expenseEntryIds) {
						yrpgRealaffiliations.removeIf(o -> o.getLong("yrpg_exryid") == expenseEntryId);
					}
				}
				String invoiceNo = "";
				// Pairs of the selected invoices are dropped whatever expense they pointed to, so
				// afterwards those invoices are linked to exactly the selected expenses. The
				// numbers are collected in selection order with a trailing comma; for example, ids
				// [7, 9] with numbers "A" and "B" give "A,B,".
				for (Long invoiceEntryId : invoiceEntryIds) {
					yrpgRealaffiliations.removeIf(o -> o.getLong("yrpg_invoid") == invoiceEntryId);
					for (int i = 0; i < invoiceentry.size(); i++) {
						DynamicObject invoice = invoiceentry.get(i);
						if (invoice.getLong("id") == invoiceEntryId) {
							invoiceNo += invoice.getString("invoiceno") + ",";
						}
					}
				}

				// Recreates the full cross product with invoice in the outer loop. For example, 2
				// invoices × 3 expenses add 6 pairs.
				for (Long invoiceEntryId : invoiceEntryIds) {
					for (Long expenseEntryId : expenseEntryIds) {
						DynamicObject dynamicObject = yrpgRealaffiliations.addNew();
						dynamicObject.set("yrpg_invoid", invoiceEntryId);
						dynamicObject.set("yrpg_exryid", expenseEntryId);
					}
				}
				invoiceNo = CommonUtils.truncateString(invoiceNo, 254);
				// Runs after mapExpenseEntryAndInvoiceEntryBy, so this truncated, comma-terminated
				// value replaces the one that method wrote on each selected expense row.
				for (int i = 0; i < yrpgEbgtAuthenticity.size(); i++) {
					DynamicObject auth = yrpgEbgtAuthenticity.get(i);
					for (Long expenseEntryId : expenseEntryIds) {
						if (auth.getLong("id") == expenseEntryId) {
							auth.set("yrpg_ebgt_invoiceno",invoiceNo);
						}
					}
				}
				view.showSuccessNotification(ResManager.loadKDString("关联成功。","RelateExpenseOrTripItemAndInvoiceUtil_4", "fi-er-formplugin", new Object[0]));
			}

			InvoiceUtils.BillEntityType type = InvoiceUtils.BillEntityType.DailyReimburse;
			if (bill == BillOfInvoice.TripReimburseBill) {
				type = InvoiceUtils.BillEntityType.TripReimburse;
			}
			if (!CollectionUtils.isEmpty(invoiceEntryIds)) {
			}

			// 计算进项转出
			boolean isOrgOffset =InvoiceOffsetUtils.deductibleOfTaxPayer(view.getModel());
			// Input-tax transfer is recalculated only on daily bills, and only when
			// deductibleOfTaxPayer reports false for the model.
			if (BillOfInvoice.DailyReimburseBill == bill&&!isOrgOffset) {
				DynamicObjectCollection entryEntity = model.getEntryEntity("yrpg_ebgt_authenticity");
				for (int expenseIndex = 0; expenseIndex < entryEntity.size(); expenseIndex++) {
					DynamicObject expenseItem = entryEntity.get(expenseIndex);
					Long pkValue = (Long) expenseItem.getPkValue();
					String splitline = expenseItem.getString("splitline");
					// A non-empty "splitline" is parsed as the id of the row it was split from, so
					// split children of a selected expense are recalculated too. For example,
					// splitline "123" matches when 123 was selected. A non-numeric value makes
					// parseLong throw.
					Long parentId = org.apache.commons.lang.StringUtils.isEmpty(splitline)? null : Long.valueOf(Long.parseLong(splitline));
					if (expenseEntryIds.contains(pkValue) || expenseEntryIds.contains(parentId)) {
						OffsetUtils.calculateOffset(expenseIndex, false, view.getModel(), view);
					}
				}
			}
		}
	}

	/**
	 * 建立费用细单和发票分录明细之间的关系
	 *
	 * @param view 单据界面对象
	 * @param bill 单据类型
	 */
	public static void mapExpenseEntryAndInvoiceEntryBy(IFormView view, BillOfInvoice bill, List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
		IDataModel model = view.getModel();

		DynamicObject dataEntity = model.getDataEntity(true);
		DynamicObjectCollection expenseEntryDOs;
		int parentRowIndex = 0;
		// Daily bills return one collection. Trip bills return a map from trip row index to that
		// trip's expense rows, and the trip used is the first checked trip row, or else the
		// current one. parentRowIndex then addresses the sub-entry in the setValue calls below.
		Object expenseEntryEntities = bill.getExpenseEntryEntities(dataEntity);
		if (expenseEntryEntities instanceof DynamicObjectCollection) {
			expenseEntryDOs = (DynamicObjectCollection) expenseEntryEntities;
		} else {
			Map<Integer, DynamicObjectCollection> oldExpenseRelationGroup = (Map<Integer, DynamicObjectCollection>) expenseEntryEntities;
			EntryGrid tripGrid = view.getControl("tripentry");
			int[] tripIndex = tripGrid.getSelectRows();
			parentRowIndex = tripIndex.length == 0 ? model.getEntryCurrentRowIndex("tripentry") : tripIndex[0];
			expenseEntryDOs = oldExpenseRelationGroup.get(parentRowIndex);
		}

		// Snapshot taken before the pairs change, so the invoices each expense was linked to
		// before can still be found for the amount refresh at the end.
		Map<Long, InvoiceRelation> oldExpenseRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_EXPENSE);

		// 删除已关联的行
		DynamicObjectCollection invoiceAndExpenseEntrys = model.getEntryEntity("yrpg_realaffiliations");
		DynamicObjectCollection invoiceEntrys = model.getEntryEntity("invoiceentry");
		List<Integer> needDelIndexs = Lists.newArrayList();
		// Indexes are gathered first and deleted in one call, so earlier deletions cannot shift
		// the positions of rows still to be checked.
		for (int i = 0; i < invoiceAndExpenseEntrys.size(); i++) {
			if (expenseEntryIds.contains(invoiceAndExpenseEntrys.get(i).getLong("yrpg_exryid"))) {
				needDelIndexs.add(i);
			}
		}
		model.deleteEntryRows("yrpg_realaffiliations", needDelIndexs.stream().mapToInt(Integer::intValue).toArray());

		// One pair per combination: 2 expenses and 3 invoices need 6 rows. If either list is
		// empty, no rows are created and the selected expenses end up unlinked.
		int totalCount = expenseEntryIds.size() * invoiceEntryIds.size();
		if (totalCount != 0) {
			// 循环勾选的行，多对多关联分录
			int newRowIndex = 0;
			model.beginInit();
			int[] batchIds = model.batchCreateNewEntryRow("yrpg_realaffiliations", totalCount);
			for (int i = 0; i < expenseEntryIds.size(); i++) {
				for (int j = 0; j < invoiceEntryIds.size(); j++) {
					// Rows are filled expense-major: pair (i, j) lands in batchIds[i ×
					// invoiceCount + j]. For example, with 3 invoices, i=1 and j=2 use
					// batchIds[5].
					model.setValue("yrpg_exryid", expenseEntryIds.get(i), batchIds[newRowIndex]);
					model.setValue("yrpg_invoid", invoiceEntryIds.get(j), batchIds[newRowIndex]);

					// The invoice serial number is copied only when the bill defines
					// "invoiceexpserialno", taken from the invoice row whose key equals the
					// selected id.
					if (model.getProperty("invoiceexpserialno") != null) {
						for (DynamicObject invoiceEntry : invoiceEntrys) {
							if (Objects.equals(invoiceEntry.getPkValue(), invoiceEntryIds.get(j))) {
								model.setValue("invoiceexpserialno", invoiceEntry.get("serialno"), batchIds[newRowIndex]);
							}
						}
					}

					newRowIndex++;
				}
			}
			model.endInit();
		}


		// 不管关联多少插值，如果最终存在关联关系，那么代表是发票关联，否则是手动编辑
		String unionInvoiceCode = invoiceEntrys.stream().filter(entry -> invoiceEntryIds.contains(entry.getPkValue())).map(entry -> entry.getString("invoicecode")).collect(Collectors.joining(","));
		String unionInvoiceNo = invoiceEntrys.stream().filter(entry -> invoiceEntryIds.contains(entry.getPkValue())).map(entry -> entry.getString("invoiceno")).collect(Collectors.joining(","));
		ItemFrom itemFrom = invoiceEntryIds.isEmpty() ? ItemFrom.Manual : ItemFrom.InvoiceCloud;

		//发票区分 关联上，判断是否自动生成
		Boolean isAutomapinvoice = false;
		// Stores false under "isAutomapinvoice" in the thread cache, where other code on the same
		// thread can read it.
		ThreadCache.put("isAutomapinvoice",isAutomapinvoice);


		for (int rowIndex = 0; rowIndex < expenseEntryDOs.size(); rowIndex++) {
			DynamicObject expenseEntryDO = expenseEntryDOs.get(rowIndex);
			// Only rows of the chosen expense collection whose key is selected are updated. For
			// trip bills, rowIndex is the position within the chosen trip row's sub-entry.
			if (expenseEntryIds.contains(ErCommonUtils.getPk(expenseEntryDO))) {
				if (BillOfInvoice.TripReimburseBill == bill) {
					model.setValue("invoiceno_entry", InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo),rowIndex,parentRowIndex);
					model.setValue("invoicelink", InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode),rowIndex,parentRowIndex);
					model.setValue("itemfrom",itemFrom.getValue(),rowIndex,parentRowIndex);

				} else {
					model.setValue("yrpg_ebgt_invoiceno", InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo),rowIndex);
					model.setValue("yrpg_invoicelink", InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode),rowIndex);
					model.setValue("itemfrom",itemFrom.getValue(),rowIndex);
				}
			}
		}

		InvoiceUtils2.clearCacheRelation();
		InvoiceOffsetUtils.refreshAll(model,0);
		//更新发票冲减及冲减金额
		InvoiceOffsetUtils.refreshAllInvoiceOffsetAndOutAmount(view,0);
		view.updateView(bill.getExpenseEntryEntityName());


		// 设置了是否已关联发票
		updateIsMapExpense(view, dataEntity);
		view.updateView(bill.getExpenseEntryEntityName());

		//获取费用与发票关联关系
		if (bill == BillOfInvoice.DailyReimburseBill) {

			// Merges the invoices each expense was linked to before with the new selection, so
			// invoices that lost a link are recalculated too. For example, expense 5 moving from
			// invoice 10 to 11 refreshes both 10 and 11.
			Set<Long> mayUpdateInvoiceSet = new HashSet<>();
			for (Long expenseEntryId : expenseEntryIds) {
				InvoiceRelation relation = oldExpenseRelationGroup.get(expenseEntryId);
				if (relation != null) {
					Set<Long> oldInvoiceHeadIdSet = relation.getOtherViewIds();
					if (!CollectionUtils.isEmpty(oldInvoiceHeadIdSet)) {
						mayUpdateInvoiceSet.addAll(oldInvoiceHeadIdSet);
					}
				}
			}

			mayUpdateInvoiceSet.addAll(invoiceEntryIds);
			updateInvoiceInfoCurrentExpenseAmountByInvoiceId(view, mayUpdateInvoiceSet);
		}

	}

	/**
	 * 只针对当前界面的发票，根据发票关联关系汇总待报销金额
	 */
	public static void updateInvoiceInfoCurrentExpenseAmountByInvoiceId(IFormView view, Set<Long> invoiceHeadIdSet) {
		IDataModel model = view.getModel();
		// Relations are read from the invoice side after the pairs were rewritten. Ids with no row
		// in "invoiceentry" are skipped.
		Map<Long, InvoiceRelation> newInvoiceRelationGroup = InvoiceUtils2.getAllInvoiceRelationGroup(view, RelationMainView.VIEW_INVOICE);
		for (Long invoiceHeadId : invoiceHeadIdSet) {
			InvoiceRelation relation = newInvoiceRelationGroup.get(invoiceHeadId);
			int[] invoiceIndexes = InvoiceUtils2.getIndexes(model, "invoiceentry", Collections.singleton(invoiceHeadId));
			if(invoiceIndexes.length==0){
				continue;
			}

			int invoiceRowIndex = invoiceIndexes[0];
			// Without a relation, the empty index array makes the amount fall back to the invoice
			// total.
			if (relation == null || relation.getRelationEnum() == null) {
				updateInvoiceInfoCurrentExpenseAmount(model, new int[0], invoiceRowIndex);
			} else if (ItemInvoiceRelationEnum.IsOneForOne == relation.getRelationEnum()
					|| ItemInvoiceRelationEnum.IsNForOne == relation.getRelationEnum()) {

				// For one-to-one and many-to-one links, the amount becomes the sum over the linked
				// "yrpg_ebgt_authenticity" rows.
				int[] expenseIndexes = InvoiceUtils2.getIndexes(model, "yrpg_ebgt_authenticity", relation.getOtherViewIds());
				updateInvoiceInfoCurrentExpenseAmount(model, expenseIndexes, invoiceRowIndex);

			} else {
				// 其他关联关系的时候清空待报销费用金额
				updateInvoiceInfoCurrentExpenseAmount(model, new int[0], invoiceRowIndex);
			}
		}
	}

	public static void updateInvoiceInfoCurrentExpenseAmount(IDataModel dataModel, int[] expenseRowIndexes, int invoiceRowIndex) {
		// Does nothing unless the row index is valid and the bill defines "ismutilreimburse". The
		// invoice "totalamount" is the default result.
		if (invoiceRowIndex != -1 && dataModel.getProperty("ismutilreimburse") != null) {
			BigDecimal oriReimburseAmount = (BigDecimal) dataModel.getValue("totalamount", invoiceRowIndex);
			Object invCurrency = dataModel.getValue("invoicecurrency", invoiceRowIndex);
			if (expenseRowIndexes.length != 0) {
				DynamicObjectCollection entryEntity = dataModel.getEntryEntity("yrpg_ebgt_authenticity");
				// Sums "expeapproveamount" of the linked rows that pass the currency filter. For
				// example, a total of 100 with passing rows 30 and 40 gives 70; if no row passes,
				// the pooled amount stays 100.
				Optional<BigDecimal> reduce = Arrays.stream(expenseRowIndexes).filter(index -> invCurrency == entryEntity.get(index).get("entrycurrency"))
						.mapToObj(index -> entryEntity.get(index).getBigDecimal("expeapproveamount")).reduce(BigDecimal::add);
				if (reduce.isPresent()) {
					oriReimburseAmount = reduce.get();
				}
			}
			dataModel.setValue("poolreimburseamount", oriReimburseAmount, invoiceRowIndex);
		}

	}

	/**
	 * For each expense with existing links, if the first previously linked invoice (in grid order)
	 * is not in the new selection, clears "islinkagedetail" on every invoice row that expense was
	 * linked to. A null invoice list skips the clearing.
	 */
	public static void resetInvoiceInfo(IDataModel model, List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {

		// The row count is read once, before any row changes are made.
		int invoiceDownCount = model.getEntryRowCount("invoiceentry");
		for (Long expenseEntryId : expenseEntryIds) {
			List<DynamicObject> mapInvoiceInfo = getInvoiceEntrysByExpenseEntryId(model.getDataEntity(true), expenseEntryId);
			if (CollectionUtils.isEmpty(mapInvoiceInfo)) {
				continue;
			}
			// 上次关联的发票逐个处理，是否还关联进该报销单了
			List<Long> invoiceHeadIds = mapInvoiceInfo.stream().map(info -> (Long) info.getPkValue()).collect(Collectors.toList());
			if (invoiceEntryIds != null && !invoiceEntryIds.contains(invoiceHeadIds.get(0))) {
				for (int i = 0; i < invoiceDownCount; i++) {
					Long invoiceObjID = (Long) ((DynamicObjectCollection) model.getValue("invoiceentry"))
							.get(i).getPkValue();
					if (invoiceHeadIds.contains(invoiceObjID)) {
						model.setValue("islinkagedetail", false, i);
					}
				}
			}
		}
	}

	/**
	 * Returns an empty string when linking may go ahead, or else a localized message for the first
	 * rule that fails.
	 */
	public static String checkRelate(IFormView view, BillOfInvoice bill, List<Long> expenseEntryIds, List<Long> invoiceEntryIds) {
		IDataModel model = view.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		String msg = "";
		if (expenseEntryIds.isEmpty()) {
			// The message names the expense entry by its display name from the entity metadata, so
			// it matches the bill type.
			String entityDisplayName = model.getDataEntityType().getAllEntities().get(bill.getExpenseEntryEntityName()).getDisplayName().toString();

			msg = String.format(ResManager.loadKDString("请先选中“%1$s”%2$s。", "RelateExpenseOrTripItemAndInvoiceUtil_5", "fi-er-formplugin", new Object[0]), entityDisplayName,
					ResManager.loadKDString("后再关联。", "RelateExpenseOrTripItemAndInvoiceUtil_6", "fi-er-formplugin", new Object[0]));
			return msg;
		}

		// True only when none of the selected expenses has a linked invoice. Combined with an
		// empty invoice selection, there is nothing to link or unlink.
		boolean noMapInvoice = expenseEntryIds.stream().allMatch(entryId -> getInvoiceEntrysByExpenseEntryId(dataEntity, entryId).isEmpty());

		if (noMapInvoice && invoiceEntryIds.isEmpty()) {
			msg = ResManager.loadKDString("请先选中发票信息分录，再进行关联。", "RelateExpenseOrTripItemAndInvoiceUtil_1","fi-er-formplugin", new Object[0]);
			return msg;
		}

		return msg;
	}


	/**
	 * 进行校验是否允许关联，选中的发票和原有的发票必须同类型
	 */
	private static boolean checkIsAllowMapTripOrExpenseEntry(IFormView view, List<Long> invoiceEntryIds) {

		// When the configuration does not require one invoice type, or the bill has no invoice
		// rows, any selection is allowed.
		boolean isMustSameType = ErStdConfig.isMustSameInvoiceTypeInRelatingInvoice();

		if (!isMustSameType) {
			return true;
		}


		DynamicObject dataEntity = view.getModel().getDataEntity(true);
		DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
		if (invoiceEntryDOs.isEmpty()) {
			return true;
		}


		// Counts distinct "invoicetype" values among the selected invoice rows only. Zero or one
		// type passes; two different types fail.
		long invoiceTypeCount = invoiceEntryDOs.stream()
				.filter(entry -> invoiceEntryIds.contains(ErCommonUtils.getPk(entry)))
				.map(entry -> entry.getString("invoicetype")).distinct().count();
		return invoiceTypeCount <= 1;
	}

	public static List<Long> setAndGetSelectedRowEntryId(IFormView view, BillOfInvoice bill) {
		IDataModel model = view.getModel();
		EntryGrid grid = view.getControl(bill.getExpenseEntryEntityName());
		// These are row indexes into the expense collection resolved below. For trip bills, they
		// index the chosen trip row's sub-entry.
		int[] rowIndexs = grid.getSelectRows();

		DynamicObjectCollection expenseEntryEntity;
		// 若为出差报销单需根据选中的出差申请单分录获取费用报销单分录对象
		if (bill == BillOfInvoice.TripReimburseBill) {
			EntryGrid tripGrid = view.getControl("tripentry");
			int[] tripIndex = tripGrid.getSelectRows();
			int selectRowIndex;
			if (tripIndex.length == 0) {
				// 单选时，勾选行数为0
				selectRowIndex = view.getModel().getEntryCurrentRowIndex("tripentry");
			} else {
				selectRowIndex = tripIndex[0];
			}
			Map<Integer, DynamicObjectCollection> tripMap = (Map<Integer, DynamicObjectCollection>) bill.getExpenseEntryEntities(model.getDataEntity(true));
			expenseEntryEntity = tripMap.get(selectRowIndex);
		} else {
			expenseEntryEntity = (DynamicObjectCollection) bill.getExpenseEntryEntities(model.getDataEntity(true));
		}

		// With no expense rows, an empty list is returned, and checkRelate then reports that no
		// expense is selected.
		if (CollectionUtils.isEmpty(expenseEntryEntity)) {
			return new ArrayList<>();
		}

		// 补充 id 字段为0的数据
		Arrays.stream(rowIndexs)
				.mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex))
				.forEach(entry -> {
					Long entryId = (Long) entry.getPkValue();
					if (Objects.equals(entryId, 0L)) {
						entryId = ORM.create().genLongId(view.getEntityId());
						entry.set("id", entryId);
					}
				});


		// Collects the keys in grid selection order, leaving out any row whose key is still 0.
		List<Long> expenseEntryIds = Arrays.stream(rowIndexs)
				.mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex))
				.filter(expenseEntry -> !Objects.equals(expenseEntry.getPkValue(), 0L))
				.map(entry -> (Long) entry.getPkValue())
				.collect(Collectors.toList());
		return expenseEntryIds;
	}

	private static List<Long> setAndGetSelectedRowEntryId(IFormView view, String entityName) {
		IDataModel model = view.getModel();
		EntryGrid grid = view.getControl(entityName);
		int[] rowIndexs = grid.getSelectRows();
		DynamicObjectCollection expenseEntryEntity = model.getDataEntity(true).getDynamicObjectCollection(entityName);

		List<Long> expenseEntryIds = new ArrayList<>();
		// Returns an empty list when the collection is missing or empty, or when more rows are
		// selected than exist.
		if (expenseEntryEntity == null || expenseEntryEntity.isEmpty() || rowIndexs.length > expenseEntryEntity.size()) {
			return expenseEntryIds;
		}


		// 补充 id 字段为0的数据
		Arrays.stream(rowIndexs)
				.mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex))
				.forEach(entry -> {
					Long entryId = (Long) entry.getPkValue();
					if (Objects.equals(entryId, 0L)) {
						entryId = ORM.create().genLongId(view.getEntityId());
						entry.set("id", entryId);
					}
				});

		expenseEntryIds = Arrays.stream(rowIndexs)
				.mapToObj(rowIndex -> expenseEntryEntity.get(rowIndex))
				.filter(expenseEntry -> !Objects.equals(expenseEntry.getPkValue(), 0L))
				.map(entry -> (Long) entry.getPkValue())
				.collect(Collectors.toList());
		return expenseEntryIds;
	}

	/**
	 * Removes pair rows whose invoice id or expense id no longer matches a row in "invoiceentry"
	 * or "yrpg_ebgt_authenticity". Rows are kept when the bill defines "invoiceexpisunbind" and
	 * its value at the same index is true.
	 */
	public static void clearDirtExpenseAndInvoiceEntry(IFormView billView) {
		DynamicObject dataEntity = billView.getModel().getDataEntity(true);
		DynamicObjectCollection invoiceAndExpenseEntry = dataEntity.getDynamicObjectCollection("yrpg_realaffiliations");
		Set<Long> invoiceEntryIds = dataEntity.getDynamicObjectCollection("invoiceentry")
				.stream().map(entryx -> (Long) entryx.getPkValue()).collect(Collectors.toSet());
		Set<Long> expenseEntryIds = dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity")
				.stream().map(entryx -> (Long) entryx.getPkValue()).collect(Collectors.toSet());

		// 删除多余行
		List<Integer> delIndexs = Lists.newArrayList();
		for (int i = 0; i < invoiceAndExpenseEntry.size(); i++) {
			DynamicObject entry = invoiceAndExpenseEntry.get(i);
			long expenseEntryId = entry.getLong("yrpg_exryid");
			long invoiceEntryId = entry.getLong("yrpg_invoid");
			if (!invoiceEntryIds.contains(invoiceEntryId) || !expenseEntryIds.contains(expenseEntryId)) {


				// 除报销外关联的部分不删除
				if (billView.getModel().getProperty("invoiceexpisunbind") != null && (Boolean) billView.getModel().getValue("invoiceexpisunbind", i)) {
					continue;
				}
				delIndexs.add(i);
			}
		}

		// Deletes all collected indexes in one call, for the same index-shift reason as in the
		// rebuild above.
		billView.getModel().deleteEntryRows("yrpg_realaffiliations", delIndexs.stream().mapToInt(Integer::intValue).toArray());
	}

	public static void updateIsMapExpense(IFormView view, DynamicObject dataEntity) {
		IDataModel model = view.getModel();
		// Collects the invoice ids used by any pair. Each invoice row is then flagged "1" if it
		// appears there and "0" otherwise; for example, pairs naming only invoice 10 set "1" on
		// row 10 and "0" on every other row.
		Set<Long> invoiceHeadEntryIds = dataEntity.getDynamicObjectCollection("yrpg_realaffiliations").stream().map(entryx -> entryx.getLong("yrpg_invoid")).collect(Collectors.toSet());

		DynamicObjectCollection invoiceHeadEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
		for (int i = 0; i < invoiceHeadEntrys.size(); i++) {
			DynamicObject entry = invoiceHeadEntrys.get(i);

			if (invoiceHeadEntryIds.contains(entry.getPkValue())) {
				model.setValue("ismapexpense", "1", i);
			} else {
				model.setValue("ismapexpense", "0", i);
			}
		}

	}

	/**
	 * Rewrites invoice numbers and codes on each expense row from the current pairs.
	 */
	private static void updateInvoiceNoAndCodeInExpenseEntry(IFormView billView, DynamicObject dataEntity) {
		IDataModel model = billView.getModel();
		DynamicObjectCollection expenseEntrys = dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");
		for (int i = 0; i < expenseEntrys.size(); i++) {
			DynamicObject expenseEntry = expenseEntrys.get(i);

			String itemFrom = expenseEntry.getString("itemfrom");
			String unionInvoiceNos = "";
			String unionInvoiceCodes = "";

			Long expenseEntryId = (Long) expenseEntry.getPkValue();
			// Rows marked "invoicefromparent" with a numeric "splitline" are given empty numbers
			// and codes instead of looking up pairs.
			if (expenseEntry.containsProperty("invoicefromparent")
					&& expenseEntry.containsProperty("splitline")
					&& Boolean.TRUE.equals(expenseEntry.getBoolean("invoicefromparent"))
					&& !StringUtils.isBlank(expenseEntry.get("splitline"))
					&& StringUtils.isNumeric(expenseEntry.getString("splitline"))) {
			} else {
				unionInvoiceNos = getInvoiceNosByExpenseEntryId(dataEntity, expenseEntryId);
				unionInvoiceCodes = getInvoiceCodesByExpenseEntryId(dataEntity, expenseEntryId);
			}

			// 若不为空，则多个明显是发票关联，否则看是否已经是手动或导入的细单，否则为手动的
			if (org.apache.commons.lang3.StringUtils.isBlank(unionInvoiceNos) && org.apache.commons.lang3.StringUtils.equals(itemFrom, ItemFrom.EntryImport.getValue())) {

			} else {
				model.setValue("yrpg_ebgt_invoiceno", unionInvoiceNos, i);
				model.setValue("yrpg_invoicelink", unionInvoiceCodes, i);

				List<DynamicObject> invoiceEntrysByExpenseEntryId = getInvoiceEntrysByExpenseEntryId(dataEntity, expenseEntryId);
				if (invoiceEntrysByExpenseEntryId.isEmpty()) {
					model.setValue("itemfrom", ItemFrom.Manual.getValue(), i);
				}
			}
		}
	}


	private static String getInvoiceCodesByExpenseEntryId(DynamicObject dataEntity, Long expenseEntryId) {
		List<DynamicObject> invoiceEntrys = getInvoiceEntrysByExpenseEntryId(dataEntity, expenseEntryId);
		// Codes are joined with commas in invoice grid order, then passed through
		// InvoiceUtils.getLimitedInvoiceCode.
		String unionInvoiceCode = invoiceEntrys.stream().map(entry -> entry.getString("invoicecode")).collect(Collectors.joining(","));
		return InvoiceUtils.getLimitedInvoiceCode(unionInvoiceCode);
	}

	private static String getInvoiceNosByExpenseEntryId(DynamicObject dataEntity, Long expenseEntryId) {
		List<DynamicObject> invoiceEntrys = getInvoiceEntrysByExpenseEntryId(dataEntity, expenseEntryId);
		// Same as the code lookup above, but for "invoiceno", passed through getLimitedInvoiceNo.
		String unionInvoiceNo = invoiceEntrys.stream().map(entry -> entry.getString("invoiceno")).collect(Collectors.joining(","));
		return InvoiceUtils.getLimitedInvoiceNo(unionInvoiceNo);
	}

	/**
	 * Two passes: first the set of invoice ids paired with the expense, then the invoice rows in
	 * grid order whose key is in that set. Duplicate pairs therefore yield each invoice once, and
	 * an expense with no pairs gets an empty list.
	 */
	public static List<DynamicObject> getInvoiceEntrysByExpenseEntryId(DynamicObject dataEntity, Long expenseEntryId) {
		DynamicObjectCollection invoiceEntrys = dataEntity.getDynamicObjectCollection("invoiceentry");
		DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection("yrpg_realaffiliations");
		Set<Long> invoiceEntryIds = invoiceAndExpenseEntrys.stream().filter(entry -> Objects.equals(entry.getLong("yrpg_exryid"), expenseEntryId)).map(entry -> entry.getLong("yrpg_invoid")).collect(Collectors.toSet());
		List<DynamicObject> filterInvoiceEntrys = invoiceEntrys.stream().filter(entry -> invoiceEntryIds.contains(entry.getPkValue())).collect(Collectors.toList());
		return filterInvoiceEntrys;
	}



}
