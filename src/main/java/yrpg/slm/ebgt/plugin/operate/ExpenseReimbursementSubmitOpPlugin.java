/*
 * Blocks submitting an expense reimbursement bill when an accounting entry row's business period
 * starts before the current month-end closing period kept for the bill's provider organization and
 * sale team. The check runs only on submit, only for bills whose yrpg_sffkxt flag is false, and
 * only when both organization and sale team are set. The closing period comes from a cached
 * yrpg_ebgt_closingendmonth record, and a missing record also blocks the submit.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class ExpenseReimbursementSubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Loads every field of the bill type, so the flag, organization, sale team and entry rows
        // are available to the validator.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new saveVaildator());
    }

    class saveVaildator extends AbstractValidator {
        @Override
        public void validate() {
            String operateKey = this.getOperateKey();
            // Save and other operations pass this validator without checks.
            if (operateKey.equals("submit")) {
                // 获取单据集合
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    if (!bill.getBoolean("yrpg_sffkxt")) {
                        //获取单据提供组织
                        DynamicObject org = bill.getDynamicObject("yrpg_provorg");
                        //获取到销售团队
                        DynamicObject saleTeam = bill.getDynamicObject("yrpg_ebgt_saleteam");
                        if (org != null && saleTeam != null) {
                            //获取月末关账期间 yrpg_ebgt_closingendmonth
                            DynamicObject period = getPeriod(org, saleTeam);
                            // This also fails when a closing record exists but its yrpg_nowperiod
                            // is empty, because getPeriod returns null in both cases.
                            if (period == null) {
                                throw new KDBizException("请先维护月末关账");
                            }
                            //获取期间的开始日期
                            Date beginDate = period.getDate("begindate");
                            //获取到入账业务分录
                            DynamicObjectCollection loauthenticity = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                            // Every accounting row must pass; the first row with no period, or
                            // with a period that is too early, stops the submit.
                            for (DynamicObject entry : loauthenticity) {
                                //入账分录中业务期间
                                DynamicObject thisPeriod = entry.getDynamicObject("yrpg_ebgt_busiperiod");
                                if (thisPeriod == null) {
                                    throw new KDBizException("请先维护入账业务分录的业务期间");
                                }
                                //获取开始日期
                                Date thisBeginDate = thisPeriod.getDate("begindate");
                                //关账期间开始时间需要小于等于分录期间的开始时间
                                // 获取月末关账的开始日期>分录的开始日期
                                if (beginDate.compareTo(thisBeginDate) > 0) {
                                    // Example: a row whose period starts one month before the
                                    // closing period's start date fails, while one starting on the
                                    // same day passes, since compareTo is 0.
                                    throw new KDBizException("只有费用发生期间大于等于月末关账期间的才能提交");
                                }
                            }
                        }
                    }
                }
            }
        }

        private DynamicObject getPeriod(DynamicObject org, DynamicObject saleTeam) {
            // 使用组织
            QFilter orgFilter = new QFilter("yrpg_useorg.id", "=", org.getLong("id"));
            // 销售团队
            QFilter saleTeamFilter = new QFilter("yrpg_ebgt_saleteam.id", "=", saleTeam.getLong("id"));
            // Matches the closing record by the ids of the use organization and sale team, and
            // reads it from the cache rather than loading it from the database each time.
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache("yrpg_ebgt_closingendmonth", "yrpg_useorg,yrpg_nowperiod", new QFilter[]{orgFilter, saleTeamFilter});
            if (bill != null) {
                DynamicObject period = bill.getDynamicObject("yrpg_nowperiod");
                return period;
            }
            return null;
        }
    }
}
