/*
 * Scheduled task that fills in the missing period on settlement bills. Each yrpg_exp_settlebill
 * with billstatus C and an empty yrpg_period1 is given the YXQJ bd_period whose date range covers
 * its business date. All bills are then saved in one call.
 */
package yrpg.slm.ebgt.task.tasks;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.slm.ebgt.common.utils.CommonUtils;
import yrpg.slm.ebgt.common.utils.DateUtils;

public class SettlebillSyncTask extends AbstractTask {

	private static Log logger = LogFactory.getLog(SettlebillSyncTask.class);

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		//期间
		QFilter qFilter1 = new QFilter("yrpg_period1", "is null", null).or(new QFilter("yrpg_period1", "=", 0L));
		QFilter qFilter2 = new QFilter("billstatus", "=", "C");
		// Both filters must hold: the period is empty, stored as either null or key 0, and the
		// status is C.
		DynamicObject[] yrpgExpSettlebills = CommonUtils.getDynamicObjectArrayByMultiCondition("yrpg_exp_settlebill", qFilter1, qFilter2);
		for (DynamicObject yrpgExpSettlebill : yrpgExpSettlebills) {
			Date yrpgBusinessDate = yrpgExpSettlebill.getDate("yrpg_business_date");
			QFilter qFilter = new QFilter("begindate", "<=", DateUtils.getStartOrEndDate(yrpgBusinessDate, false));
			qFilter.and(new QFilter("enddate", ">=", DateUtils.getStartOrEndDate(yrpgBusinessDate, false)));
			qFilter.and(new QFilter("periodtype.number", "=", "YXQJ"));
			DynamicObject bdPeriod = CommonUtils.getDynamicObjectByMultiCondition("bd_period", qFilter);
			// The change stays in memory until the single save after the loop.
			yrpgExpSettlebill.set("yrpg_period1", bdPeriod);
		}
		SaveServiceHelper.save(yrpgExpSettlebills);
	}
}
