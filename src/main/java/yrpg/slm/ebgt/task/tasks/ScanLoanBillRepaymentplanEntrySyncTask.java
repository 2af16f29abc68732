/*
 * Scheduled task that finds the current period of type YXQJ and collects every loan bill whose
 * plan sub-entries reference that period. It pushes those bills through a configured conversion
 * rule into repayment bills. The pushed bills are saved again with warnings, prompts and
 * permission checks turned off. Each one is then checked against its status, its period dates, the
 * auto-repay flag and, for some sales teams, an operational budget balance. Bills that fail any
 * check are deleted in one batch at the end.
 */
package yrpg.slm.ebgt.task.tasks;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import yrpg.slm.ebgt.business.service.LogService;
import yrpg.slm.ebgt.common.utils.CommonUtils;
import yrpg.slm.ebgt.common.utils.DateUtils;

/****
 * 货款单下推还款单
 */
public class ScanLoanBillRepaymentplanEntrySyncTask extends AbstractTask {

	/**
	 * Shared by all instances; push failures are logged at info level and each deletion reason at
	 * error level.
	 */
	private static Log logger = LogFactory.getLog(ScanLoanBillRepaymentplanEntrySyncTask.class);

	/**
	 * Passed as the algo key of the loan bill DataSet query, so that query is tagged with this
	 * class name.
	 */
	private final String algoKey = this.getClass().getName();
	private LogService logService = new LogService();

