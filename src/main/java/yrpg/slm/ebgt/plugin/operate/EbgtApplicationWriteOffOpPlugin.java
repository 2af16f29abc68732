/*
 * Write-off operation that spreads each bill's total compliance reduction over its authenticity
 * lines in proportion to their expense demand. It adds each share to the line's actual amount,
 * then zeroes the compliance rows and saves the bills.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @describe: 核销执行扩展插件
 */
public class EbgtApplicationWriteOffOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Loads every field of the entity, since both entries are read and rewritten.
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            DynamicObjectCollection complianceCol = data.getDynamicObjectCollection("yrpg_ebgt_compliance");
            //获取核减合规的金额
            BigDecimal noWrittenSum = complianceCol.stream().map(x -> x.getBigDecimal("yrpg_ebgt_nowritten")).reduce(BigDecimal.ZERO, BigDecimal::add);
            DynamicObjectCollection authenticityCol = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
            //获取需求金额的总金额
            BigDecimal realExpAmountSum = authenticityCol.stream().map(x -> x.getBigDecimal("yrpg_ebgt_realexpamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            //不等于0时再进行按比例分摊核减合规金额
            if (noWrittenSum.compareTo(BigDecimal.ZERO) != 0 && realExpAmountSum.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal allocated = BigDecimal.ZERO;
                int index = 0;
                for (DynamicObject authenticity : authenticityCol) {
                    BigDecimal realExpAmount = authenticity.getBigDecimal("yrpg_ebgt_realexpamount");
                    // 费用需求额占比*核减合规金额
                    BigDecimal noWrittenOf = realExpAmount.multiply(noWrittenSum).divide(realExpAmountSum, 2, RoundingMode.HALF_UP);
                    // 最后一行承担尾差
                    index++;
                    if (index == authenticityCol.size()) {
                        // The last row takes the remainder, 100 − 66.66 = 33.34, so the shares sum
                        // exactly to the total.
                        noWrittenOf = noWrittenSum.subtract(allocated);
                    }
                    allocated = allocated.add(noWrittenOf);
                    // 核减合规金额分摊
                    authenticity.set("yrpg_ebgt_nowrittenof", noWrittenOf);
                    // 实际发生额 = 原实际发生额 + 核减合规金额分摊
                    BigDecimal realFinAmount = authenticity.getBigDecimal("yrpg_ebgt_realfinamount");
                    BigDecimal newRealFinAmount = realFinAmount.add(noWrittenOf);
                    authenticity.set("yrpg_ebgt_realfinamount", newRealFinAmount);
                }
                //核减合规金额清零
                for (DynamicObject compliance : complianceCol) {
                    // Zeroing the source amounts means a repeat run sees a zero total and
                    // allocates nothing again.
                    compliance.set("yrpg_ebgt_nowritten", 0);
                }
            }
        }
        // Saves every bill in the batch, including those that were skipped.
        SaveServiceHelper.save(dataEntities);
    }
}
