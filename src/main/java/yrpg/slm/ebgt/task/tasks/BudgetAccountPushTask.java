/*
 * Scheduled task that pushes expense settlement bills of one organization, period and sales team
 * into budget account bills and saves the results. execute reads its string parameters and builds
 * a QFilter over settlement bills whose entry has no target bill number yet. It optionally narrows
 * that filter with a rule parsed from matchruleJson and collects the matching ids.
 * pushbusinesslist converts those ids in one push, loads and saves the produced target bills, and
 * records each push or save failure in the shared logService. The gathered log entries are written
 * only when execute calls batchSave after the push returns.
 */
package yrpg.slm.ebgt.task.tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import org.json.JSONObject;

import yrpg.slm.ebgt.business.service.LogService;
import yrpg.slm.ebgt.common.utils.ConditionAndCaculate;

/**
 *<b>预算指标汇总单:</b> <br/>
 * 费用使用单分销任务
 */
public class BudgetAccountPushTask extends AbstractTask implements Plugin {

    public static final Log log = LogFactory.getLog(BudgetAccountPushTask.class);

    private LogService logService = new LogService();

    /**
     * Passed to queryDataSet as its algorithm key, so the query is tagged with this class's full
     * name.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        String orgNumber = (String) map.get("org");
        // Task label used as the bill number of the save-summary error log, e.g. org "100" and
        // period "123" give "100_123".
        String taskNumber = orgNumber + "_" + (String) map.get("period");
        // Every parameter is cast to String; period and saleteamid must hold decimal ids, or
        // parseLong throws NumberFormatException.
        long periodid = Long.parseLong((String)map.get("period"));
        DynamicObject period = BusinessDataServiceHelper.loadSingle(periodid,"bd_period");
        Integer pushnumber = Integer.parseInt(System.getProperty("yrpg.pushlx.number", "10000"));
        long saleteamid = Long.parseLong((String)map.get("saleteamid"));
        // Must not be null, because isEmpty is called on it below; an empty string means no extra
        // rule.
        String matchruleJson = (String)map.get("matchruleJson");

        // 查询费用结算单实体，并根据sql内置条件过滤部分数据
        QFilter filter = new QFilter("org.number", "=", orgNumber);
        filter.and(new QFilter("yrpg_period1", "=", periodid)); // 会计期间

        // 表体：是否已生成指标汇总单为空
        filter.and(new QFilter("entryentity.yrpg_targetbillnumber2","=",null).or(new QFilter("entryentity.yrpg_targetbillnumber2","="," ")));
        filter.and(new QFilter("entryentity.yrpg_sale_team_code", "=", saleteamid)); // 销售团队

        //自定义高级过滤 并且
        ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();


        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("yrpg_exp_settlebill");
        // The JSON must contain an object named filterCondition, otherwise getJSONObject throws;
        // its text is turned into a QFilter against the settlement bill metadata and anded onto
        // the base filter.
        if (!matchruleJson.isEmpty()){
            JSONObject conditionjson = new JSONObject(matchruleJson);
            JSONObject filterCondition = conditionjson.getJSONObject("filterCondition");
            filter.and(conditionAndCaculate.conditionAnalysis(entityType,filterCondition.toString()));
        }

        // Only the id column is read, since the push needs nothing but source bill primary keys.
        DataSet accountDateSet = QueryServiceHelper.queryDataSet(this.algoKey,
                "yrpg_exp_settlebill",
                "id",
                new QFilter[]{filter},
                null);
        ArrayList<Object> accountids = new ArrayList<>();
        for (Row row : accountDateSet) {
            Long accountid = row.getLong("id");
            accountids.add(accountid);
        }
        pushbusinesslist(accountids,taskNumber);
        // Must run after pushbusinesslist, because that method only queues error entries in
        // logService and this call writes them.
        logService.batchSave();
    }


    /**
     * <b>参数说明</b> <br/>
     * 费用结算单按照匹配规则下推为目标单据
     * 并将下推后的目标数为批量保存到目标单
     * @param idlists
     * @param taskNumber
     * @return void
     */
    private void pushbusinesslist(ArrayList<Object> idlists, String taskNumber) {
        // Each source id is wrapped as a ListSelectedRow, the form in which PushArgs takes the
        // bills to convert.
        List<ListSelectedRow> selectedRows = new ArrayList<>(idlists.size());
        for(int i=0;i<idlists.size();i++){
            ListSelectedRow selectedRow =new ListSelectedRow(idlists.get(i));
            selectedRows.add(selectedRow);

        }

        PushArgs pushArgs = new PushArgs();
        String sourceCode = "yrpg_exp_settlebill";
        pushArgs.setSourceEntityNumber(sourceCode);
        String targetCode = "yrpg_ebgt_budget_account";
        pushArgs.setTargetEntityNumber(targetCode);
        // The conversion report fills getBillReports, which the failure branch reads to log each
        // source bill separately.
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        // A failed push is only logged; the method still loads and saves whatever target bills the
        // push produced.
        if (!pushResult.isSuccess()) {
            String errMessage = pushResult.getMessage();
            if (!StringUtils.isEmpty(errMessage)) {
                log.info("BudgetAccountPushTask 下推错误摘要:{}", errMessage + "targetCode:" + targetCode);
                logService.addErrorLog4BOTPPush(targetCode, "", errMessage);
            }
            String billMessage = "";
            // Only failing source bills are logged, each with its own bill number and failure
            // message.
            for (SourceBillReport billReport : pushResult.getBillReports()) {
                if (!billReport.isSuccess()) {
                    billMessage = billReport.getFailMessage();
                    log.info("BudgetAccountPushTask 下推错误摘要2:{}", errMessage + "targetCode:" + targetCode+ " billno:"+billReport.getBillNo());
                    logService.addErrorLog4BOTPPush(targetCode, billReport.getBillNo(), billMessage);
                }
            }
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
        // The provider loads referenced data into the target objects so they are complete before
        // saving.
        List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
            public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                BusinessDataReader.loadRefence(objs, dType);
            }
        }, targetMainType);

        // 批量保存到目标单
        OperateOption saveOption = OperateOption.create();
        // These four variables let the save run without warning prompts, interactive
        // confirmations, or right and data permission checks.
        saveOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        saveOption.setVariableValue("ishasright", String.valueOf(true));
        saveOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));

        OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs.toArray(new DynamicObject[0]), saveOption);

        // Save errors carry only a primary key, so this id-to-bill map turns them back into bill
        // numbers for the log.
        Map<Long, DynamicObject> billMap = new HashMap<>();
        for (DynamicObject bill : targetBillObjs) {
            billMap.put(bill.getLong("id"), bill);
        }
        if (!saveResult.isSuccess()) {
            String errMessage = saveResult.getMessage();
            if (!StringUtils.isEmpty(errMessage)) {
                // The save summary is logged with taskNumber in the bill-number slot, as no single
                // bill applies.
                logService.addErrorLog4BOTPPush(targetCode, taskNumber, errMessage);
            }
            String detailMessage = "";
            for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                detailMessage = errInfo.getMessage();
                // The key is cast to Long; when no loaded bill has that id, billNum stays empty in
                // the log entry.
                DynamicObject bill = billMap.get((Long) errInfo.getPkValue());
                String billNum = "";
                if (bill != null) {
                    billNum = bill.getString("billno");
                }
                log.info("BudgetAccountPushTask 保存错误摘要:{}", detailMessage + "targetCode:" + targetCode + " billNum:" + billNum);
                logService.addErrorLog4BOTPPush(targetCode, billNum, detailMessage);
            }

        }
    }
}
