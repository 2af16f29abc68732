/*
 * Validates a loan bill on submit. For each repayment-plan subentry row of team 02, 03 or 04 that
 * has a yrpg_sub_amount field, it looks up operational budget records by organisation, sales team,
 * cost element and the bill's period. It reports an error when no record exists or when the
 * absolute lent amount exceeds the balance. It also requires each loan row's plan amounts to sum
 * to that row's yrpg_amountfield1, and all plan amounts on the bill to sum to the header
 * yrpg_loan_amount. Errors go through addErrorMessage, so every failure on a bill is collected
 * rather than stopping at the first.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;

import yrpg.slm.ebgt.common.utils.CommonUtils;

public class LoanBillSubmitValidaterOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Full-field loading is needed for the dotted reads such as yrpg_period.number and the
        // subentry's referenced numbers and names.
        List<String> fieldKeys = e.getFieldKeys();
        //必须全字段查询
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }


    /**
     * 添加校验器
     *
     * @param e 事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // 获取操作编码
                String opKey = this.getOperateKey();

                // Checks run for the "submit" key; any other key falls to the empty default and
                // passes.
                switch (opKey) {
                    case "submit":
                        // 获取单据数据包
                        ExtendedDataEntity[] dataEntities = this.getDataEntities();

                        for (ExtendedDataEntity extendedDataEntity : dataEntities) {

                            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                            // Bills without the "yrpg_entryloan" property skip every check,
                            // including the amount totals.
                            if (dynamicObject.containsProperty("yrpg_entryloan")) {
                                validator(extendedDataEntity, "yrpg_entryloan");
                            }
                        }
                        break;
                    default:
                }

            }

            private void validator(ExtendedDataEntity extendedDataEntity, String flag) {
                DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                DynamicObjectCollection billentry = dynamicObject.getDynamicObjectCollection(flag);

                // The period number feeds the budget query filter and the error messages.
                Integer periodNumber = dynamicObject.getInt("yrpg_period.number");
                BigDecimal loanAmount = dynamicObject.getBigDecimal("yrpg_loan_amount");
                // Accumulates plan amounts across all loan rows, for the final comparison with the
                // header loan amount.
                BigDecimal subamount = BigDecimal.ZERO;
                for (int i = 0; i < billentry.size(); i++) {
                    DynamicObject entry = billentry.get(i);
                    BigDecimal amountfield1 = entry.getBigDecimal("yrpg_amountfield1");
                    BigDecimal subSingeAmount = BigDecimal.ZERO;
                    DynamicObjectCollection yrpgSubentryentity1 = entry.getDynamicObjectCollection("yrpg_subentryentity1");
                    for (DynamicObject subentry : yrpgSubentryentity1) {
                        // Amounts are added before the sales team filter, so subrows of any team,
                        // or with no team, count toward both totals.
                        subSingeAmount = subSingeAmount.add(subentry.getBigDecimal("yrpg_sub_plan_amount"));
                        subamount = subamount.add(subentry.getBigDecimal("yrpg_sub_plan_amount"));
                        DynamicObject saleteam = subentry.getDynamicObject("yrpg_sub_entrysealteam");
                        // Skips the balance check when the team is missing or its number is not
                        // 02, 03 or 04; for example, a subrow of team 01 is summed but not checked
                        // against the budget.
                        if (saleteam == null || !"04".equals(saleteam.getString("number")) && !"03".equals(saleteam.getString("number")) &&
                                !"02".equals(saleteam.getString("number")))
                            continue;
                        // 存在借出金额字段时校验余额
                        if (subentry.containsProperty("yrpg_sub_amount")) {

                            String orgNumber = subentry.getString("yrpg_sub_entryorg2.number");
                            String costelementNumber = subentry.getString("yrpg_sub_costelement.number");
                            String entrySaleTeamNumber = subentry.getString("yrpg_sub_entrysealteam.number");

                            String orgName = subentry.getString("yrpg_sub_entryorg2.name");
                            String costName = subentry.getString("yrpg_sub_costelement.name");
                            String saleTeamName = subentry.getString("yrpg_sub_entrysealteam.name");

                            //按组织、销售队伍、费用要素、期间查询预算余额
                            QFilter orgQF = new QFilter("yrpg_org.number", "=", orgNumber);
                            QFilter saleTeamQF = new QFilter("yrpg_bbussiness.number", "=", entrySaleTeamNumber);
                            QFilter costElevQF = new QFilter("yrpg_expensetype.number", "=", costelementNumber);
                            // The budget's period field is compared with the bill period's number.
                            QFilter periodQF = new QFilter("period", "=", periodNumber);

                            // No record gives an error. One record uses its balance. Several
                            // records use the first with a positive balance, or the first record
                            // if none is positive.
                            DynamicObject[] yrpg0perationalBudgets = CommonUtils.getDynamicObjectArrayByMultiCondition("yrpg_0perational_budget",
                                    orgQF, saleTeamQF, costElevQF, periodQF);
                            if (yrpg0perationalBudgets == null || yrpg0perationalBudgets.length == 0) {
                                addErrorMessage(extendedDataEntity, "借出方组织：" + orgName + ",借出方费用要素：" + costName
                                        + ",借出方销售队伍:" + saleTeamName + ",期间:" + periodNumber + ",未找到余额数据不允许提交！");
                            } else if (yrpg0perationalBudgets.length == 1) {
                                BigDecimal yrpgAmountBal = yrpg0perationalBudgets[0].getBigDecimal("yrpg_amount_bal");
                                // abs compares the magnitude, so a lent amount of -300 against a
                                // balance of 200 is reported.
                                BigDecimal amount = subentry.getBigDecimal("yrpg_sub_amount").abs();
                                if (amount.compareTo(yrpgAmountBal) > 0) {
                                    addErrorMessage(extendedDataEntity, "借出方组织：" + orgName + ",借出方费用要素：" + costName
                                            + ",借出方销售队伍:" + saleTeamName + ",期间:" + periodNumber + ",借出金额大于余额不允许提交！");
                                }
                            } else if (yrpg0perationalBudgets.length > 1) {
                                // Example: balances 0, 150 and 80 filter to [150, 80], so 150 is
                                // used; a lent amount of 100 passes and 200 is reported.
                                List<DynamicObject> list = Arrays.stream(yrpg0perationalBudgets).filter(a -> a.getBigDecimal("yrpg_amount_bal").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());
                                BigDecimal yrpgAmountBal = (list.isEmpty() ? yrpg0perationalBudgets[0] : list.get(0)).getBigDecimal("yrpg_amount_bal");
                                BigDecimal amount = subentry.getBigDecimal("yrpg_sub_amount").abs();
                                if (amount.compareTo(yrpgAmountBal) > 0) {
                                    addErrorMessage(extendedDataEntity, "借出方组织：" + orgName + ",借出方费用要素：" + costName
                                            + ",借出方销售队伍:" + saleTeamName + ",期间:" + periodNumber + ",借出金额大于余额不允许提交！");
                                }

                            }


                        }
                    }
                    // j is the 1-based row number shown to the user.
                    int j = i + 1;
                    // compareTo ignores scale: subrows of 300 and 200 sum to 500, which equals an
                    // amountfield1 of 500.00.
                    if (subSingeAmount.compareTo(amountfield1) != 0) {

                        addErrorMessage(extendedDataEntity, "借款明细第" + j + "行还款计划：预计还款金额合计为：" + subSingeAmount
                                + ",与借款明细的借入款金额：" + amountfield1 + ",不相等，不允许提交！");

                    }
                }
                // Checks the plan total across all loan rows against the header amount,
                // independently of the per-row checks above.
                if (subamount.compareTo(loanAmount) != 0) {
                    addErrorMessage(extendedDataEntity, "还款计划：预计还款金额合计为：" + subamount
                            + ",与单据头借款金额：" + loanAmount + ",不相等，不允许提交！");
                }
            }
        });


    }
}
