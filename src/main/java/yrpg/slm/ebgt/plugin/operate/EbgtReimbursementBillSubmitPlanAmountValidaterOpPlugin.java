/*
 * Stops saving or submitting a reimbursement bill when requested amounts exceed the remaining
 * balances. Requested amounts in the authenticity entries are summed two ways: by plan line and by
 * application entry id. Remaining balances are summed by plan line in the plan entries and by
 * application entry id in the unreported entries. Each requested sum is then checked against the
 * balance with the same key, and every excess adds an error.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 保存/提交时申请报销金额的校验<br>
 * 
 * 
 */
public class EbgtReimbursementBillSubmitPlanAmountValidaterOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		// Loads all fields so the three entry collections are populated for the validator.
		fieldKeys.addAll(billEntityType.getAllFields().keySet());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				String opKey = getOperateKey();
				switch (opKey) {
				case "save":
				case "submit":
					ExtendedDataEntity[] dataEntities = this.getDataEntities();
					for (ExtendedDataEntity extendedDataEntity : dataEntities) {
						DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
						// 申请报销分录
						DynamicObjectCollection auths = dynamicObject
								.getDynamicObjectCollection("yrpg_ebgt_authenticity");
						// 计划整理底稿分录
						DynamicObjectCollection plans = dynamicObject
								.getDynamicObjectCollection("yrpg_plan_mxassociation");
						// 未报分录
						DynamicObjectCollection noassos = dynamicObject
								.getDynamicObjectCollection("yrpg_mxnoasso_report");
						// 根据计划分录行号 合并申报行的申报金额
						Map<String, BigDecimal> authPlanMap = new HashMap<String, BigDecimal>();
						// 根据申请报销行 合并申报金额
						Map<String, BigDecimal> authNoMap = new HashMap<String, BigDecimal>();
						for (DynamicObject auth : auths) {
							String yrpgEbgtPlanline = auth.getString("yrpg_ebgt_planline");
							BigDecimal realexattot = auth.getBigDecimal("yrpg_ebgt_realexattot");
							// merge adds the amounts of rows that share a key; for example, rows
							// on plan line A with 60 and 50 give A=110.
							authPlanMap.merge(yrpgEbgtPlanline, realexattot, BigDecimal::add);
							String authNoLine = auth.getString("yrpg_applicationentryid2");
							authNoMap.merge(authNoLine, realexattot, BigDecimal::add);
						}
						// 根据行号行记录计划行的申报余额
						Map<String, BigDecimal> planMap = new HashMap<String, BigDecimal>();
						for (DynamicObject plan : plans) {
							String yrpgEbgtPlanline1 = plan.getString("yrpg_ebgt_planline1");
							BigDecimal noamount = plan.getBigDecimal("yrpg_ebgt_noamount");
							// Plan rows that share a line number also add their balances together.
							planMap.merge(yrpgEbgtPlanline1, noamount, BigDecimal::add);
						}
						// 根据行号记录未报行的申报余额
						Map<String, BigDecimal> noMap = new HashMap<String, BigDecimal>();
						for (DynamicObject no : noassos) {
							String noentryid = no.getString("yrpg_applicationentryid");
							BigDecimal noamount = no.getBigDecimal("yrpg_wbebgt_noamount");
							noMap.merge(noentryid, noamount, BigDecimal::add);
						}
						// 获取申报行对应的计划分录是否存在金额超标的情况
						for (Map.Entry<String, BigDecimal> auth : authPlanMap.entrySet()) {
							String authKey = auth.getKey();
							BigDecimal authValue = auth.getValue();
							// A requested key with no matching plan line is never compared, so it
							// passes.
							for (Map.Entry<String, BigDecimal> plan : planMap.entrySet()) {
								String planKey = plan.getKey();
								BigDecimal planValue = plan.getValue();
								// compareTo == 1 means strictly greater. With A=110 against a
								// balance of 100 an error is raised, while a balance of exactly
								// 110 passes.
								if (authKey.equals(planKey) && authValue.compareTo(planValue) == 1) {
									this.addErrorMessage(extendedDataEntity,
											"业务分录申请报销金额：" + authValue + "，大于计划分录剩余金额合计:" + planValue + ",无法提交！");
								}
							}
						}
						// 获取申报对应的未报分录是否存在金额超标的情况
						for (Map.Entry<String, BigDecimal> auth : authNoMap.entrySet()) {
							String authKey = auth.getKey();
							BigDecimal authValue = auth.getValue();
							// The same rule applies against unreported balances, keyed by
							// application entry id.
							for (Map.Entry<String, BigDecimal> no : noMap.entrySet()) {
								String planKey = no.getKey();
								BigDecimal planValue = no.getValue();
								if (authKey.equals(planKey) && authValue.compareTo(planValue) == 1) {
									this.addErrorMessage(extendedDataEntity,
											"业务分录申请报销金额：" + authValue + "，大于未报分录剩余金额合计:" + planValue + ",无法提交！");
								}
							}
						}
					}
					break;
				// Operations other than save and submit pass without checks.
				default:
					break;
				}
			}
		});
	}
}
