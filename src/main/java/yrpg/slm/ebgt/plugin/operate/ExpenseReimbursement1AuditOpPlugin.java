/*
 * On audit of an expense reimbursement bill, closes record lines whose source entry lines are
 * fully used, writes the bill's amounts into the record tables and then audits those records.
 * endOperationTransaction finds plan and application entry lines whose apportioned amount equals
 * the open amount and marks the matching record lines 'close', with one batch per source type.
 * afterExecuteOperationTransaction writes the actual amounts and the unreported apportion amounts
 * into two record child tables, then runs "audit" on every record found for the audited bills.
 * Each database step runs in its own requiresNew transaction, and failures come back as
 * KDException.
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
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * 费用报销单：审核
 */
public class ExpenseReimbursement1AuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Adds the entry fields that the two handlers below read to the field keys to load, so the
     * data entities they receive carry these values.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("yrpg_ebgt_realexpamount2");
        e.getFieldKeys().add("yrpg_apport_amount");
        e.getFieldKeys().add("yrpg_ebgt_noamount");
        e.getFieldKeys().add("yrpg_wbapport_amoun");
        e.getFieldKeys().add("yrpg_wbebgt_noamount");
        e.getFieldKeys().add("yrpg_ebgt_planid1");
        e.getFieldKeys().add("yrpg_ebgt_planline1");
        e.getFieldKeys().add("yrpg_applicationid");
        e.getFieldKeys().add("yrpg_applicationentryid");
        e.getFieldKeys().add("yrpg_wbapport_amoun1");
    }

    /**
     * Collects {header id, line id} pairs for fully used entry lines and closes the matching
     * record lines with two dialect SQL batches on the "em" route; a batch is skipped when no line
     * qualifies for it.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //关闭计划或未报单据行项目
        DBRoute dbRoute = new DBRoute("em");
        //计划关闭
        List<Object[]> paramList2 = new ArrayList<>();
        //未报关闭
        List<Object[]> paramList3 = new ArrayList<>();
        //数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities
                ) {
            //计划关闭
            DynamicObjectCollection mxassEntry = data.getDynamicObjectCollection("yrpg_plan_mxassociation");
            for (DynamicObject mxass : mxassEntry
                    ) {
                BigDecimal amount = mxass.getBigDecimal("yrpg_apport_amount");
                BigDecimal noAmount = mxass.getBigDecimal("yrpg_ebgt_noamount");
                // compareTo ignores scale, so 100.00 against 100 counts as equal and the line is
                // closed, while 80 against 100 stays open.
                if (amount.compareTo(noAmount) == 0) {
                    String planId = mxass.getString("yrpg_ebgt_planid1");
                    String planLine = mxass.getString("yrpg_ebgt_planline1");
                    // A line is closed only when both ids are present; rows with either one empty
                    // are left out of the batch.
                    if (StringUtils.isNotEmpty(planId) && StringUtils.isNotEmpty(planLine)) {
                        // The order matches the two placeholders of the close SQL: origin header
                        // id first, then origin line id, both string values cast to bigint in SQL.
                        Object[] objects2 = {planId, planLine};
                        paramList2.add(objects2);
                    }
                }
            }
            //未报关闭
            DynamicObjectCollection mxnoassoEntry = data.getDynamicObjectCollection("yrpg_mxnoasso_report");
            for (DynamicObject mxnoasso : mxnoassoEntry
                    ) {
                BigDecimal amount = mxnoasso.getBigDecimal("yrpg_wbapport_amoun");
                BigDecimal noAmount = mxnoasso.getBigDecimal("yrpg_wbebgt_noamount");
                if (amount.compareTo(noAmount) == 0) {
                    String planId = mxnoasso.getString("yrpg_applicationid");
                    String planLine = mxnoasso.getString("yrpg_applicationentryid");
                    if (StringUtils.isNotEmpty(planId) && StringUtils.isNotEmpty(planLine)) {
                        Object[] objects3 = {planId, planLine};
                        paramList3.add(objects3);
                    }
                }
            }


        }
        //计划关闭
        if (paramList2.size() > 0) {
            // The close batch runs in a new transaction from requiresNew, which ends when the try
            // block closes the handle.
            try (TXHandle h = TX.requiresNew("slm_exprecords_entryclose")) {
                // Closes only the lines whose record header has the expense plan source type and
                // whose origin header id is the plan id, and only for the given origin line id.
                String sql2 = "/*dialect*/"
                        + "UPDATE tk_yrpg_ebgt_records_l"
                        + " SET fk_yrpg_lineclosestatus = 'close' WHERE FID In "
                        + " (SELECT FID FROM tk_yrpg_ebgt_records where fk_yrpg_sourcetype = 'yrpg_ebgt_expenseplan' AND fk_yrpg_originheaderid = CAST(? AS bigint)) "
                        + " AND fk_yrpg_originlineid = CAST(? AS bigint) ";
                try {
                    DB.executeBatch(dbRoute, sql2, paramList2);
                } catch (Exception ex) {
                    // Marks the transaction for rollback before rethrowing. The outer catch then
                    // replaces the error with a fixed-message KDException, so the original
                    // exception is not attached.
                    h.markRollback();
                    throw ex;
                }
            } catch (Exception ex) {
                throw new KDException("计划关闭流水表行失败");
            }
            //未报关闭
        }

        if (paramList3.size() > 0) {
            try (TXHandle h = TX.requiresNew("slm_exprecords_entryclose")) {
                String sql4 = "/*dialect*/"
                        + "UPDATE tk_yrpg_ebgt_records_l"
                        + " SET fk_yrpg_lineclosestatus = 'close' WHERE FID In "
                        + " (SELECT FID FROM tk_yrpg_ebgt_records where fk_yrpg_sourcetype = 'yrpg_ebgt_application' AND fk_yrpg_originheaderid = CAST(? AS bigint)) "
                        + " AND fk_yrpg_originlineid = CAST(? AS bigint) ";
                try {
                    DB.executeBatch(dbRoute, sql4, paramList3);
                } catch (Exception ex) {
                    h.markRollback();
                    throw ex;
                }
            } catch (Exception ex) {
                throw new KDException("未报关闭流水表行失败");
            }
        }

    }

    /**
     * Builds update rows for the bill's actual amounts and unreported apportion amounts and writes
     * them into the record tables. If the batch result sizes match, it then audits all record
     * headers linked to the bills.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        //数据库操作
        DBRoute dbRoute = new DBRoute("em");
        //实报金额组
        List<Object[]> paramList = new ArrayList<>();
        //分摊金额组
        List<Object[]> paramList1 = new ArrayList<>();
        String sql, sql1;
        // The bill entity's name is both the source type parameter in SQL and the query filter, so
        // only records written under this name are updated or audited.
        String sourceType = billEntityType.getName();
        List<Object> allId = new ArrayList<>();
        //数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities
                ) {
            allId.add(data.getPkValue());
            String sourceType2 = sourceType, headerId = data.getPkValue().toString();
            //实报
            DynamicObjectCollection entity = data.getDynamicObjectCollection("yrpg_ebgt_authenticity1");
            for (DynamicObject entry : entity) {
                BigDecimal amount = entry.getBigDecimal("yrpg_ebgt_realexpamount2");
                String sourceId = entry.getPkValue().toString();
                // The parameter order follows the placeholders: amount cast to numeric, source
                // type, header id, then the entry's primary key as the origin line id.
                Object[] objects = {amount, sourceType2, headerId, sourceId};
                paramList.add(objects);
            }
            //未报分摊
            DynamicObjectCollection mxassEntry = data.getDynamicObjectCollection("yrpg_mxnoasso_report1");
            for (DynamicObject mxass : mxassEntry
                    ) {
                BigDecimal amount = mxass.getBigDecimal("yrpg_wbapport_amoun1");
                // The entry's "id" value is matched against fk_yrpg_bigintfield1 of the second
                // child table, not against an origin line id.
                String sourceId = mxass.getString("id");
                Object[] objects = {amount, sourceType2, headerId, sourceId};
                paramList1.add(objects);
            }
        }
        //查询
        QFilter qFilter2 = new QFilter("yrpg_sourcetype", "=", sourceType);
        QFilter qFilter3 = new QFilter("yrpg_originheaderid", "in", allId);
        // The query runs before the updates and filters only by source type and header, so it
        // yields the record ids to audit; it does not check that each line exists.
        DynamicObjectCollection record = QueryServiceHelper.query("yrpg_ebgt_records", "id", new QFilter[]{qFilter2, qFilter3});
        // With no records for these bills, both updates and the audit are skipped and the method
        // returns without error.
        if (record.size() > 0) {
            int[] result = null;

            int[] result1 = null;

            // Both batches share this transaction, so if either throws, the handle is marked for
            // rollback, neither update persists, and the caller sees a fixed-message KDException.
            try (TXHandle h = TX.requiresNew("slm_exprecords_update")) {
                try {
                    //更新实报
                    if (paramList.size() > 0) {
                        sql = "/*dialect*/"
                                + "UPDATE tk_yrpg_ebgt_records_l"
                                + " SET fk_yrpg_amount = CAST(? AS numeric) WHERE FID In "
                                + " (SELECT FID FROM tk_yrpg_ebgt_records where fk_yrpg_sourcetype = ? AND fk_yrpg_originheaderid = CAST(? AS bigint)) "
                                + " AND fk_yrpg_originlineid = CAST(? AS bigint) ";
                        result = DB.executeBatch(dbRoute, sql, paramList);
                    }
                    //更新分摊
                    if (paramList1.size() > 0) {
                        sql1 = "/*dialect*/"
                                + "UPDATE tk_yrpg_ebgt_records_r"
                                + " SET fk_yrpg_amountfield = CAST(? AS numeric) WHERE FID In "
                                + " (SELECT FID FROM tk_yrpg_ebgt_records where fk_yrpg_sourcetype = ? AND fk_yrpg_originheaderid = CAST(? AS bigint)) "
                                + " AND fk_yrpg_bigintfield1 = CAST(? AS bigint)";
                        result1 = DB.executeBatch(dbRoute, sql1, paramList1);
                    }
                } catch (Exception ex) {
                    h.markRollback();
                    throw new KDException("更新金额失败,请检查流水表中源单信息");
                }
            }
            // This is true when the batch was skipped (null) or returned one entry per parameter
            // row; for example, three actual-amount rows need a three-element result. The counts
            // inside the array are not inspected.
            boolean b = result == null || result.length == paramList.size();
            boolean b2 = result1 == null || result1.length == paramList1.size();

            if (b && b2) {
                //所有流水IDs
                List<Object> ids = record.stream().map(x -> x.get("id")).collect(Collectors.toList());

                //新的事务里面完成下游审核
                try (TXHandle x = TX.requiresNew("slm_exprecords_audit")) {
                    // Runs the "audit" operation on the record entity for all found ids, with
                    // default options, inside a new transaction.
                    OperationResult audit = OperationServiceHelper.executeOperate("audit",
                            "yrpg_ebgt_records",
                            ids.toArray(),
                            OperateOption.create());
                    if (!audit.isSuccess()) {
                        //存储审核后的信息
                        String detailMessage = "";
                        String tips = "下游流水表审核失败：";
                        String message = audit.getMessage();
                        List<IOperateInfo> allErrorOrValidateInfo = audit.getAllErrorOrValidateInfo();
                        // Appends each error or validation message plus a comma, so messages A and
                        // B give the prefix followed by "A,B,", and the overall result message is
                        // added at the end.
                        for (IOperateInfo errInfo : allErrorOrValidateInfo) {
                            detailMessage = errInfo.getMessage();
                            tips = tips + detailMessage + ",";
                        }
                        throw new KDException(tips + message);
                    }
                } catch (Exception ex) {
                    throw new KDException("下游单据审核失败" + ex);
                }
            }
        }
    }
}
