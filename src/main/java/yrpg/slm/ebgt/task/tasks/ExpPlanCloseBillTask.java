/*
 * Scheduled task that finds the budget period covering today and runs the hgb operation on
 * matching expense plan entries. execute asks getPeriod for the period, then queries entry ids of
 * audited plan bills whose entry period number matches and whose entry status is still A. Those
 * ids are passed to OperationServiceHelper. A period must exist for today, since execute reads its
 * number without a null check.
 */
package yrpg.slm.ebgt.task.tasks;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * <b>期间封闭时自动封闭费用计划单的计划:</b> <br/>
 *
 */
public class ExpPlanCloseBillTask extends AbstractTask implements Plugin {

    public static final Log log = LogFactory.getLog(ExpPlanCloseBillTask.class);
    private final String billKey = "yrpg_ebgt_expenseplan"; // 费用计划单


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Date now = new Date();
        DynamicObject period = getPeriod(now);
        QFilter qFilter = new QFilter("entryentity.yrpg_ebgt_hperiod.number", "=", period.getString("number"));
        QFilter qFilter4 = new QFilter("entryentity.yrpg_billstatusfield", "=", "A"); // 未封闭
        QFilter qFilter2 = new QFilter("billstatus", "=", "C"); // 已审核

        // 查询费用计划明细
        DataSet expPlanDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                billKey,
                "entryentity.id id",
                new QFilter[]{qFilter, qFilter4, qFilter2},
                null);

        // The query aliases entryentity.id as id, so these are entry ids rather than bill ids.
        List<Object> ids = new ArrayList<>();
        Iterator<Row> iterator = expPlanDs.iterator();
        while (iterator.hasNext()) {
            Row row = iterator.next();
            ids.add(row.getLong("id"));
        }

        // When no entry matches, the operation is not invoked at all.
        if (ids.size() > 0) {
            OperationServiceHelper.executeOperate("hgb", billKey, ids.toArray(), OperateOption.create());
        }
    }

    /**
     * 根据日期获取预算期间
     */
    public static DynamicObject getPeriod(Date date) {
        // 根据当前日期匹配预算期间
        String selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
        // A period matches when its begin and end dates enclose the given date, inclusive at each
        // end.
        QFilter dateFilter1 = new QFilter("beginDate", "<=", date);
        QFilter dateFilter2 = new QFilter("enddate", ">=", date);
        // Only periods of type YXQJ that are not adjustment periods qualify; isadjustperiod is
        // compared with the char '0'.
        QFilter filter4 = new QFilter("periodtype.number", "=", "YXQJ");
        QFilter filter5 = new QFilter("isadjustperiod", "=", '0');
        return BusinessDataServiceHelper.loadSingle("bd_period", selectField,
                new QFilter[]{dateFilter1, dateFilter2, filter4, filter5});
    }
}
