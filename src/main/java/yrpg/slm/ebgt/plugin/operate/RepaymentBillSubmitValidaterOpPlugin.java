/*
 * Validates repayment bills on "submit" against operating-budget balances. For each repayment
 * entry whose sales team number is 02, 03 or 04, it looks up yrpg_0perational_budget records using
 * the entry's return org, sales team and cost element together with the bill's period. It then
 * compares the bill-level yrpg_repay_amount with a balance taken from those records. Entries with
 * a missing or different sales team are not checked. Each failing entry adds its own error to the
 * bill, so one bill can collect several messages.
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

public class RepaymentBillSubmitValidaterOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Loads all fields so the validator can read the entry rows and the number and name paths of
     * their references.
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

                // Only "submit" is validated; any other operation key passes without checks.
                switch (opKey) {
                    case "submit": {
                        ExtendedDataEntity[] dataEntities = this.getDataEntities();
                        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                            //获取分录
                            DynamicObjectCollection repaymententry = dynamicObject.getDynamicObjectCollection("yrpg_repaymententry");
                            for (DynamicObject object : repaymententry) {
                                //查询当前主营业务的业务板块
                                final DynamicObject saleteam = object.getDynamicObject("yrpg_entry_saleteam");
                                // The period comes from the bill header, so every entry of a bill
                                // is checked against the same period number, which is used
                                // directly as the "period" filter value.
                                final Integer periodNumber = dynamicObject.getInt("yrpg_period.number");
                                final String orgNumber = object.getString("yrpg_entry_orgback.number");
                                final String costelementNumber = object.getString("yrpg_costelementbc.number");
                                final String saleTeamNumber = object.getString("yrpg_entry_saleteam.number");

                                final String orgName = object.getString("yrpg_entry_orgback.name");
                                final String costName = object.getString("yrpg_costelementbc.name");
                                final String saleTeamName = object.getString("yrpg_entry_saleteam.name");

                                QFilter orgQF = new QFilter("yrpg_org.number", "=", orgNumber);
                                QFilter saleTeamQF = new QFilter("yrpg_bbussiness.number", "=", saleTeamNumber);
                                QFilter costElevQF = new QFilter("yrpg_expensetype.number", "=", costelementNumber);
                                QFilter periodQF = new QFilter("period", "=", periodNumber);

                                // A null sales team short-circuits here, so that entry is skipped
                                // rather than failing.
                                if (saleteam != null && ("04".equals(saleteam.getString("number"))
                                        || "03".equals(saleteam.getString("number"))
                                        || "02".equals(saleteam.getString("number")))
                                ) {

                                    final DynamicObject[] yrpg0perationalBudgets = CommonUtils.getDynamicObjectArrayByMultiCondition("yrpg_0perational_budget", orgQF, saleTeamQF, costElevQF, periodQF);

                                    // No matching budget record means there is no balance to check
                                    // against, which is reported as an error.
                                    if (yrpg0perationalBudgets == null || yrpg0perationalBudgets.length == 0) {
                                        addErrorMessage(extendedDataEntity, "还款组织：" + orgName + ",还款费用要素：" + costName + ",还款销售队伍:" + saleTeamName + ",期间:" + periodNumber + ",未找到余额数据不允许提交！");
                                    } else if (yrpg0perationalBudgets.length == 1) {
                                        // With exactly one record, the whole header repay amount
                                        // is compared with its balance. Balance 800 with amount
                                        // 1000 fails; an amount equal to 800 passes, because only
                                        // a strictly greater amount fails.
                                        final BigDecimal yrpgAmountBal = yrpg0perationalBudgets[0].getBigDecimal("yrpg_amount_bal");
                                        BigDecimal amount = dynamicObject.getBigDecimal("yrpg_repay_amount");
                                        if (amount.compareTo(yrpgAmountBal) > 0) {
                                            addErrorMessage(extendedDataEntity, "还款组织：" + orgName + ",还款费用要素：" + costName + ",还款销售队伍:" + saleTeamName + "期间：" + periodNumber + ",还款金额大于余额不允许提交！");
                                        }
                                    } else if (yrpg0perationalBudgets.length > 1) {
                                        // With several records, those whose balance is not above
                                        // zero are dropped and the first remaining one in array
                                        // order is used: balances [0, 500, 300] give 500.
                                        List<DynamicObject> list = Arrays.stream(yrpg0perationalBudgets).filter(n -> n.getBigDecimal("yrpg_amount_bal").compareTo(BigDecimal.ZERO) > 0).collect(Collectors.toList());

                                        // 没有正余额时按零余额比较
                                        final BigDecimal yrpgAmountBal = list.isEmpty() ? BigDecimal.ZERO : list.get(0).getBigDecimal("yrpg_amount_bal");

                                        BigDecimal amount = dynamicObject.getBigDecimal("yrpg_repay_amount");

                                        // When every balance was zero or negative, the comparison
                                        // is against zero, so any positive repay amount fails.
                                        if (amount.compareTo(yrpgAmountBal) > 0) {
                                            addErrorMessage(extendedDataEntity, "还款组织：" + orgName + ",还款费用要素：" + costName + ",还款销售队伍:" + saleTeamName + "期间：" + periodNumber + ",还款金额大于余额不允许提交！");
                                        }
                                    }

                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }
}