	/**
	 * 按当前期间查询货款单并下推还款单
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// The timestamp, to the second, is used only to build the task number string.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String newDateStr = sdf.format(new Date());
		//期间
		QFilter qFilter = new QFilter("begindate", "<=", DateUtils.getStartOrEndDate(new Date(), false));
		qFilter.and(new QFilter("enddate", ">=", DateUtils.getStartOrEndDate(new Date(), false)));
		qFilter.and(new QFilter("periodtype.number", "=", "YXQJ"));
		// bdPeriod is dereferenced directly, so on a day with no matching YXQJ period the task
		// fails here before any loan bill is read.
		DynamicObject bdPeriod = CommonUtils.getDynamicObjectByMultiCondition("bd_period", qFilter);
		Object periodPkValue = bdPeriod.getPkValue();
		// Filters on the period id in the second-level sub-entry (yrpg_subentryentity1 under
		// yrpg_entryloan), so a loan bill qualifies through its plan lines rather than its header.
		QFilter loanbillQF = new QFilter("yrpg_entryloan.yrpg_subentryentity1.yrpg_sub_entry_period.id", "=", periodPkValue);
		String taskNumber = "loanTask-" + newDateStr;
		DataSet loanDateSet = QueryServiceHelper.queryDataSet(
				algoKey,
				"yrpg_ebgt_loanbill",
				"id",
				new QFilter[] {loanbillQF},
				null);
		ArrayList <Object> loanIds = new ArrayList <>();

		for (Row row : loanDateSet) {
			Long loanid = row.getLong("id");
			loanIds.add(loanid);
		}


		// An empty id list still reaches pushRepayBill, and the push then runs with no selected
		// rows.
		pushRepayBill(loanIds,taskNumber);
	}

	//下推还款单
	private void pushRepayBill(ArrayList<Object> idlists,String taskNumber) {
		// Each source id becomes one selected row, the same shape a list selection hands to a
		// push.
		List <ListSelectedRow> selectedRows = new ArrayList <>(idlists.size());
		for(int i = 0; i < idlists.size(); ++i) {
			ListSelectedRow selectedRow = new ListSelectedRow(idlists.get(i));
			selectedRows.add(selectedRow);
		}


		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber("yrpg_ebgt_loanbill");
		String targetCode;
		targetCode = "yrpg_ebgt_repaybill";
		pushArgs.setTargetEntityNumber(targetCode);

		pushArgs.setBuildConvReport(true);
		// The rule id is resolved from a static code, so the loan-to-repay mapping comes from
		// configuration.
		pushArgs.setRuleId(CommonUtils.getNumberByStaticCode("KEY_CONVERT_ID_LOANBILL_TO_REPAYBILL"));
		pushArgs.setSelectedRows(selectedRows);
		// pushAndSave both converts and persists the target bills; the ids it reports are reloaded
		// below.
		ConvertOperationResult pushResult = ConvertServiceHelper.pushAndSave(pushArgs);
		// A failed or partly failed push is only logged. The method carries on with whatever
		// target ids the result holds, so bills that did convert are still re-saved and checked.
		if (!pushResult.isSuccess()) {
			String errMessage = pushResult.getMessage();
			if (!StringUtils.isEmpty(errMessage)) {
				logger.info("ScanLoanBillRepaymentplanEntrySyncTask 下推错误摘要:{}", errMessage + "targetCode:"+targetCode);
			}
			String billMessage = "";
			for(SourceBillReport billReport : pushResult.getBillReports()) {
				if (!billReport.isSuccess()) {
					billMessage = billReport.getFailMessage();
					logger.info("ScanLoanBillRepaymentplanEntrySyncTask 下推错误摘要2:{}", errMessage + "targetCode:" + targetCode + " billno:" + billReport.getBillNo());

				}
			}
		}
		Object[] targetids = pushResult.getTargetBillIds().toArray();
		MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
		DynamicObject[] targetBillObjs = BusinessDataServiceHelper.load(targetids, targetMainType);
		OperateOption saveOption = OperateOption.create();
		// These four options let the re-save run unattended inside a scheduled job: warnings and
		// interactive confirmations are skipped, and rights and data permission checks are
		// bypassed.
		saveOption.setVariableValue("ignorewarn", String.valueOf(true));
		saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
		saveOption.setVariableValue("ishasright", String.valueOf(true));
		saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
		SaveServiceHelper.saveOperate(targetCode, targetBillObjs, saveOption);






		// 校验还款单，不符合条件的删除
		List<Object> deleteList = new ArrayList<>();
		// Checks read the objects loaded before the re-save. A bill failing several checks is
		// added to deleteList once per failed check, so the same key can appear more than once.
		// Bills with no yrpg_period are neither checked nor deleted.
		for (int i = 0; i < targetBillObjs.length; i++) {
			DynamicObject repayment = targetBillObjs[i];
			DynamicObject period = repayment.getDynamicObject("yrpg_period");
			if (period != null) {
				Date begindate = period.getDate("begindate");
				Date enddate = period.getDate("enddate");
				// Only the end date is normalised through DateUtils with flag true; begindate is
				// compared as stored.
				enddate = DateUtils.getStartOrEndDate(enddate, true);
				Date currentDate = new Date();
				boolean isauto = repayment.getBoolean("yrpg_isauto");
				//条目状态
				String yrpgEntry2Status = repayment.getString("yrpg_entry2_status");
				BigDecimal amount = repayment.getBigDecimal("yrpg_repay_amount");
				// Status B marks a closed line, and such bills are removed whatever their amount.
				if(yrpgEntry2Status.equals("B")){
					deleteList.add(repayment.getPkValue());
					logger.error("ScanLoanBillRepaymentplanEntrySyncTask:{}", "金额为" + amount + "为已关闭行,还款单删除一条！");
				}
				// If the current time is before begindate, compareTo gives a negative result and
				// the bill is deleted. If it is after the normalised end date, compareTo gives a
				// positive result and the bill is also deleted.
				if (currentDate.compareTo(begindate) < 0 || currentDate.compareTo(enddate) > 0) {
					deleteList.add(repayment.getPkValue());
					logger.error("ScanLoanBillRepaymentplanEntrySyncTask:{}", "金额为" + amount + "期间不正确,还款单删除一条！");
				}
				if(!isauto){
					deleteList.add(repayment.getPkValue());
					logger.error("ScanLoanBillRepaymentplanEntrySyncTask:{}", "金额为" + amount + "非自动还款,还款单删除一条！");

				}
				DynamicObject saleteam = repayment.getDynamicObject("yrpg_saleteam");

				// The period number is read as an integer and matched against the budget's period
				// field below.
				Integer periodNumber = repayment.getInt("yrpg_period.number");

				//运营预算组织,经营业务,费用要素筛选条件
				String orgNumber = repayment.getString("org.number");
				String costelementNumber = repayment.getString("yrpg_costelement.number");
				String saleTeamNumber = repayment.getString("yrpg_saleteam.number");

				//组织、费用要素、销售队伍名称
				String orgName = repayment.getString("org.name");
				String costName = repayment.getString("yrpg_costelement.name");
				String saleTeamName = repayment.getString("yrpg_saleteam.name");
				QFilter orgQF = new QFilter("yrpg_org.number", "=", orgNumber);
				QFilter saleTeamQF = new QFilter("yrpg_bbussiness.number", "=", saleTeamNumber);
				QFilter costElevQF = new QFilter("yrpg_expensetype.number", "=", costelementNumber);
				QFilter periodQF = new QFilter("period", "=", periodNumber);


				//只校验销售队伍编码为04、03、02的
				if ("04".equals(saleteam.getString("number")) || "03".equals(saleteam.getString("number")) || "02".equals(saleteam.getString("number"))) {
					// The budget record is matched by number on organisation, business (the sales
					// team), expense type (the cost element) and period.
					DynamicObject yrpg0perationalBudget = CommonUtils.getDynamicObjectByMultiCondition("yrpg_0perational_budget", orgQF, saleTeamQF, costElevQF, periodQF);
					if (yrpg0perationalBudget == null) {
						logger.error("ScanLoanBillRepaymentplanEntrySyncTask:{}", "还款组织：" + orgName + ",还款费用要素：" + costName + ",还款销售队伍:" + saleTeamName + ",期间:" + periodNumber + ",未找到余额数据,还款单删除一条！");
						deleteList.add(repayment.getPkValue());
					}else{
						BigDecimal yrpgAmountBal = yrpg0perationalBudget.getBigDecimal("yrpg_amount_bal");
						// For example, an amount of 500 against a balance of 300 gives compareTo >
						// 0, so the bill is deleted. An amount of 300 against 300 gives 0, so the
						// bill is kept.
						if(amount.compareTo(yrpgAmountBal) > 0){
							deleteList.add(repayment.getPkValue());
							logger.error("ScanLoanBillRepaymentplanEntrySyncTask:{}", "还款组织：" + orgName + ",还款费用要素：" + costName  +",还款销售队伍:" + saleTeamName + "期间：" + periodNumber +",还款金额大于余额，还款单删除一条！");
						}
					}
				}
			}
		}
		if(deleteList.size()>0){
			// All collected keys go to the delete operation in one call with default options.
			OperationServiceHelper.executeOperate("delete", "yrpg_ebgt_repaybill", deleteList.toArray(), OperateOption.create());
		}
	}
}
