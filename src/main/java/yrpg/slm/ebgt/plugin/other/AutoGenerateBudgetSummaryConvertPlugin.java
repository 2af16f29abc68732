/*
 * After a conversion, fills the summary rows of each target bill with donation and distribution
 * totals. The totals are summed from budget account bills that match the target's organization,
 * sales team, period and military flag and have status C. The totals are split by bill type, and
 * the academic activity row (military) or scientific project row (non-military) gets its entry
 * amount minus both totals.
 */
package yrpg.slm.ebgt.plugin.other;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

import yrpg.slm.ebgt.common.utils.CommonUtils;

/**
 * @Description 转单后根据已审核的预算核算单，自动填写费用汇总行的相关金额
 */
public class AutoGenerateBudgetSummaryConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(AutoGenerateBudgetSummaryConvertPlugin.class);


    /*
     *
     * 填写明细汇总行金额
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        super.afterConvert(e);

        // The target main entity key is used to find the converted bills within the target data
        // set.
        String tgtMainType = this.getTgtMainType().toString();

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();

        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);

        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            Object orgid = dataEntity.get("org.id");
            // The sales team and period must be filled on the target bill, since their number and
            // primary key are read directly.
            DynamicObject saleteam = dataEntity.getDynamicObject("yrpg_ebgt_saleteam_num");
            String saleteamNumber = saleteam.getString("number");
            DynamicObject period = dataEntity.getDynamicObject("yrpg_ebgt_period");
            String ifmilitary = dataEntity.getString("yrpg_ifmilitary");

            QFilter orgQF = new QFilter("org.id", "=", orgid);
            QFilter saleteamQF = new QFilter("yrpg_sales_team.number", "=", saleteamNumber);
            QFilter billstatusQF = new QFilter("billstatus", "=", "C");
            QFilter periodQF = new QFilter("yrpg_period.id", "=", period.getPkValue());
            QFilter armyQF = new QFilter("yrpg_ifmilitary", "=", ifmilitary);

            // Both totals start at zero, so when no budget account bill matches, the summary rows
            // receive zero.
            BigDecimal jzAmount = BigDecimal.ZERO;
            BigDecimal psAmount = BigDecimal.ZERO;

            DynamicObject[] budgetSummaryArray = CommonUtils.getDynamicObjectArrayByMultiCondition("yrpg_ebgt_budget_account", orgQF, saleteamQF, billstatusQF, periodQF, armyQF);

            if (budgetSummaryArray != null && budgetSummaryArray.length != 0) {
                for (DynamicObject budgetSummary : budgetSummaryArray) {
                    // Bills whose type matches neither code are ignored. For example, donation
                    // bills of 100 and 50 plus one distribution bill of 30 give jzAmount 150 and
                    // psAmount 30.
                    if (budgetSummary.getString("yrpg_billtype.number").equals(CommonUtils.getNumberByStaticCode("KEY_BILLTYPE_BUDGET_ACCOUNT_NUMBER_JZ"))) {
                        //捐赠发行使用金额
                        jzAmount = jzAmount.add(budgetSummary.getBigDecimal("yrpg_donateamount"));
                    } else if (budgetSummary.getString("yrpg_billtype.number").equals(CommonUtils.getNumberByStaticCode("KEY_BILLTYPE_BUDGET_ACCOUNT_NUMBER_PS"))) {
                        //配送发行使用金额
                        psAmount = psAmount.add(budgetSummary.getBigDecimal("yrpg_disamount"));
                    }
                }
            }

            //汇总行：填写捐赠、配送金额，学术活动/科研项目取扣减捐赠和配送后的金额
            DynamicObjectCollection ysfyEntry=dataEntity.getDynamicObjectCollection("yrpg_busummary");
            // The flag is compared against the military code here and the non-military code below.
            // A value matching neither leaves every summary row unchanged.
            if(dataEntity.getString("yrpg_ifmilitary").equals(CommonUtils.getNumberByStaticCode("KEY_ISARMY_YES"))){
                //是军事
                 for(DynamicObject dynamicObject:ysfyEntry){
                     // Each row matches at most one of the three fee codes; rows with other fee
                     // codes are left as they are.
                     String feeNumber=dynamicObject.getString("yrpg_entry_costelement.number");
                     if(feeNumber.equals(CommonUtils.getNumberByStaticCode("FEE2_BD_JZ_FEE_NUMBER"))){
                         dynamicObject.set("yrpg_donateamount",jzAmount);
                     }else if (feeNumber.equals(CommonUtils.getNumberByStaticCode("FEE2_BD_PS_FEE_NUMBER"))){
                         dynamicObject.set("yrpg_dispamount",psAmount);
                     }else if(feeNumber.equals(CommonUtils.getNumberByStaticCode("FEE2_BD_XSHD_FEE_NUMBER"))){
                         // With an entry amount of 1000 and totals of 150 and 30, this row gets
                         // 820; the result goes negative when the totals exceed the entry amount.
                         dynamicObject.set("yrpg_academicactivity1",dynamicObject.getBigDecimal("yrpg_entry_disamount").subtract(jzAmount).subtract(psAmount));
                     }
                 }
            }

            if(dataEntity.getString("yrpg_ifmilitary").equals(CommonUtils.getNumberByStaticCode("KEY_ISARMY_NO"))){
                //非军事
                for(DynamicObject dynamicObject:ysfyEntry){
                    String feeNumber=dynamicObject.getString("yrpg_entry_costelement.number");
                    if(feeNumber.equals(CommonUtils.getNumberByStaticCode("FEE2_FBD_JZ_FEE_NUMBER"))){
                        dynamicObject.set("yrpg_donateamount",jzAmount);
                    }else if (feeNumber.equals(CommonUtils.getNumberByStaticCode("FEE2_FBD_PS_FEE_NUMBER"))){
                        dynamicObject.set("yrpg_dispamount",psAmount);
                    }else if(feeNumber.equals(CommonUtils.getNumberByStaticCode("FEE2_FBD_KYXM_FEE_NUMBER"))){
                        // This uses the same subtraction as the military academic activity row,
                        // but writes to the scientific project amount.
                        dynamicObject.set("yrpg_scientificamount1",dynamicObject.getBigDecimal("yrpg_entry_disamount").subtract(jzAmount).subtract(psAmount));
                    }
                }
            }

        }

    }

}
