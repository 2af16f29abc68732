/*
 * Writes collected reimbursement-journal amounts back onto the matching reimbursement bill inside
 * the operation's transaction. For each collected entity it finds one reimbursement bill, either
 * by the apply id or by the upstream bill type plus upstream id. For journal rows not yet linked
 * to that bill it appends compliance rows. For rows already linked it queues SQL increments. The
 * parameter lists are shared across all entities and are flushed only after every bill has been
 * saved. The ids of the matched bills are then passed to the verification and hxflow operations.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * 预算报销单-数据采集; 数据采集成功后,需要同步将采集的信息回写到对应的申请单/直接报销单进行比对和联动付款处理;
 * <p>
 *
 */
public class EbgtCollectOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// Loads every field of the bill so the journal entries and source ids read in the
		// transaction are present on the data entities.
		fieldKeys.addAll(billEntityType.getAllFields().keySet());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		DynamicObject[] dataEntities = e.getDataEntities();
		// All three batched updates below run on the slm database route.
		DBRoute dbRoute = new DBRoute("slm");
		// These batches collect parameters across all entities. paramList holds compliance
		// increments for the apply-id path. paramOtherList holds authenticity increments for the
		// upstream path. paramOtherList1 holds compliance collected-amount increments for upstream
		// rows that are already linked.
		List<Object[]> paramList = new ArrayList<>();
		List<Object[]> paramOtherList = new ArrayList<>();
		List<Object[]> paramOtherList1 = new ArrayList<>();
		// Ids of matched bills; an entity matched by both lookups contributes two ids.
		List<Long> applyIds = new ArrayList<>();
		for (DynamicObject data : dataEntities) {
			// flag stays true only when the upstream id is empty; it decides which journal branch
			// and which SQL batches are used below.
			Boolean flag = true;
			DynamicObject[] bills = null;
			String applyId = data.getString("yrpg_ebgt_appiyld");
			if (StringUtils.isEmpty(applyId) || applyId == "") {

			} else {
				QFilter qFilter = new QFilter("yrpg_ebgt_documentsid", "=", applyId);
				// Only the first matching bill is used; an empty result leaves bills empty, and
				// nothing is written for the entity.
				bills = this.getApplyBill(qFilter);
				if (bills.length > 0) {
					applyIds.add(bills[0].getLong("id"));
				}
			}
			String upstream = "";
			String upstreamId = "";
			upstream = data.getString("yrpg_ebgt_upstream");
			upstreamId = data.getString("yrpg_ebgt_upstreamld");
			if (StringUtils.isEmpty(upstreamId) || upstreamId == "") {

			} else {
				flag = false;
				QFilter srcFilter = new QFilter("yrpg_ebgt_srcbilltype", "=", upstream);
				QFilter upFilter = new QFilter("yrpg_ebgt_documentsid", "=", upstreamId);
				// When an upstream id exists, this lookup replaces the result of the apply-id
				// lookup, so the upstream match wins.
				bills = this.getApplyBill(srcFilter.and(upFilter));
				if (bills.length > 0) {
					applyIds.add(bills[0].getLong("id"));
				}
			}
			// bills stays null when both ids are empty, so that entity is skipped.
			if (bills != null && bills.length > 0) {
				DynamicObject bill = bills[0];
				DynamicObjectCollection compCol = bill.getDynamicObjectCollection("yrpg_ebgt_compliance");
				// 将 预算报销单-数据采集 分录中的数据依次更新到 申请单.合规性审核序时分录 中的对应的 合规审核 的记录分录
				int seq = compCol.size() + 1;
				// Row ids already on the bill; new ids are added as rows are appended, so a
				// repeated id later in the same journal falls into the update branch. Example: two
				// apply-id entries for row R with 100 and 50 first create a row holding 100. They
				// then queue +50, and after the save the SQL brings both amounts to 150.
				List<String> rowSrcBillList = compCol.stream().map(x -> x.getString("yrpg_ebgt_rowscbillno"))
						.collect(Collectors.toList());
				DynamicObjectCollection entryCol = data.getDynamicObjectCollection("yrpg_ebgt_journal");
				for (DynamicObject entry : entryCol) {
					BigDecimal finAmount = entry.getBigDecimal("yrpg_ebgt_finamount");
					if (flag) {
						// 去数据库更新采集金额和未代表金额
						// 更新未代表金额：未代表金额+v1
						// 更新采集金额：采集金额+v1
						String upStreamRowId = entry.getString("yrpg_upstreamrowld");
						if (!rowSrcBillList.contains(upStreamRowId)) {
							// 插入一条冗余数据 到 tk_yrpg_ebgt_compliance
							DynamicObject newRow = new DynamicObject(compCol.getDynamicObjectType());
							// seq continues from the existing row count, so appended rows are
							// numbered after the existing ones.
							newRow.set("Seq", seq);
							newRow.set("yrpg_ebgt_compcostelem", entry.get("yrpg_ebgt_costelem"));
							newRow.set("yrpg_ebgt_compexpamount", entry.getString("yrpg_ebgt_expamount"));
							newRow.set("yrpg_ebgt_compfinamount", entry.getString("yrpg_ebgt_finamount"));
							// Only the apply-id path seeds the unwritten amount with the collected
							// amount.
							newRow.set("yrpg_ebgt_nowritten", entry.getString("yrpg_ebgt_finamount"));
							newRow.set("yrpg_ebgt_rowscbillno", upStreamRowId);
							compCol.add(newRow);
							rowSrcBillList.add(upStreamRowId);
							seq++;
						} else {
							// The SQL finds the bill by the collected entity's source bill type
							// and the apply id, and finds the row by its source row id.
							String srcbilltype = data.getString("yrpg_ebgt_srcbilltype");
							Object[] objects = { finAmount, finAmount, srcbilltype, applyId, upStreamRowId };
							paramList.add(objects);
						}
					} else {
						// 更新采集金额：采集金额+v1 更新tk_yrpg_ebgt_authenticity 的
						String upstreamRowId = entry.getString("yrpg_upstreamrowld");
						if (!rowSrcBillList.contains(upstreamRowId)) {
							// 插入一条冗余数据 tk_yrpg_ebgt_compliance
							DynamicObject newRow = new DynamicObject(compCol.getDynamicObjectType());
							newRow.set("Seq", seq);
							newRow.set("yrpg_ebgt_compcostelem", entry.get("yrpg_ebgt_costelem"));
							newRow.set("yrpg_ebgt_compexpamount", entry.getString("yrpg_ebgt_expamount"));
							newRow.set("yrpg_ebgt_compfinamount", entry.getString("yrpg_ebgt_finamount"));
							newRow.set("yrpg_ebgt_rowscbillno", upstreamRowId);
							compCol.add(newRow);
							rowSrcBillList.add(upstreamRowId);
							seq++;
							// On the upstream path the authenticity increment is queued whether or
							// not the compliance row is new.
							Object[] objects = { finAmount, finAmount, upstream, upstreamId, upstreamRowId };
							if (!paramOtherList.contains(objects)) {
								paramOtherList.add(objects);
							}
						} else {
							Object[] objects = { finAmount, finAmount, upstream, upstreamId, upstreamRowId };
							if (!paramOtherList.contains(objects)) {
								paramOtherList.add(objects);
							}
							// Only upstream rows that were already linked get their compliance
							// collected amount raised by SQL; new rows carry the amount in the
							// saved object.
							Object[] objects1 = { finAmount, upstream, upstreamId, upstreamRowId };
							paramOtherList1.add(objects1);
						}
					}
				}
				// 批量更新单据
				this.saveApplyBill(bills);
			}
		}

		if (paramList.size() > 0) {
			// The first two parameters pass the same amount, so the collected and unwritten
			// columns rise together.
			String sql = "/*dialect*/UPDATE tk_yrpg_ebgt_compliance SET fk_yrpg_ebgt_compfina = fk_yrpg_ebgt_compfina + CAST(? AS numeric),"
					+ "fk_yrpg_ebgt_nowritten = fk_yrpg_ebgt_nowritten + CAST(? AS numeric)  "
					+ "WHERE FID In (SELECT FID FROM tk_yrpg_ebgt_reimbursemen where fk_yrpg_ebgt_srcbilltype = ? AND fk_yrpg_ebgt_documentsid = ?) "
					+ "AND fk_yrpg_ebgt_rowsrcbillno = ? ";
			DB.executeBatch(dbRoute, sql, paramList);
			paramList.clear();
		}

		if (paramOtherList.size() > 0) {
			// Raises the real and unwritten amounts of authenticity rows by the collected amount.
			String sql = "/*dialect*/UPDATE tk_yrpg_ebgt_authenticity SET fk_yrpg_ebgt_realfina = fk_yrpg_ebgt_realfina + CAST(? AS numeric),"
					+ "fk_yrpg_ebgt_nowrittenof = fk_yrpg_ebgt_nowrittenof + CAST(? AS numeric) "
					+ "WHERE FID In (SELECT FID FROM tk_yrpg_ebgt_reimbursemen where fk_yrpg_ebgt_srcbilltype = ? AND fk_yrpg_ebgt_documentsid = ?) "
					+ "AND fk_yrpg_ebgt_rowscbillno1 = ?";
			DB.executeBatch(dbRoute, sql, paramOtherList);
			paramOtherList.clear();
		}

		if (paramOtherList1.size() > 0) {
			// Raises only the collected amount; the unwritten amount of compliance rows is left
			// unchanged on the upstream path.
			String sql = "/*dialect*/UPDATE tk_yrpg_ebgt_compliance SET fk_yrpg_ebgt_compfina = fk_yrpg_ebgt_compfina + CAST(? AS numeric)"
					+ "WHERE FID In (SELECT FID FROM tk_yrpg_ebgt_reimbursemen where fk_yrpg_ebgt_srcbilltype = ? AND fk_yrpg_ebgt_documentsid = ?) "
					+ "AND fk_yrpg_ebgt_rowsrcbillno = ?";
			DB.executeBatch(dbRoute, sql, paramOtherList1);
			paramOtherList1.clear();
		}

		// Runs verification and then hxflow on every matched bill, after all saves and increments
		// are done.
		if (applyIds.size() > 0) {
			OperationServiceHelper.executeOperate("verification", "yrpg_ebgt_reimbursement",
					applyIds.toArray(), OperateOption.create());
			OperationServiceHelper.executeOperate("hxflow", "yrpg_ebgt_reimbursement", applyIds.toArray(),
					OperateOption.create());
		}
	}

	/**
	 * Loads reimbursement bills matching the filter, with the id and the compliance-entry fields
	 * this plugin reads and writes; the result may be empty.
	 */
	private DynamicObject[] getApplyBill(QFilter qFilter) {
		DynamicObject[] applyBill = BusinessDataServiceHelper.load("yrpg_ebgt_reimbursement",
				"fid,yrpg_ebgt_compliance,yrpg_ebgt_compliance.yrpg_ebgt_compcostelem,yrpg_ebgt_compliance.yrpg_ebgt_compexpamount,"
						+ "yrpg_ebgt_compliance.yrpg_ebgt_compfinamount,yrpg_ebgt_compliance.yrpg_ebgt_nowritten,yrpg_ebgt_compliance.yrpg_ebgt_rowscbillno,yrpg_ebgt_compliance.yrpg_compliance_invoice,yrpg_ebgt_compliance.yrpg_ebgt_comphappendate,yrpg_ebgt_compliance.seq",
				new QFilter[] { qFilter });
		return applyBill;
	}

	/**
	 * Persists the bills together with the compliance rows appended in the loop.
	 */
	private void saveApplyBill(DynamicObject[] bills) {
		SaveServiceHelper.save(bills);
	}

}
