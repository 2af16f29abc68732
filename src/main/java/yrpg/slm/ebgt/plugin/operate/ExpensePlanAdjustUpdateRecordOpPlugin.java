/*
 * On audit of an adjustment bill, adds each entry's adjustment amount onto the matching line of
 * those expense records whose origin is an expense plan. It then runs the adjustuse operation on
 * those records. Only entries that carry both a plan id and a plan line id take part, and their
 * amounts from all bills go into one batch. The batch update joins the running operation
 * transaction, and the follow-up operation runs only after it. A failure in either step is thrown
 * back as a KDException.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class ExpensePlanAdjustUpdateRecordOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Loads every bill field, including the plan id and plan line id stored as text on each
        // entry.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        if (e.getOperationKey().equals("audit")){//审核时将调整金额累加到计划对应的流水表行
            // Route em selects the database that holds the records tables used by the raw SQL
            // below.
            DBRoute dbRoute = new DBRoute("em");
            List<Object[]> paramList = new ArrayList<>();
            List<Object> allId = new ArrayList<>();
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject data : dataEntities){
                DynamicObjectCollection entryCol = data.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry:entryCol){
                    String planId = entry.getString("yrpg_expplanid");
                    String planLine = entry.getString("yrpg_expplanentryid");
                    // Entries missing either link value are ignored, so a line added without a
                    // plan reference changes no record.
                    if (StringUtils.isNotEmpty(planId) && StringUtils.isNotEmpty(planLine)){
                        BigDecimal amount = entry.getBigDecimal("yrpg_ebgt_amount");
                        // The order follows the SQL placeholders: amount, plan header id, then
                        // plan line id.
                        Object[] params = {amount,planId,planLine};
                        paramList.add(params);
                        // The plan id text must be numeric. It is parsed so it matches the numeric
                        // origin header id in the query.
                        allId.add(Long.parseLong(planId));
                    }
                }
            }
            QFilter typeFilter = new QFilter("yrpg_sourcetype","=","yrpg_ebgt_expenseplan");
            QFilter idFilter = new QFilter("yrpg_originheaderid","in",allId);
            // Only record ids are fetched here. They feed the adjustuse call after the update.
            DynamicObjectCollection record = QueryServiceHelper.query("yrpg_ebgt_records","id",
                    new QFilter[]{typeFilter,idFilter});

            // Nothing runs when no record points at these plans, or when no entry had a plan link.
            if (record.size() > 0 && paramList.size() > 0) {
                //更新上游流水表分录行信息
                int[] result = null;
                // TX.required joins the current transaction if one exists, so the update commits
                // or rolls back with the audit.
                try (TXHandle h = TX.required("slm_exprecords_entryclose")){
                    // The amount is added rather than replaced, so a line at 500 with an
                    // adjustment of -120 ends at 380. Lines are chosen by the header's source
                    // type, the header's origin id and the line's origin id.
                    String sql = "/*dialect*/UPDATE tk_yrpg_ebgt_records_l "+
                            "SET fk_yrpg_amount = fk_yrpg_amount + CAST(? AS numeric) "+
                            "WHERE FID In " +
                            " (SELECT FID FROM tk_yrpg_ebgt_records where fk_yrpg_sourcetype = 'yrpg_ebgt_expenseplan' " +
                            "AND fk_yrpg_originheaderid = CAST(? AS bigint)) " +
                            " AND fk_yrpg_originlineid = CAST(? AS bigint) ";
                    result = DB.executeBatch(dbRoute,sql,paramList);
                }catch (Exception ex){
                    throw new KDException("计划关闭流水表行失败");
                }
                // The follow-up runs when the batch reports one count per parameter row, or when
                // no result came back.
                if (result == null || result.length == paramList.size()) {
                    //对流水表执行调整占用操作
                    List<Object> ids = record.stream().map(x -> x.get("id")).collect(Collectors.toList());
                    // adjustuse runs on every record header found, whether or not that header had
                    // a line updated.
                    OperationResult audit = OperationServiceHelper.executeOperate("adjustuse", "yrpg_ebgt_records", ids.toArray(), OperateOption.create());
                    if (!audit.isSuccess()) {
                        throw new KDException("下游流水表调整调用失败，"+audit.getMessage());
                    }
                }
            }
        }
    }
}
