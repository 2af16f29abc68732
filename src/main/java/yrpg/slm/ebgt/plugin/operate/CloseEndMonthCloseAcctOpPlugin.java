/*
 * Month-end close for closing plans: each related entry on a plan names a bill type, a JSON rule,
 * and the tag fields that hold period, org and sales team on that bill type. Any bill of that type
 * that is in the plan's current period, org and team and that also matches the rule blocks the
 * close. Each entry appends one record to the close-record entry with result 0 or 1, and the
 * records are then sorted newest first. Only a plan with no blocking entry moves its current
 * period to the next one and flags its account bills as closed. All plans are saved together at
 * the end.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import org.json.JSONObject;

import yrpg.slm.ebgt.common.utils.CommonUtils;
import yrpg.slm.ebgt.common.utils.ConditionAndCaculate;

/**
 * @describe: 月末关账
 */
public class CloseEndMonthCloseAcctOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        String billEntityTypename = billEntityType.getName();// 当前实体标识
        // The rule JSON read in the close loop lives on the related entry, so it is requested
        // explicitly, next to the field set that CommonUtils returns for this entity.
        e.getFieldKeys().add("yrpg_relatedentryentity.yrpg_checkrulejson_tag");// 增加获取检查规则
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet(billEntityTypename));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        //获取年期间类型
        DynamicObject[] periodtype = BusinessDataServiceHelper.load("bd_period_type", "id,number", new QFilter[]{new QFilter("number", QCP.equals, "YXQJ")});
        long periodtypeid = periodtype[0].getLong("id");

        long currentUserId = UserServiceHelper.getCurrentUserId();//当前操作用户id
        // Loaded once and stored as the operator on every close record written in this run.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
        // Fixed before the loop, so the 'from' period text of every record is resolved from the
        // same moment.
        Date nowdate = new Date();//当前日期

        DynamicObject[] bills = e.getDataEntities();// 单据数据包
        DynamicObject periodByDate;//按日期获取的期间
        DynamicObject nextperiodByDate;//获取的下个期间
        String nextperiodnumber;//下个期间编码
        for (DynamicObject bill : bills) {//遍历单据
            // Tracked per plan: one blocking entry turns it false, but the loop still checks and
            // records every remaining entry.
            Boolean isallsuccesss = true;
            DynamicObject nowperiod = bill.getDynamicObject("yrpg_nowperiod");
            // Looked up from the stored current period; this is the period the plan advances to
            // when every entry passes.
            nextperiodByDate = CommonUtils.getNextPeriod(nowperiod.get("id"));//获取的下个期间
            nextperiodnumber = nextperiodByDate.getString("number");//下个期间编码
            DynamicObject useorg = bill.getDynamicObject("yrpg_useorg");//单据的使用组织
            DynamicObject saleTeam = bill.getDynamicObject("yrpg_ebgt_saleteam");
            DynamicObjectCollection relatedentryentity = bill.getDynamicObjectCollection("yrpg_relatedentryentity");//关联单据分录
            DynamicObjectCollection closeentryentity = bill.getDynamicObjectCollection("yrpg_closeentryentity");//关账记录分录

            for (DynamicObject relatedentry : relatedentryentity) {//遍历关联单据分录，判断单据是否可以关账
                DynamicObject checkbill = relatedentry.getDynamicObject("yrpg_checkbill");//检索单据get
                String checkbillnumber = checkbill.getString("number");
                String checkbillname = checkbill.getString("name");
                MainEntityType entityType = MetadataServiceHelper.getDataEntityType(checkbillnumber);//单据主实体元数据


                String condition = relatedentry.getString("yrpg_checkrulejson_tag");//规则
                // The rule text must be a JSON object holding a filterCondition object; org.json
                // throws on malformed text or a missing key, which aborts the operation.
                JSONObject conditionjson = new JSONObject(condition);
                JSONObject filterCondition = conditionjson.getJSONObject("filterCondition");//过滤条件

                ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
                // Turns the rule into a filter against the check bill's metadata; it is ANDed with
                // the period, org and team filters in the load below.
                QFilter checkFilter = conditionAndCaculate.conditionAnalysis(entityType, filterCondition.toString());

                String periodtag = relatedentry.getString("yrpg_periodtag");//期间tag
                // The tag is the field name on the check bill that holds the period reference, so
                // the filter compares that field's .id to the plan's current period; the org and
                // team filters work the same way.
                QFilter periodFilter = new QFilter(periodtag + ".id", QCP.equals, nowperiod.get("id"));//期间

                String orgtag = relatedentry.getString("yrpg_orgtag");//组织tag
                QFilter orgFilter = new QFilter(orgtag + ".id", QCP.equals, useorg.get("id"));//组织

                String saleTeamTag = relatedentry.getString("yrpg_saleteamtag");
                QFilter saleTeamTagFilter = new QFilter(saleTeamTag + ".id", QCP.equals, saleTeam.get("id"));


                DynamicObject[] checkbillinfos = BusinessDataServiceHelper.load(checkbillnumber, "id", new QFilter[]{checkFilter, periodFilter, orgFilter,saleTeamTagFilter});
                // Any bill matching all four filters blocks the close; only ids are loaded because
                // only the count matters.
                if (checkbillinfos.length > 0) {//单据存在不满足规则的单子，不能关账
                    isallsuccesss = false;
                    DynamicObject closeentry = closeentryentity.addNew();
                    // The 'from' period in the text is derived from nowdate and the YXQJ period
                    // type, not from yrpg_nowperiod.
                    periodByDate = CommonUtils.getPeriodByDate(nowdate, null, periodtypeid);
                    String periodByDatenumber = periodByDate.getString("number");

                    String newperiod = "由" + periodByDatenumber + "期间关账操作为" + nextperiodnumber + "期间";
                    closeentry.set("yrpg_newperiod", newperiod);//新期间
                    closeentry.set("yrpg_closeresult", "0");//关账结果
                    closeentry.set("yrpg_tooltips", useorg.getString("name") + checkbillname + "类型单据存在不符合关账条件的单据，请处理后再关账!");//提示信息
                    closeentry.set("yrpg_closeuser", user);//操作人
                    closeentry.set("yrpg_closedate", new Date());//操作时间
                    // Skips the success record so each entry yields exactly one record.
                    continue;
                }
                DynamicObject closeentry = closeentryentity.addNew();
                periodByDate = CommonUtils.getPeriodByDate(nowdate, null, periodtypeid);
                String periodByDatenumber = periodByDate.getString("number");

                String newperiod = "由" + periodByDatenumber + "期间关账操作为" + nextperiodnumber + "期间";
                closeentry.set("yrpg_newperiod", newperiod);//新期间
                closeentry.set("yrpg_closeresult", "1");//关账结果
                closeentry.set("yrpg_tooltips", useorg.getString("name") + checkbillname + "类型单据关账成功!");//提示信息
                closeentry.set("yrpg_closeuser", user);//操作人
                closeentry.set("yrpg_closedate", new Date());//操作时间
            }
            // Runs once per plan after all its entries are appended, so the new records sort
            // together with any older ones.
            entrySort(closeentryentity);

            if (isallsuccesss) {
                // Reached only when no entry blocked; a plan with no related entries also
                // advances, since the flag stays true.
                bill.set("yrpg_nowperiod", nextperiodByDate);//修改当前期间
                bill.set("yrpg_closereason", "1");//操作原因为月末关账

                for (DynamicObject relatedentry : relatedentryentity) {//遍历关联单据分录，将结账单标记为已关账
                    DynamicObject checkbill = relatedentry.getDynamicObject("yrpg_checkbill");//检索单据get
                    String checkbillnumber = checkbill.getString("number");
                    // Only the account-bill type is flagged as closed; other check types are left
                    // as they are.
                    if (checkbillnumber.equals("yrpg_exp_accountbill")) {//结账单
                        String periodtag = relatedentry.getString("yrpg_periodtag");//期间tag
                        QFilter periodFilter = new QFilter(periodtag + ".id", QCP.equals, nowperiod.get("id"));//期间

                        String orgtag = relatedentry.getString("yrpg_orgtag");//组织tag
                        QFilter orgFilter = new QFilter(orgtag + ".id", QCP.equals, useorg.get("id"));//组织
                        String saleTeamTag = relatedentry.getString("yrpg_saleteamtag");
                        QFilter saleTeamTagFilter = new QFilter(saleTeamTag + ".id", QCP.equals, saleTeam.get("id"));
                        // Loads without the rule filter, so every account bill in the closed
                        // period, org and team is flagged, not just those that matched the rule.
                        DynamicObject[] checkbillinfos = BusinessDataServiceHelper.load(checkbillnumber, "id,yrpg_isclose", new QFilter[]{periodFilter, orgFilter, saleTeamTagFilter});
                        for (DynamicObject checkbillinfo : checkbillinfos) {
                            checkbillinfo.set("yrpg_isclose", true);//已关账
                        }
                        // Saved per entry, before the plans themselves are saved below.
                        SaveServiceHelper.save(checkbillinfos);
                    }
                }
            } else {
                // The current period stays unchanged on failure, while the failure records added
                // above are still kept.
                bill.set("yrpg_closereason", "0");//操作原因为失败
            }
        }
        // Saves every plan in one call, failed ones included, so all new close records persist.
        SaveServiceHelper.save(bills);
    }

    /**
     * 根据日期倒序排序关账记录
     * @param entryentity
     */
    public void entrySort(DynamicObjectCollection entryentity){
        // Sorts newest first: with o1 at 10:00 and o2 at 10:05, two.compareTo(one) is positive, so
        // 10:05 comes ahead; every record must have a close date.
        entryentity.sort((o1, o2) -> {
            Date one = o1.getDate("yrpg_closedate");// 返回该对象日期
            Date two = o2.getDate("yrpg_closedate");
            return two.compareTo(one);
        });
    }
}
