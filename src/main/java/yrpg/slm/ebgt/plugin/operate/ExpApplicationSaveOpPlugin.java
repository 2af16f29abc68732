/*
 * A validator attached to the expense application operation checks each bill's authenticity entry
 * rows, but only when the operation key is "save". The linked-plan flag decides which check runs.
 * Linked bills compare grouped amounts against the plan entry, matched by the ids of the cost
 * element and the period. Unlinked bills for two specific sales teams may not use their
 * public-relations cost elements. The first failed check throws a KDBizException, so the rest of
 * the rows and bills in that call go unchecked.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;
import yrpg.slm.ebgt.common.utils.CommonConstant;

/**
 * 费用申请保存时，根据是否关联计划(yrpg_sfgljh)进行校验
 * 关联计划 = 是
 * 将“真实性审核（评估）”分录中相同“费用要素”和“期间”的“真实费用金额”求和，
 * 并与“计划比对”分录中相同“费用要素”和“期间”的“分摊金额”求和比较，不相等则提示错误。
 * 关联计划 = 否
 * 销售团队编码为03或04时，“真实性审核（评估）”分录的“费用要素”为对应的公关费要素时提示必须有计划。
 */
public class ExpApplicationSaveOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


    /**
     * Registering the inner validator makes its checks part of this operation's validation stage.
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new saveVaildator());
    }

    class saveVaildator extends AbstractValidator {

        @Override
        public void validate() {
            String operateKey = getOperateKey();
            // For any other operation key the validator returns without checking anything.
            if (operateKey.equals("save")) {

                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObjectCollection loauthenticity = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                    Boolean sfgljh = bill.getBoolean("yrpg_sfgljh"); // 是否关联计划

                    if (sfgljh) {
                        // 比对所有相同费用要素和期间的真实费用金额和分摊金额
                        DynamicObjectCollection mxassociation = bill.getDynamicObjectCollection("yrpg_plan_mxassociation");
                        compareMxass(loauthenticity, mxassociation);
                    } else {

                        // 获取当前单据的销售团队
                        DynamicObject saleTeam = bill.getDynamicObject("yrpg_ebgt_saleteam");
                        // Only these two team numbers restrict cost elements; bills for any other
                        // team pass without a check.
                        if (saleTeam.getString("number").equals(CommonConstant.SALE_TEAM_NUMBER_JICENG_GONGLI)) {
                            // 未关联计划时，不允许使用该销售团队对应的公关费要素
                            realCost(loauthenticity, CommonConstant.FEE2_GONGLI_MANAGE_GGFEE_NUMBER, CommonConstant.FEE2_GONGLI_MARKET_GGFEE_NUMBER);
                        } else if (saleTeam.getString("number").equals(CommonConstant.SALE_TEAM_NUMBER_JICENG_MINGYING)) {
                            realCost(loauthenticity, CommonConstant.FEE2_MINYING_MANAGE_GGFEE_NUMBER, CommonConstant.FEE2_MINYING_MARKET_GGFEE_NUMBER);
                        }
                    }

                }

            }
        }


        /**
         * For each authenticity row, this sums the real amounts of all rows sharing its
         * cost-element id and period id, sums the plan rows with the same pair, and compares the
         * two. For example, authenticity rows A/P of 100 and 50 give 150. Plan rows A/P of 120 and
         * 30 also give 150, so the check passes, but 140 and 30 would throw. Each group is
         * recomputed once per member row, which gives the same verdict each time.
         */
        private void compareMxass(DynamicObjectCollection loauthenticity, DynamicObjectCollection mxassociation) {
            for (DynamicObject loauth : loauthenticity) {
                DynamicObject realCostElem = loauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                DynamicObject busPeriod = loauth.getDynamicObject("yrpg_ebgt_busiperiod");
                BigDecimal realexpamount = BigDecimal.ZERO;
                // A row missing its element or period keeps a zero sum and matches no plan row, so
                // it is never flagged.
                if (realCostElem != null && busPeriod != null) {
                    for (DynamicObject newLoauth : loauthenticity) {
                        DynamicObject newRealCostElem = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                        DynamicObject newBusPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                        if (newRealCostElem != null && newBusPeriod != null) {
                            // The row itself matches its own key, so a lone row is compared by its
                            // own amount.
                            if (realCostElem.get("id").equals(newRealCostElem.get("id")) && busPeriod.get("id").equals(newBusPeriod.get("id"))) {
                                BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                                realexpamount = realexpamount.add(amount);
                            }
                        }
                    }
                }

                BigDecimal apportAmount = BigDecimal.ZERO;
                // If no plan row shares the key, the real amount has nothing to match and is not
                // treated as an error.
                boolean isValEntry = false;
                for (DynamicObject mxass : mxassociation) {
                    DynamicObject factor = mxass.getDynamicObject("yrpg_expense_factor");
                    DynamicObject period = mxass.getDynamicObject("yrpg_ebgt_hperiod");
                    if (factor != null && period != null && realCostElem != null && busPeriod != null) {
                        if (realCostElem.get("id").equals(factor.get("id")) && busPeriod.get("id").equals(period.get("id"))) {
                            isValEntry = true;
                            BigDecimal amount = mxass.getBigDecimal("yrpg_apport_amount");
                            apportAmount = apportAmount.add(amount);
                        }
                    }
                }

                // compareTo ignores scale, so values such as 100.0 and 100.00 count as equal.
                if (isValEntry && realexpamount.compareTo(apportAmount) != 0) {
                    throw new KDBizException("真实性分录与计划关联相同费用要素、期间的汇总金额不相同，请检查");
                }
            }
        }

        /**
         * This throws on the first authenticity row whose cost-element number equals either given
         * number; rows without a cost element are skipped.
         */
        private void realCost(DynamicObjectCollection loauthenticity, String number, String number1) {
            for (DynamicObject loauth : loauthenticity) {
                DynamicObject realCost = loauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                if (realCost != null) {
                    if (realCost.getString("number").equals(number) || realCost.getString("number").equals(number1)) {
                        throw new KDBizException("销售队伍为基层公立，费用要素为“管理人员公关费”、“业务员公关费”必须有计划（关联计划按钮要勾选）");
                    }
                }
            }
        }
    }


}
