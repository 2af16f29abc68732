/*
 * Keeps the merge entry in step with the plan-association entry and the non-associated entry on
 * save, submit and hj. Every merge row is keyed by the pair of application id and application
 * entry id. When merge rows already exist, matching rows are refreshed from their source, rows
 * with no source are removed, and missing source pairs are appended. When the merge entry is
 * empty, it is built fresh from all plan rows and then all non-associated rows. The edits are made
 * in place on the entities passed to the transaction event.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.plugin.Plugin;

/**
 * 保存、提交时处理合并分录：
 * 合并分录已有数据时，按申请ID与申请明细行ID从关联计划分录、逐笔关联分录回写成本中心等信息；
 * 合并分录为空时，由关联计划分录与逐笔关联分录生成合并分录。
 */
public class EbgtReimbursementMergePlanAndNoassoOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
	private static final Log logger = LogFactory.getLog(EbgtReimbursementMergePlanAndNoassoOpPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// 获取所有需要的字段信息
		List<String> fieldKeys = e.getFieldKeys();
		// 添加实体所有字段
		fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Any other operation key leaves the entries untouched.
		if (e.getOperationKey().equals("save") || e.getOperationKey().equals("submit") || e.getOperationKey().equals("hj")) {
			DynamicObject[] dataEntities = e.getDataEntities();
			for (DynamicObject data : dataEntities) {
				DynamicObjectCollection mergeReports = data.getDynamicObjectCollection("yrpg_mxnoasso_report1");
				DynamicObjectCollection plans = data.getDynamicObjectCollection("yrpg_plan_mxassociation");
				DynamicObjectCollection noReports = data.getDynamicObjectCollection("yrpg_mxnoasso_report");
				//合并分录已有数据时按申请ID与行ID回写，补充新增的行，移除已不存在的行，否则重新生成
				if (mergeReports.size() > 0) {
					// Unmatched rows are gathered here and removed after the loop, so the
					// collection being iterated is never changed during iteration.
					List<DynamicObject> staleMerges = new ArrayList<>();
					for (DynamicObject merge : mergeReports) {
						String yrpg_applicationid1 = merge.getString("yrpg_applicationid1");
						String yrpg_applicationentryid1 = merge.getString("yrpg_applicationentryid1");
						boolean matched = false;

						for (DynamicObject plan : plans) {
							// A plan row matches on planid1 and planline1. The key fields
							// themselves are never overwritten, so a refreshed row keeps its
							// identity.
							if (plan.getString("yrpg_ebgt_planid1").equals(yrpg_applicationid1) && plan.getString("yrpg_ebgt_planline1").equals(yrpg_applicationentryid1)) {
								matched = true;
								merge.set("yrpg_wbexpense_factor1", plan.get("yrpg_expense_factor"));
								merge.set("yrpg_commerce_wbcourse1", plan.get("yrpg_commerce_jhcourse"));
								merge.set("yrpg_wbebgt_hperiod1", plan.get("yrpg_ebgt_hperiod"));
								merge.set("yrpg_wbebgt_person1", plan.get("yrpg_jhebgt_person"));
								merge.set("yrpg_wbebgt_noamount1", plan.get("yrpg_ebgt_noamount"));
								merge.set("yrpg_wbapport_wbamoun1", plan.get("yrpg_apport_jhhdamount"));
								merge.set("yrpg_wbapport_amoun1", plan.get("yrpg_apport_amount"));
								merge.set("yrpg_wbdh1", plan.get("yrpg_bxdh"));
								merge.set("yrpg_sybigintfield11", plan.get("yrpg_sybigintfield2"));
								merge.set("yrpg_wbcxflow1", plan.get("yrpg_cxflow"));
								merge.set("yrpg_soriginrecordid11", plan.get("yrpg_soriginrecordid2"));
							}
						}
						for (DynamicObject noReport : noReports) {
							// This loop runs after the plan loop, so if both a plan row and a
							// non-associated row share the key, the non-associated row's values
							// are the ones that remain.
							if (noReport.getString("yrpg_applicationid").equals(yrpg_applicationid1) && noReport.getString("yrpg_applicationentryid").equals(yrpg_applicationentryid1)) {
								matched = true;
								merge.set("yrpg_wbexpense_factor1", noReport.get("yrpg_wbexpense_factor"));
								merge.set("yrpg_commerce_wbcourse1", noReport.get("yrpg_commerce_wbcourse"));
								merge.set("yrpg_wbebgt_hperiod1", noReport.get("yrpg_wbebgt_hperiod"));
								merge.set("yrpg_wbebgt_person1", noReport.get("yrpg_wbebgt_person"));
								merge.set("yrpg_wbebgt_noamount1", noReport.get("yrpg_wbebgt_noamount"));
								merge.set("yrpg_wbapport_wbamoun1", noReport.get("yrpg_wbapport_wbamoun"));
								merge.set("yrpg_wbapport_amoun1", noReport.get("yrpg_wbapport_amoun"));
								merge.set("yrpg_wbdh1", noReport.get("yrpg_wbdh"));
								merge.set("yrpg_sybigintfield11", noReport.get("yrpg_sybigintfield1"));
								merge.set("yrpg_wbcxflow1", noReport.get("yrpg_wbcxflow"));
								merge.set("yrpg_soriginrecordid11", noReport.get("yrpg_soriginrecordid1"));
							}
						}
						// A merge row with no source under either key is dropped from the entry.
						if (!matched) {
							staleMerges.add(merge);
						}
					}
					for (DynamicObject stale : staleMerges) {
						mergeReports.remove(stale);
					}
					// Only pairs not yet present are appended. Because hasMergeEntry also sees
					// rows added in this loop, a duplicate key among the sources yields a single
					// merge row.
					for (DynamicObject plan : plans) {
						if (!this.hasMergeEntry(mergeReports, plan.getString("yrpg_ebgt_planid1"), plan.getString("yrpg_ebgt_planline1"))) {
							this.mergePlanToMergeEntry(plan, mergeReports);
						}
					}
					for (DynamicObject noReport : noReports) {
						if (!this.hasMergeEntry(mergeReports, noReport.getString("yrpg_applicationid"), noReport.getString("yrpg_applicationentryid"))) {
							this.mergeNoreportToMergeEntry(noReport, mergeReports);
						}
					}
				} else {
					// With an empty merge entry there is no duplicate check, so two source rows
					// with the same key produce two merge rows, with plan rows placed first.
					for (DynamicObject plan : plans) {
						this.mergePlanToMergeEntry(plan, mergeReports);
					}
					for (DynamicObject noReport : noReports) {
						this.mergeNoreportToMergeEntry(noReport,mergeReports);
					}
				}
			}
		}
	}


	/**
	 * Appends a new merge row and copies the non-associated row's values into it, including its
	 * application id and entry id, which become the key for later refreshes.
	 */
	private void mergeNoreportToMergeEntry(DynamicObject noReport, DynamicObjectCollection mergeReports) {
		DynamicObject merge = mergeReports.addNew();
		merge.set("yrpg_wbexpense_factor1", noReport.get("yrpg_wbexpense_factor"));
		merge.set("yrpg_commerce_wbcourse1", noReport.get("yrpg_commerce_wbcourse"));
		merge.set("yrpg_wbebgt_hperiod1", noReport.get("yrpg_wbebgt_hperiod"));
		merge.set("yrpg_wbebgt_person1", noReport.get("yrpg_wbebgt_person"));
		merge.set("yrpg_wbebgt_noamount1", noReport.get("yrpg_wbebgt_noamount"));
		merge.set("yrpg_wbapport_wbamoun1", noReport.get("yrpg_wbapport_wbamoun"));
		merge.set("yrpg_wbapport_amoun1", noReport.get("yrpg_wbapport_amoun"));
		merge.set("yrpg_wbdh1", noReport.get("yrpg_wbdh"));
		merge.set("yrpg_applicationid1", noReport.get("yrpg_applicationid"));
		merge.set("yrpg_applicationentryid1", noReport.get("yrpg_applicationentryid"));
		merge.set("yrpg_sybigintfield11", noReport.get("yrpg_sybigintfield1"));
		merge.set("yrpg_wbcxflow1", noReport.get("yrpg_wbcxflow"));
		merge.set("yrpg_soriginrecordid11", noReport.get("yrpg_soriginrecordid1"));
	}

	/**
	 * Same as the non-associated variant, except that the plan row's planid1 and planline1 serve
	 * as the application id and entry id of the new merge row.
	 */
	private void mergePlanToMergeEntry(DynamicObject plan, DynamicObjectCollection mergeReports) {
		DynamicObject merge = mergeReports.addNew();
		merge.set("yrpg_wbexpense_factor1", plan.get("yrpg_expense_factor"));
		merge.set("yrpg_commerce_wbcourse1", plan.get("yrpg_commerce_jhcourse"));
		merge.set("yrpg_wbebgt_hperiod1", plan.get("yrpg_ebgt_hperiod"));
		merge.set("yrpg_wbebgt_person1", plan.get("yrpg_jhebgt_person"));
		merge.set("yrpg_wbebgt_noamount1", plan.get("yrpg_ebgt_noamount"));
		merge.set("yrpg_wbapport_wbamoun1", plan.get("yrpg_apport_jhhdamount"));
		merge.set("yrpg_wbapport_amoun1", plan.get("yrpg_apport_amount"));
		merge.set("yrpg_wbdh1", plan.get("yrpg_bxdh"));
		merge.set("yrpg_applicationid1", plan.get("yrpg_ebgt_planid1"));
		merge.set("yrpg_applicationentryid1", plan.get("yrpg_ebgt_planline1"));
		merge.set("yrpg_sybigintfield11", plan.get("yrpg_sybigintfield2"));
		merge.set("yrpg_wbcxflow1", plan.get("yrpg_cxflow"));
		merge.set("yrpg_soriginrecordid11", plan.get("yrpg_soriginrecordid2"));
	}

	/**
	 * Objects.equals lets a null id on the merge row match a null id from the source, and a linear
	 * scan returns true on the first merge row whose two ids both match.
	 */
	private boolean hasMergeEntry(DynamicObjectCollection mergeReports, String applicationId, String applicationEntryId) {
		for (DynamicObject merge : mergeReports) {
			if (Objects.equals(merge.getString("yrpg_applicationid1"), applicationId) && Objects.equals(merge.getString("yrpg_applicationentryid1"), applicationEntryId)) {
				return true;
			}
		}
		return false;
	}
}
