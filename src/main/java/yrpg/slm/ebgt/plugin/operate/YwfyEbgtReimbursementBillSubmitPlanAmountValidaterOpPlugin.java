/*
 * Validates reimbursement bills on "save" and "savesubmit" by checking claimed amounts against
 * remaining amounts. It totals the business rows' yrpg_ebgt_realexattot twice: once by plan line
 * and once by application entry id. It also totals the plan rows' remaining amounts by plan line
 * and the unreported rows' remaining amounts by application entry id. Each business total is then
 * compared with the remaining total under the same key. A key found only on the business side is
 * not checked. Each total that is strictly greater adds one error to the bill.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 事务费用报销单-保存 保存并提交
 */
public class YwfyEbgtReimbursementBillSubmitPlanAmountValidaterOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Loads all fields so the three entry collections and their amount fields are available to the
     * validator.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String opKey = this.getOperateKey();

                // Both operation keys run the same checks; any other key passes.
                switch (opKey) {
                    case "savesubmit":
                    case "save": {
                        ExtendedDataEntity[] dataEntities = this.getDataEntities();
                        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                            //获取分录 -业务分录
                            DynamicObjectCollection auths = dynamicObject.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                            //分录 -计划分录
                            DynamicObjectCollection plans = dynamicObject.getDynamicObjectCollection("yrpg_plan_mxassociation");
                            //分录 -未报分录
                            DynamicObjectCollection noassos = dynamicObject.getDynamicObjectCollection("yrpg_mxnoasso_report");

                            //合计业务分录申请报销金额
                            Map<String, BigDecimal> authPlanMap = new HashMap<>();
                            Map<String, BigDecimal> authNoMap  = new HashMap<>();
                            // Each business row adds its amount to both totals, so the same claim
                            // is checked against the plan side and the unreported side. merge sums
                            // rows that share a key: rows P1 300 and P1 200 give P1 500.
                            for (DynamicObject auth : auths) {
                                String yrpgEbgtPlanline = auth.getString("yrpg_ebgt_planline");
                                BigDecimal realexattot = auth.getBigDecimal("yrpg_ebgt_realexattot");
                                authPlanMap.merge(yrpgEbgtPlanline, realexattot, BigDecimal::add);
                                String authNoLine = auth.getString("yrpg_applicationentryid2");
                                //合计未报分录申请，key为分录ID
                                authNoMap.merge(authNoLine, realexattot, BigDecimal::add);
                            }
                            //合计计划分录剩余可报销金额
                            Map<String, BigDecimal> planMap = new HashMap<>();

                            // Plan rows sharing a plan line are summed, so their combined
                            // remaining amount is the limit for that line.
                            for (DynamicObject plan : plans) {
                                String yrpgEbgtPlanline1 = plan.getString("yrpg_ebgt_planline1");
                                BigDecimal noamount = plan.getBigDecimal("yrpg_ebgt_noamount");
                                planMap.merge(yrpgEbgtPlanline1, noamount, BigDecimal::add);
                            }
                            //合计未报销计划分录剩余可报销金额
                            Map<String, BigDecimal> noMap = new HashMap<>();

                            // Unreported rows are keyed by yrpg_applicationentryid, which lines up
                            // with the business rows' yrpg_applicationentryid2 key.
                            for (DynamicObject no : noassos) {
                                String noentryid = no.getString("yrpg_applicationentryid");
                                BigDecimal noamount = no.getBigDecimal("yrpg_wbebgt_noamount");
                                noMap.merge(noentryid, noamount, BigDecimal::add);
                            }

                            // The nested scan works as a key lookup: only a key present in both
                            // maps is compared. compareTo returning 1 means strictly greater, so
                            // P1 500 against a remaining 400 fails, while 500 against 500 passes.
                            for (Map.Entry<String, BigDecimal> auth : authPlanMap.entrySet()) {
                                String authKey = auth.getKey();
                                BigDecimal authValue = auth.getValue();
                                for (Map.Entry<String, BigDecimal> plan : planMap.entrySet()) {
                                    String planKey = plan.getKey();
                                    BigDecimal planValue = plan.getValue();

                                    if (authKey.equals(planKey)&&authValue.compareTo(planValue)==1){
                                        this.addErrorMessage(extendedDataEntity,"业务分录申请报销金额："+authValue+"，大于计划分录剩余金额合计:"+planValue+",无法提交！");
                                    }
                                }
                            }

                            // Same check against the unreported totals, giving one error for each
                            // application entry id whose claimed total is greater.
                            for (Map.Entry<String, BigDecimal> auth : authNoMap.entrySet()) {
                                String authKey = auth.getKey();
                                BigDecimal authValue = auth.getValue();
                                for (Map.Entry<String, BigDecimal> no : noMap.entrySet()) {
                                    String planKey = no.getKey();
                                    BigDecimal planValue = no.getValue();

                                    if (authKey.equals(planKey)&&authValue.compareTo(planValue)==1){
                                        this.addErrorMessage(extendedDataEntity,"业务分录申请报销金额："+authValue+"，大于未报分录剩余金额合计:"+planValue+",无法提交！");
                                    }
                                }
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
            }


        });
    }
}
