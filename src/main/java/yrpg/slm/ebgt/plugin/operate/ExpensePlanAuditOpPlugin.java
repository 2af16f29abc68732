/*
 * After a plan bill's audit transaction has finished, copies each entry's plan amount onto the
 * matching line of the expense records, then audits those records. Lines are matched on three
 * values: the bill's entity name as source type, the bill id as origin header and the entry id as
 * origin line. The update and the records audit each run in a new transaction of their own, so
 * they commit apart from the plan's audit. The update must report one count per entry before the
 * records audit starts.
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.plugin.Plugin;

public class ExpensePlanAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private static final Log logger = LogFactory.getLog(ExpensePlanAuditOpPlugin.class);
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only the plan amount is added to the load list. The entry ids come with the entries
        // themselves.
        e.getFieldKeys().add("yrpg_ebgt_planamount");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DBRoute dbRoute = new DBRoute("em");
        List<Object[]> paramList = new ArrayList<>();
        // The bill's entity name is also the source type stored on the records, so the same code
        // serves any bill entity the plugin is attached to.
        String billKey = billEntityType.getName();
        List<Object> allId = new ArrayList<>();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data:dataEntities){
            allId.add(data.getPkValue());
            String sourceType = billKey;
            String headerId = data.getPkValue().toString();
            DynamicObjectCollection entity = data.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry:entity){
                BigDecimal amount = entry.getBigDecimal("yrpg_ebgt_planamount");
                Object sourceId = entry.getPkValue();
                // The order matches the SQL placeholders: amount, source type, header id, then
                // line id.
                Object[] objects = {amount,sourceType,headerId,sourceId};
                paramList.add(objects);
            }
        }
        QFilter typeFilter = new QFilter("yrpg_sourcetype","=",billKey);
        QFilter idFilter = new QFilter("yrpg_originheaderid","in",allId);
        // Looks up record headers that point at any of these bills. If none exist, no update or
        // audit runs.
        DynamicObjectCollection record = QueryServiceHelper.query("yrpg_ebgt_records","id",
                new QFilter[]{typeFilter,idFilter});
        if (record.size() >0){
            int[] result = null;
            try (TXHandle h = TX.requiresNew("slm_planrecords_update")){
                try {
                    // The line amount is overwritten with the plan amount, so a line at 0 for a
                    // plan entry of 800 becomes 800.
                    String sql = "/*dialect*/UPDATE tk_yrpg_ebgt_records_l "+
                            "SET fk_yrpg_amount = CAST(? AS numeric) "+
                            "WHERE FID In " +
                            " (SELECT FID FROM tk_yrpg_ebgt_records where fk_yrpg_sourcetype = ? " +
                            "AND fk_yrpg_originheaderid = CAST(? AS bigint)) " +
                            " AND fk_yrpg_originlineid = CAST(? AS bigint)";
                    result = DB.executeBatch(dbRoute,sql,paramList);
                }catch (Exception ex){
                    // Marks the new transaction for rollback before rethrowing, so a partial batch
                    // is not committed.
                    h.markRollback();
                    throw new KDException("更新金额失败,请检查流水表中源单信息");
                }
            }catch (Exception ex){
                // The outer catch wraps any failure again, keeping only its message.
                throw new KDException(ex.getMessage());
            }
            // result is always set by this point, because every failure above throws. If the count
            // differs from the number of entries, the records audit is skipped.
            if (result.length == paramList.size()){
                List<Object> ids = record.stream()
                        .map(x -> x.get("id")).collect(Collectors.toList());
                try (TXHandle h = TX.requiresNew("slm_planrecords_audit")){
                    OperationResult audit = OperationServiceHelper.executeOperate("audit", "yrpg_ebgt_records", ids.toArray(), OperateOption.create());
                    if (!audit.isSuccess()) {
                        String detailMessage = "";
                        String tips = "下游单审核报错：";
                        // Joins the error messages after the prefix, each followed by a comma, so
                        // two messages X and Y give the prefix plus X,Y, and each message is also
                        // logged.
                        for ( IOperateInfo errInfo :audit.getAllErrorOrValidateInfo()) {
                            detailMessage = errInfo.getMessage();
                            logger.info("ExpensePlanAuditOpPlugin 审核错误摘要:{}",detailMessage);
                            tips += detailMessage+",";
                        }
                        throw new KDException(tips);
                    }
                } catch (Exception ex) {
                    // This catch also receives the KDException thrown just above, so the final
                    // message is the prefix plus that exception's text.
                    throw new KDException("下游流水表审核失败"+ex);
                }
            }
        }
    }
}
