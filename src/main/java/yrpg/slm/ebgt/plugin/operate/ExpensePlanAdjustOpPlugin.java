/*
 * On audit of an expense-plan adjustment bill, copies the entry rows that were added on the
 * adjustment itself, rather than carried over from the plan, into the plan bill it came from, then
 * saves that plan. beginOperationTransaction tells the two kinds of row apart through the
 * conversion tracker. Rows that have a recorded upstream link are skipped, and the rest are
 * flattened into arrays of ids and the amount. saveSourceBill then finds the plan by the
 * adjustment's source bill number, appends one entry row per array and saves it. This runs once
 * per adjustment bill, inside the audit transaction.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class ExpensePlanAdjustOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if (e.getOperationKey().equals("audit")) {//获取调整单新增行，回写至计划表
            DynamicObject[] dataEntities = e.getDataEntities();
            // Each bill is handled on its own. Its link lookup, its row list and its plan save are
            // not shared with the next bill.
            for (DynamicObject data:dataEntities) {
                DynamicObjectCollection entryCol = data.getDynamicObjectCollection("entryentity");//获取当前单据分录集合
                List<Long> fids = new ArrayList<>();
                long fid = data.getLong("id");
                fids.add(fid);
                //获取单据源头分录id
                Map<Long, List<BFRow>> sourceMap = BFTrackerServiceHelper.findDirtSourceBills("yrpg_ebgt_expenseajust",fids.toArray(new Long[]{}));
                List<BFRow> rows = sourceMap.get(fid);
                List<Long> fEntryTgIds = new ArrayList<>();
                List<Long> fEntrySbIds = new ArrayList<>();
                // For each link, getId is the row on this adjustment and getSId is the upstream
                // row it came from. Only the former is used by the test below.
                for (BFRow row :rows){
                    BFRowId ids = row.getId();
                    fEntryTgIds.add(ids.getEntryId());
                    BFRowId sIds = row.getSId();
                    fEntrySbIds.add(sIds.getEntryId());
                }
                List<Object[]> paramList = new ArrayList<>();
                for (DynamicObject entry: entryCol ){
                    long entryId = entry.getLong("id");
                    // An entry id missing from the linked rows marks a line entered on the
                    // adjustment itself, so only those lines are written back to the plan.
                    if (!fEntryTgIds.contains(entryId)){
                        DynamicObject expense = entry.getDynamicObject("yrpg_ebgt_expense");
                        // An empty reference becomes 0 here and in each lookup below, so the array
                        // keeps all ten positions.
                        long expenseId = expense == null ? 0:expense.getLong("id");
                        DynamicObject financeCourse = entry.getDynamicObject("yrpg_finance_course");
                        long financeCourseId = financeCourse == null ? 0:financeCourse.getLong("id");
                        DynamicObject commerceCourse = entry.getDynamicObject("yrpg_commerce_course");
                        long commerceCourseId = commerceCourse == null ? 0:commerceCourse.getLong("id");
                        DynamicObject custom = entry.getDynamicObject("yrpg_ebgt_cust");
                        long customId = custom == null ? 0:custom.getLong("id");
                        DynamicObject goods = entry.getDynamicObject("yrpg_goods");
                        long goodId = goods == null ? 0:goods.getLong("id");
                        BigDecimal amount = entry.getBigDecimal("yrpg_ebgt_amount");
                        DynamicObject person = entry.getDynamicObject("yrpg_ebgt_person");
                        long personId = person == null ? 0:person.getLong("id");
                        DynamicObject office = entry.getDynamicObject("yrpg_ebgt_office");
                        long officeId = office == null ? 0:office.getLong("id");
                        DynamicObject period = entry.getDynamicObject("yrpg_ebgt_hperiod");
                        long periodId = period == null ? 0:period.getLong("id");
                        DynamicObject sxPeriod = entry.getDynamicObject("yrpg_ebgt_sxeriod");
                        long sxPeriodId = sxPeriod == null ? 0:sxPeriod.getLong("id");

                        // Position matters here. saveSourceBill reads indexes 0 to 9 in this
                        // order, with the amount at index 5 and the nine ids around it.
                        Object[] objects = {expenseId,financeCourseId,commerceCourseId,customId,goodId,amount,personId,officeId,periodId,sxPeriodId};
                        paramList.add(objects);
                    }
                }
                // The plan is found by bill number, not by id. If no line qualified, the plan is
                // still loaded and saved with no new rows.
                String srcBillNo = data.getString("yrpg_srcbillno");
                saveSourceBill(srcBillNo,paramList);
            }
        }
    }

    private void saveSourceBill(String srcBillNo, List<Object[]> paramList) {
        QFilter billNoFilter = new QFilter("billno","=",srcBillNo);
        DynamicObject sourceBill = BusinessDataServiceHelper.loadSingle("yrpg_ebgt_expenseplan",
                new QFilter[]{billNoFilter});
        DynamicObjectCollection entity = sourceBill.getDynamicObjectCollection("entryentity");
        int rows = entity.getRowCount();
        DynamicObjectType entryType = entity.getDynamicObjectType();
        for (Object[] param : paramList) {
            DynamicObject row = new DynamicObject(entryType);
            // Sequence numbers continue after the existing rows. A plan with 3 rows that receives
            // 2 new lines gives them seq 4 and 5.
            row.set("seq", ++rows);
            row.set("yrpg_ebgt_expense", param[0]);
            row.set("yrpg_finance_course", param[1]);
            row.set("yrpg_commerce_course", param[2]);
            row.set("yrpg_ebgt_cust", param[3]);
            row.set("yrpg_goods", param[4]);
            // The adjustment amount fills both plan amount fields of the new row.
            row.set("yrpg_ebgt_planamount", param[5]);
            row.set("yrpg_ebgt_jhplanamount", param[5]);
            row.set("yrpg_ebgt_person", param[6]);
            row.set("yrpg_ebgt_office", param[7]);
            row.set("yrpg_ebgt_hperiod", param[8]);
            row.set("yrpg_ebgt_sxeriod", param[9]);
            // Each appended row starts with status value A.
            row.set("yrpg_billstatusfield", "A");

            entity.add(row);
        }
        // One save covers the plan header and all the appended rows together.
        SaveServiceHelper.save(new DynamicObject[]{sourceBill});
    }

}
