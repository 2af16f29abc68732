/*
 * Audit-operation hooks that push figures from audited bills into the yrpg_ebgt_records tables
 * with direct SQL on the em route. At transaction end, association rows whose apportioned amount
 * equals their not-in-budget amount close the matching expense-plan record lines. After the
 * operation, each authenticity line's expense demand and each association row's apportioned amount
 * are written onto the records sourced from this bill, and those records are then audited. Each
 * SQL batch and the audit run in their own new transaction, and failures surface as KDException.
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
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * @describe: 真实性审核扩展插件
 */
public class EbgtApplicationAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Loads the amount and plan-link fields read by the hooks below, on top of what the base class
     * requests.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        //费用需求额
        e.getFieldKeys().add("yrpg_ebgt_realexpamount");
        //不在预算金额
        e.getFieldKeys().add("yrpg_ebgt_noamount");
        //分摊金额
        e.getFieldKeys().add("yrpg_apport_amount");
        //费用计划
        e.getFieldKeys().add("yrpg_expplanid");
        //费用计划行
        e.getFieldKeys().add("yrpg_expplanentryid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DBRoute dbRoute = new DBRoute("em");
        List<Object[]> paramList = new ArrayList<>();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection mxassEntry = data.getDynamicObjectCollection("yrpg_plan_mxassociation");
            for (DynamicObject mxass : mxassEntry) {
                BigDecimal amount = mxass.getBigDecimal("yrpg_apport_amount");
                BigDecimal noAmount = mxass.getBigDecimal("yrpg_ebgt_noamount");
                //当不在预算金额和分摊金额相同，行关闭流水单
                if (amount.compareTo(noAmount) == 0) {
                    String planId = mxass.getString("yrpg_expplanid");
                    String planLine = mxass.getString("yrpg_expplanentryid");
                    // Rows lacking either the plan id or the plan line id are skipped, since the
                    // SQL needs both.
                    if (StringUtils.isNotEmpty(planId) && StringUtils.isNotEmpty(planLine)) {
                        Object[] objects = {planId, planLine};
                        paramList.add(objects);
                    }
                }
            }
        }
        if (paramList.size() > 0) {
            // Runs in a separate new transaction, so the close is handled apart from the
            // operation's own transaction.
            try (TXHandle txHandle = TX.requiresNew("slm_exprecords_entryclose")) {
                //根据费用计划单号、费用计划行id更新计划行关闭状态
                String sql = "/*dialect*/UPDATE tk_yrpg_ebgt_records_l SET fk_yrpg_lineclosestatus = 'close' WHERE FID In "
                        + " (SELECT FID FROM tk_yrpg_ebgt_records where fk_yrpg_sourcetype = 'yrpg_ebgt_expenseplan' "
                        + "AND fk_yrpg_originheaderid = CAST(? AS bigint)) "
                        + " AND fk_yrpg_originlineid = CAST(? AS bigint) ";
                try {
                    // Parameters bind in order, plan id to fk_yrpg_originheaderid and plan line id
                    // to fk_yrpg_originlineid; both are passed as strings and cast to bigint, and
                    // only records whose source type is the expense plan are touched.
                    DB.executeBatch(dbRoute, sql, paramList);
                } catch (Exception ex) {
                    // Marks the new transaction for rollback before rethrowing, so the batch's
                    // changes are not kept.
                    txHandle.markRollback();
                    throw ex;
                }
            } catch (Exception ex) {
                // Every failure, including the rethrow above, reaches the caller with this fixed
                // message, and the original cause is dropped.
                throw new KDException("计划关闭流水表行失败");
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DBRoute dbRoute = new DBRoute("em");
        List<Object[]> paramList = new ArrayList<>();
        List<Object[]> paramList1 = new ArrayList<>();
        // The bill's entity key is the source type that the records were written under.
        String billKey = this.billEntityType.getName();
        List<Object> allId = new ArrayList<>();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            allId.add(data.getPkValue());
            String sourceType = billKey;
            String headerId = data.getPkValue().toString();
            //计划申请本单
            DynamicObjectCollection entity = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
            for (DynamicObject entry : entity) {
                BigDecimal amount = entry.getBigDecimal("yrpg_ebgt_realexpamount");
                // Authenticity lines match rows in the _l table on fk_yrpg_originlineid, using the
                // entry's primary key.
                String sourceId = entry.getPkValue().toString();
                Object[] objects = {amount, sourceType, headerId, sourceId};
                paramList.add(objects);
            }
            //计划申请
            DynamicObjectCollection mxassEntry = data.getDynamicObjectCollection("yrpg_plan_mxassociation");
            for (DynamicObject mxass : mxassEntry) {
                BigDecimal amount = mxass.getBigDecimal("yrpg_apport_amount");
                // Association rows match rows in the _r table on fk_yrpg_bigintfield1, using the
                // row id.
                String sourceId = mxass.getString("id");
                Object[] objects = {amount, sourceType, headerId, sourceId};
                paramList1.add(objects);
            }
        }
        QFilter typeFilter = new QFilter("yrpg_sourcetype", QCP.equals, billKey);
        QFilter idFilter = new QFilter("yrpg_originheaderid", QCP.in, allId);
        // Only confirms that records from these bills exist; their ids are what gets audited
        // later.
        DynamicObjectCollection record = QueryServiceHelper.query("yrpg_ebgt_records", "id", new QFilter[]{typeFilter, idFilter});
        if (record.size() > 0) {
            int[] result = null;
            int[] result1 = null;
            try (TXHandle updateTx = TX.requiresNew("slm_exprecords_update")) {
                try {
                    //计划申请本单修改支出需求额
                    if (paramList.size() > 0) {
                        // The placeholder order is amount, source type, header id, line id,
                        // matching each Object[] built above.
                        String sql = "/*dialect*/UPDATE tk_yrpg_ebgt_records_l SET fk_yrpg_amount = CAST(? AS numeric) WHERE FID In "
                                + " (SELECT FID FROM tk_yrpg_ebgt_records where fk_yrpg_sourcetype = ? "
                                + "AND fk_yrpg_originheaderid = CAST(? AS bigint)) "
                                + " AND fk_yrpg_originlineid = CAST(? AS bigint) ";
                        result = DB.executeBatch(dbRoute, sql, paramList);
                    }
                    //计划申请修改分摊金额
                    if (paramList1.size() > 0) {
                        String sql = "/*dialect*/UPDATE tk_yrpg_ebgt_records_r SET fk_yrpg_amountfield = CAST(? AS numeric) WHERE FID In "
                                + " (SELECT FID FROM tk_yrpg_ebgt_records where fk_yrpg_sourcetype = ? "
                                + "AND fk_yrpg_originheaderid = CAST(? AS bigint)) "
                                + " AND fk_yrpg_bigintfield1 = CAST(? AS bigint)";
                        result1 = DB.executeBatch(dbRoute, sql, paramList1);
                    }
                } catch (Exception ex) {
                    updateTx.markRollback();
                    throw new KDException("更新金额失败,请检查流水表中源单信息");
                }
            } catch (Exception ex) {
                // Rewraps with the inner message, so the update failure text reaches the user.
                throw new KDException(ex.getMessage());
            }
            //下游流水修改成功后，对下游流水表进行审核
            if ((result == null || result.length == paramList.size()) && (result1 == null || result1.length == paramList1.size())) {
                List<Object> ids = record.stream().map(row -> row.get("id")).collect(Collectors.toList());
                try (TXHandle auditTx = TX.requiresNew("slm_exprecords_audit")) {
                    // Audits every record found for these bills, not only those whose amounts were
                    // updated.
                    OperationResult audit = OperationServiceHelper.executeOperate("audit", "yrpg_ebgt_records", ids.toArray(), OperateOption.create());
                    if (!audit.isSuccess()) {
                        throw new KDException("下游流水表审核失败");
                    }
                } catch (Exception ex) {
                    // Also catches the throw just above, so any audit failure reports the same
                    // message.
                    throw new KDException("下游流水表审核失败");
                }
            }
        }
    }
}
