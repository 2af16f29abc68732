/*
 * Write-back plugin that updates loan bills (yrpg_ebgt_loanbill) when a repayment bill is audited
 * or unaudited. On Audit, repayment plan rows whose planned date equals the loan bill's refund
 * date become B, and a loan bill whose plan rows are all B gets billstatus D. On UnAudit, the same
 * matching rows become A, and a loan bill with any A row gets billstatus C. Each branch runs in
 * two passes: the first saves the row changes, and the second reloads the bills so the status
 * check sees what was just saved.
 */
package yrpg.slm.ebgt.plugin.other;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RepayBillWriteBackPlugIn extends AbstractWriteBackPlugIn {
    //    还款单审核/反审核时反写贷款单的还款状态
    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
        // Only "Audit" and "UnAudit" are handled; any other operation type leaves the loan bills
        // untouched.
        String opType = getOpType();
        DynamicObject[] srcDataEntities = e.getSrcDataEntities();

        switch (opType) {
            case "Audit":
//            审核时
//       ************************按贷款单还款日期 在贷款单还款计划中 找到日期一致的行 还款状态反写为B*******************
                List<DynamicObject> dyUnAuditList0 = new ArrayList<DynamicObject>();
                for (DynamicObject srcData : srcDataEntities) {
                    Object pkValue = srcData.getPkValue();
                    // A fresh copy is loaded by the source entity's primary key rather than using
                    // the write-back's in-memory source object.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "yrpg_ebgt_loanbill");
                    Date yrpgRefunddate = dynamicObject.getDate("yrpg_refunddate");

                    DynamicObjectCollection repayPlanEntity = dynamicObject.getDynamicObjectCollection("yrpg_entryentity1");
                    if (repayPlanEntity != null) {
                        for (DynamicObject repayPlan : repayPlanEntity) {
                            Date yrpgPlanRepayDate = repayPlan.getDate("yrpg_plan_repay_date");
                            // Date.compareTo is exact to the millisecond, so a plan date that
                            // differs from the refund date only in time of day is not treated as a
                            // match.
                            if (yrpgRefunddate.compareTo(yrpgPlanRepayDate) == 0) {
                                repayPlan.set("yrpg_entry_status", "B");
                                dyUnAuditList0.add(dynamicObject);
                            }
                        }
                    }
                }
                // This save must happen before the second pass, because that pass reloads the
                // bills from storage to count B rows.
                SaveServiceHelper.save(dyUnAuditList0.toArray(new DynamicObject[0]));
//                *******************如果贷款单还款计划所有数据为B 则修改贷款单单据状态为关闭D（表示当前贷款还款清分完毕）
                List<DynamicObject> dyAuditList = new ArrayList<DynamicObject>();
                for (DynamicObject srcData : srcDataEntities) {
                    Object pkValue = srcData.getPkValue();
                    // The bill is reloaded so the count below includes the rows just saved as B.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "yrpg_ebgt_loanbill");
                    DynamicObjectCollection repayPlanEntity = dynamicObject.getDynamicObjectCollection("yrpg_entryentity1");
                    Integer closeSize = 0;
                    if (repayPlanEntity != null) {
                        for (DynamicObject repayPlan : repayPlanEntity) {
                            if ("B".equals(repayPlan.getString("yrpg_entry_status"))) {
//                                判断所有的贷款单还款计划的所有状态是否为B 如果是 修改贷款单的单据状态 单据状态C 还款中改为关闭D
                                closeSize++;
                            }
                        }
                        // The bill is closed only when every row is B: 3 rows with 3 B close it,
                        // and 3 rows with 2 B do not. An empty plan gives 0 == 0 and also closes.
                        // A null collection is skipped.
                        if (closeSize == repayPlanEntity.size()) {
                            dynamicObject.set("billstatus", "D");
                            dyAuditList.add(dynamicObject);
                        }
                    }
                }
                SaveServiceHelper.save(dyAuditList.toArray(new DynamicObject[0]));
                break;
            // This branch mirrors the Audit branch: matching rows go back to A, then the bill
            // status is reconsidered.
            case "UnAudit":
//            反审核时
//       ************************按贷款单还款日期 在贷款单还款计划中 找到日期一致的行 还款状态反写为A*******************
                List<DynamicObject> dyUnAuditList1 = new ArrayList<DynamicObject>();
                for (DynamicObject srcData : srcDataEntities) {
                    Object pkValue = srcData.getPkValue();
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "yrpg_ebgt_loanbill");
                    Date yrpgRefunddate = dynamicObject.getDate("yrpg_refunddate");

                    DynamicObjectCollection repayPlanEntity = dynamicObject.getDynamicObjectCollection("yrpg_entryentity1");
                    if (repayPlanEntity != null) {
                        for (DynamicObject repayPlan : repayPlanEntity) {
                            Date yrpgPlanRepayDate = repayPlan.getDate("yrpg_plan_repay_date");
                            // The same exact-date match as on audit, so the row reverted is the
                            // one the audit marked B.
                            if (yrpgRefunddate.compareTo(yrpgPlanRepayDate) == 0) {
                                repayPlan.set("yrpg_entry_status", "A");
                                dyUnAuditList1.add(dynamicObject);
                            }
                        }
                    }
                }
                // The rows are saved before the reload below, so the A count sees the reverted
                // rows.
                SaveServiceHelper.save(dyUnAuditList1.toArray(new DynamicObject[0]));
                //                *******************如果贷款单还款计划有一行数据A 则修改贷款单单据状态为C 还款中
                List<DynamicObject> dyUnAuditList2 = new ArrayList<DynamicObject>();
                for (DynamicObject srcData : srcDataEntities) {
                    Object pkValue = srcData.getPkValue();
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, "yrpg_ebgt_loanbill");

                    DynamicObjectCollection repayPlanEntity = dynamicObject.getDynamicObjectCollection("yrpg_entryentity1");
                    Integer openSize = 0;
                    if (repayPlanEntity != null) {
                        for (DynamicObject repayPlan : repayPlanEntity) {
                            if ("A".equals(repayPlan.getString("yrpg_entry_status"))) {
//                                只要还款计划有一行为A 则修改贷款单单据状态为还款中C
                                openSize++;
                            }
                        }
                        // A single A row is enough: rows B, B, A give openSize 1 and status C.
                        // Bills with no A row, or a null plan, keep their current status.
                        if (openSize > 0) {
                            dynamicObject.set("billstatus", "C");
                            dyUnAuditList2.add(dynamicObject);
                        }
                    }
                }
                SaveServiceHelper.save(dyUnAuditList2.toArray(new DynamicObject[0]));
                break;
        }

    }
}
