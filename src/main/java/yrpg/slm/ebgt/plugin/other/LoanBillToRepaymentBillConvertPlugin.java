/*
 * For each target entity produced by a conversion, afterConvert reads its yrpg_period and, when
 * one is set, compares the current time with the period's begin date and its end date as adjusted
 * by DateUtils.getStartOrEndDate.
 */
package yrpg.slm.ebgt.plugin.other;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import yrpg.slm.ebgt.common.utils.DateUtils;

public class LoanBillToRepaymentBillConvertPlugin extends AbstractConvertPlugIn {

    private final static Log logger = LogFactory.getLog(LoanBillToRepaymentBillConvertPlugin.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // The string form of the target main type is the key used to find the converted entities
        // in the target set.
        String tgtMainType = getTgtMainType().toString(); //目标单据

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);

        for (int i = 0 ; i<entitys.length ; i ++){
            DynamicObject dataEntity = entitys[i].getDataEntity();
            DynamicObject period = dataEntity.getDynamicObject("yrpg_period");        //期间

            // Entities without a period are passed over.
            if (period != null){
                Date begindate = period.getDate("begindate");
                Date enddate  = period.getDate("enddate");
                enddate  = DateUtils.getStartOrEndDate(enddate, true);
                Date currentDate = new Date();
                if (currentDate.compareTo(begindate) >= 0 && currentDate.compareTo(enddate) > 0 ){
                }

            }
        }
    }
}
