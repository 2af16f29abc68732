/*
 * Rejects negative budget balances that a control rule forbids, once a balance update has run.
 * afterUpdate keeps the updated rows whose balance is below zero, and only those whose period
 * equals the latest period that getPeriodNumber finds for the same org, business and expense type.
 * It then walks the entries of approved, enabled control configs whose allow flag is "0". Each
 * entry's JSON filter becomes a QFilter on yrpg_0perational_budget, and a KDBizException is thrown
 * as soon as a matching budget id is among the kept rows.
 */
package yrpg.slm.ebgt.plugin.other;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yrpg.slm.ebgt.common.utils.ConditionAndCaculate;

public class ImPeriodBalanceUpdate implements IBalanceUpdatePlugin {

    public void afterUpdate(BalanceUpdateArgs args) {
        // Only these columns are requested; the filter below needs yrpg_amount_bal, and the loop
        // reads id, org, business, expense type and period.
        DataSet balData4NegativeCheck = args.getBalData4NegativeCheck(new String[]{"id","yrpg_org", "yrpg_mktoffice", "yrpg_bbussiness", "yrpg_expensetype","period","yrpg_amount_bal"});
        // Keeps rows strictly below zero, so a balance of exactly 0 is never checked against the
        // rules.
        DataSet billDataSet = balData4NegativeCheck.filter("yrpg_amount_bal < 0");
        if (billDataSet == null) {
            return;
        }
        Iterator<Row> iterator = billDataSet.iterator();
        ArrayList<Long> billids = new ArrayList<>();
        while (iterator.hasNext()) {
            Row next = iterator.next();
            long org = next.getLong("yrpg_org");
            long saleTeam = next.getLong("yrpg_bbussiness");
            long expense = next.getLong("yrpg_expensetype");
            // This runs one query per negative row. Example: if the newest budget row for org 1,
            // business 2 and expense 3 has period P2, a negative row in P2 is kept and a negative
            // row in P1 is ignored.
            String number = getPeriodNumber(org, saleTeam, expense);
            String period = next.getString("period");
            // number is null when no budget row exists for the combination, and such a row is
            // skipped.
            if (number != null && number.equals(period)) {
                billids.add(next.getLong("id"));
            }
        }
        //根据规则判断是否允许负数预算
        if (billids.size() >0) {
            QFilter isAllowFilter = new QFilter("yrpg_caculateconfentry.yrpg_isallow", "=", "0"); //是否允许
            QFilter statusFilter = new QFilter("status", "=", "C"); //状态
            QFilter enableFilter = new QFilter("enable", "=", "1"); //启用状态

            DynamicObject[] expensecontrols = BusinessDataServiceHelper.load("yrpg_ebgt_controlconfig",
                    "yrpg_caculateconfentry.yrpg_match_rule,yrpg_caculateconfentry.yrpg_matchrule_json,yrpg_caculateconfentry.yrpg_matchrule_json_tag"
                    ,new QFilter[]{isAllowFilter,statusFilter,enableFilter});

            for (DynamicObject expensecontrol : expensecontrols) {
                //获取匹配规则json
                DynamicObjectCollection caculateconfentrys = expensecontrol.getDynamicObjectCollection("yrpg_caculateconfentry");
                for (DynamicObject caculateconfentry : caculateconfentrys) {
                    ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
                    // The rule is read from the _tag field, not from yrpg_matchrule_json, although
                    // both are loaded.
                    String matchruleJson = caculateconfentry.getString("yrpg_matchrule_json_tag");
                    JSONObject jsonObject = JSONObject.parseObject(matchruleJson);
                    JSONObject filterCondition = jsonObject.getJSONObject("filterCondition");
                    QFilter kFilter = null;
                    //解析json生成Qfilter
                    MainEntityType entityType=  MetadataServiceHelper.getDataEntityType("yrpg_0perational_budget");
                    // The filterCondition text is turned into a QFilter using the field metadata
                    // of yrpg_0perational_budget, so its conditions must name fields of that
                    // entity.
                    kFilter = conditionAndCaculate.conditionAnalysis(entityType, filterCondition.toString());
                    //查询规则匹配的预算，命中负数余额时不允许
                    DynamicObject[] expensebalances = BusinessDataServiceHelper.load("yrpg_0perational_budget",
                            "id",new QFilter[]{kFilter});
                    for (DynamicObject expensebalance : expensebalances) {
                        long expenseid = expensebalance.getLong("id");
                        // The first hit throws, so the remaining entries and configs are not
                        // checked.
                        if (billids.contains(expenseid)) {
                            throw new KDBizException("不允许有负数余额");
                        }
                    }
                }
            }

        }



    }


    private String getPeriodNumber(long org, long saleTeam, long expense) {
        QFilter orgFilter = new QFilter("yrpg_org", "=", org);
        QFilter busFilter = new QFilter("yrpg_bbussiness.id", "=", saleTeam);
        QFilter expFilter = new QFilter("yrpg_expensetype.id", "=", expense);
        // Sorted by period descending with a limit of 1, so the result is the highest stored
        // period for this org, business and expense type, or null when nothing matches.
        DynamicObjectCollection data = QueryServiceHelper.query("yrpg_0perational_budget", "period", new QFilter[]{orgFilter, busFilter, expFilter},"period desc", 1);
        if (data.size() > 0) {
            return data.get(0).getString("period");
        }
        return null;
    }
}
