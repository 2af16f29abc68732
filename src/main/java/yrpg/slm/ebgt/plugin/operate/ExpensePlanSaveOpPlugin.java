/*
 * Adds a validator that, on save or submit, limits how many expense plans may exist for the same
 * sales team and the same key values. The key fields come from a plan-control setup found by sales
 * team and bill key. Paths with one part name header fields, and paths with two parts name entry
 * fields. For each entry, the validator builds filters that compare numbers on those fields and
 * the sales team, then counts the matching plans. It rejects the bill when that count has reached
 * the configured number and the bill is not yet stored.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.common.utils.CommonUtils;

public class ExpensePlanSaveOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        String billKey = billEntityType.getName();
        // The bill's entity name is passed in, so the control setup is looked up for this bill
        // type.
        e.addValidator(new saveVaildator(billKey));
    }

    /**
     * Runs the per-entry limit check for save and submit; the other operation keys pass without a
     * check.
     */
    class saveVaildator extends AbstractValidator{
        private String billKey = "";

        public saveVaildator(String thisBillKey){
            this.billKey = thisBillKey;
        }
        @Override
        public void validate() {
            String operateKey = getOperateKey();
            if (operateKey.equals("save") || operateKey.equals("submit")){
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities){
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObject saleTeam = bill.getDynamicObject("yrpg_ebgt_saleteam");      //销售团队
                    DynamicObjectCollection filedCol = getPlanControl(saleTeam,billKey);       //获取计划管控表信息
                    if (filedCol.size() > 0){
                        List<QFilter> headFiled = new ArrayList<>();
                        List<QFilter> allFiled = new ArrayList<>();
                        // The control query returns one row per control entry, each repeating the
                        // header limit, so the first row's value serves for all of them.
                        int number = filedCol.get(0).getInt("yrpg_number");
                        for (DynamicObject filed:filedCol){
                            String key = filed.getString("yrpg_filed");
                            // Paths are split on the literal dot. One part means a header field;
                            // two parts mean an entry field named by the second part.
                            String[] keys = key.split("\\.");
                            if (keys.length == 1){
                                Object filedValue = bill.get(key);
                                // Only reference values produce a filter, compared by their
                                // number. Plain values are ignored.
                                if (filedValue instanceof DynamicObject){
                                    QFilter qFilter = new QFilter(key+".number","=",
                                            ((DynamicObject) filedValue).getString("number"));
                                    headFiled.add(qFilter);
                                }
                            }
                        }

                        DynamicObjectCollection collection = bill.getDynamicObjectCollection("entryentity");
                        for (DynamicObject col:collection){
                            // Each entry starts again from the header filters, so filters from one
                            // entry do not carry over into the next.
                            allFiled.clear();
                            allFiled.addAll(headFiled);
                            for (DynamicObject filed:filedCol){
                                String key = filed.getString("yrpg_filed");
                                String[] keys = key.split("\\.");
                                if (keys.length == 2){
                                    Object filedValue = col.get(keys[1]);
                                    if (filedValue instanceof DynamicObject){
                                        QFilter qFilter = new QFilter(key+".number","=",
                                                ((DynamicObject) filedValue).getString("number"));
                                        allFiled.add(qFilter);
                                    }
                                }
                            }
                            // An entry that yields no filter at all skips the check.
                            if (allFiled.size() > 0){
                                QFilter saleTeamFilter = new QFilter("yrpg_ebgt_saleteam.number","=",saleTeam.getString("number"));
                                allFiled.add(saleTeamFilter);
                                int planSize = getPlanSize(allFiled);
                                Long id = bill.getLong("id");
                                //判断当前计划是否已经保存过了
                                DynamicObject dynamicObjectDB = CommonUtils.getDynamicObjectByMultiCondition("yrpg_ebgt_expenseplan", new QFilter("id", "=", id));
                                // For example, with a limit of 2, two matching plans found and the
                                // bill not yet in the database, the save is refused. Saving again
                                // a bill that is already stored passes whatever the count.
                                if (number <= planSize && dynamicObjectDB == null){
                                    throw new KDBizException("一张计划单一个月只能录入"+number+"次");
                                }
                            }
                        }
                    }
                }
            }
        }

        private int getPlanSize(List<QFilter> allFiled) {
            DataSet plan = QueryServiceHelper.queryDataSet(this.getClass().toString(),
                    "yrpg_ebgt_expenseplan", "id",
                    allFiled.toArray(new QFilter[allFiled.size() - 1]), null).distinct();
            if (plan != null){
                int number = plan.count("id", true);
                return number;
            }else {
                // When no data set comes back, no matching plan is counted.
                return 0;
            }
        }

        /**
         * 获取计划管控表
         * @param saleTeam 销售团队
         * @param billKey 单据标识
         */
        private DynamicObjectCollection getPlanControl(DynamicObject saleTeam, String billKey) {
            // Control rows are matched on the sales team's number and on a source bill whose
            // number equals the bill key.
            QFilter saleTeamFilter = new QFilter("yrpg_saleteam.number","=",saleTeam.get("number"));
            QFilter sourceBillFilter = new QFilter("yrpg_sourcebill.number","=",billKey);
            // The alias flattens the control entries, so each returned row carries the header
            // limit and one field path.
            DynamicObjectCollection planControl = QueryServiceHelper.query("yrpg_ebgt_expplancontrol",
                    "yrpg_number," +
                            "entryentity.yrpg_filed yrpg_filed",
                    new QFilter[]{saleTeamFilter,sourceBillFilter});
            return planControl;
        }
    }
}
