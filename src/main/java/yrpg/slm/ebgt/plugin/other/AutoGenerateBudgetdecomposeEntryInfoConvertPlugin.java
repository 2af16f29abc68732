/*
 * After a conversion, fills the target bill's fee-detail entry ("entryentity") from a matching
 * budget configuration bill. For each converted main-entity bill, the code first looks up a
 * configuration of type yrpg_ebgt_budgetlocation. The match is by org, sale team, period and
 * billstatus "C", plus the military flag except for team "02". It then trims the configuration's
 * entries to rows for the bill's own org. Finally it switches on the sale team number to append
 * rows whose cost element, ratio and budget amount come from the bill's header amounts. Bills
 * without a period, and team numbers outside "01" to "04", get no new rows.
 */
package yrpg.slm.ebgt.plugin.other;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

import yrpg.slm.ebgt.common.utils.CommonUtils;

/**
 * 转换后根据预算配置生成费用明细分录
 */
public class AutoGenerateBudgetdecomposeEntryInfoConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(AutoGenerateBudgetdecomposeEntryInfoConvertPlugin.class);

    /**
     * Runs after the target bills are built. It only appends rows to each bill's in-memory entry
     * collection, and the code here saves nothing.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // The target main-entity key restricts the loop to data packages of the bill's main
        // entity.
        String tgtMainType = getTgtMainType().toString();

        // 获取目标数据包
        // 通过ExtendedDataEntity获得dynamicObject
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Each package returned is processed on its own; nothing carries over between bills except
        // the logger.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
        logger.info("AutoGenerateBudgetdecomposeEntryInfoConvertPlugin entitys.size() :{}",entitys.length );
        // 获得目标单的DynamicObject
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject dataEntity = entity.getDataEntity();
            // The org id feeds both org filters below; only one of them is used, depending on the
            // sale team.
            Object orgid = dataEntity.get("org.id");
            logger.info("AutoGenerateBudgetdecomposeEntryInfoConvertPlugin orgid :{}" ,orgid );

            // The team number is used twice: to pick the query form and, in the switch below, to
            // pick the generation rule.
            DynamicObject saleteam = dataEntity.getDynamicObject("yrpg_ebgt_saleteam_num");
            String saleteamNumber = saleteam.getString("number");
            logger.info("AutoGenerateBudgetdecomposeEntryInfoConvertPlugin saleteamNumber :{}" ,saleteamNumber);

            // The military flag narrows the configuration lookup only for teams other than "02".
            String isArmy = dataEntity.getString("yrpg_ifmilitary");
            logger.info("AutoGenerateBudgetdecomposeEntryInfoConvertPlugin isArmy :{}" ,isArmy);

            DynamicObject period = dataEntity.getDynamicObject("yrpg_ebgt_period");
            // A period is required; without one the bill is skipped and gets no generated rows.
            if(period != null){
                logger.info("AutoGenerateBudgetdecomposeEntryInfoConvertPlugin period :{}" ,period.getString("number"));
            } else {
                continue;
            }

            // orgQF matches the org in the configuration's yrpg_entry rows, while lingshouorgQF
            // matches it in yrpg_entry2 rows. The first serves teams "01", "03" and "04"; the
            // second serves "02".
            QFilter orgQF = new QFilter("yrpg_entry.yrpg_orgnum.id", QFilter.equals, orgid);
            QFilter lingshouorgQF = new QFilter("yrpg_entry2.yrpg_orgnumber.id", QFilter.equals, orgid);
            QFilter saleteamQF = new QFilter("yrpg_ebgt_saleteam.number", QFilter.equals, saleteamNumber);
            // Only configuration bills with billstatus "C" are considered.
            QFilter billstatusQF = new QFilter("billstatus", QFilter.equals, "C");
            QFilter periodQF = new QFilter("yrpg_period.id", QFilter.equals, period.getPkValue());
            QFilter armyQF = new QFilter("yrpg_ifmilitary", QFilter.equals, isArmy);

            // Generated rows are appended with addNew, so rows already present in the target entry
            // are kept.
            DynamicObjectCollection fjdEntry = dataEntity.getDynamicObjectCollection("entryentity");

            // feeSum is used only by team "01". manageExpense and marketExpense are used by "02",
            // "03" and "04". saleRevenue and salary are used only by "03" and "04".
            BigDecimal feeSum = dataEntity.getBigDecimal("yrpg_ebgt_feesum");
            BigDecimal manageExpense = dataEntity.getBigDecimal("yrpg_manage_expense");
            BigDecimal marketExpense = dataEntity.getBigDecimal("yrpg_market_expense");
            BigDecimal saleRevenue = dataEntity.getBigDecimal("yrpg_sale_revenue");
            BigDecimal salary = dataEntity.getBigDecimal("yrpg_salarycost");

            // Both collections stay null when no configuration is found, so the isNotEmpty checks
            // in the switch generate nothing.
            DynamicObjectCollection fyysEntry = null;
            DynamicObjectCollection xsysEntry = null;

            DynamicObject budgetlocation;

            // Team "02" looks up the configuration through its yrpg_entry2 rows and ignores the
            // military flag; every other team matches through yrpg_entry rows and the flag.
            if (saleteamNumber.equals("02")) { // 零售
                budgetlocation = CommonUtils.getDynamicObjectByMultiCondition(
                        "yrpg_ebgt_budgetlocation", lingshouorgQF, saleteamQF, billstatusQF, periodQF);
            } else {
                budgetlocation = CommonUtils.getDynamicObjectByMultiCondition(
                        "yrpg_ebgt_budgetlocation", orgQF, saleteamQF, billstatusQF, periodQF,armyQF);
            }

            if (!ObjectUtils.isEmpty(budgetlocation)) {
                logger.info("AutoGenerateBudgetdecomposeEntryInfoConvertPlugin   budgetlocation get:{}" );
                // fyysEntry drives teams "01", "03" and "04", and xsysEntry drives team "02".
                fyysEntry = budgetlocation.getDynamicObjectCollection("yrpg_entry");
                xsysEntry = budgetlocation.getDynamicObjectCollection("yrpg_entry2");

                // The query matches a configuration whose entries contain the org anywhere, so
                // rows for other orgs are removed here. Only rows whose org number equals the
                // bill's org number remain. The removal is made on the loaded configuration object
                // in memory.
                if (CollectionUtils.isNotEmpty(fyysEntry)) {
                    fyysEntry.removeIf(fyys -> !fyys.getString("yrpg_orgnum.number").equals(dataEntity.get("org.number")));
                }

                if (CollectionUtils.isNotEmpty(xsysEntry)) {
                    xsysEntry.removeIf(fyys -> !fyys.getString("yrpg_orgnumber.number").equals(dataEntity.get("org.number")));
                }
            }

            // Arrow-form cases do not fall through, so exactly one rule runs per bill.
            switch (saleteamNumber) {
                // Team "01" adds one row per configuration row, with budget amount equal to feeSum
                // times the row's ratio. For example, a feeSum of 10000 and a ratio of 0.3 give
                // 3000.
                case "01" ->{
                    logger.info("AutoGenerateBudgetdecomposeEntryInfoConvertPlugin SALE_TEAM_NUMBER_YIYUAN :{}" );
                    if(CollectionUtils.isNotEmpty(fyysEntry)){
                        for(DynamicObject fyys : fyysEntry){
                            String fee2number = fyys.getString("yrpg_ebgt_feeele2_num" + ".number");

                            DynamicObject newfjdEntryRow = fjdEntry.addNew();
                            newfjdEntryRow.set("yrpg_ebgt_feeele2_num", fyys.get("yrpg_ebgt_feeele2_num"));
                            newfjdEntryRow.set("yrpg_ebgt_fee_radio", fyys.get("yrpg_ebgt_fee_radio"));
                            newfjdEntryRow.set("yrpg_ebgt_budgetamount", feeSum.multiply(fyys.getBigDecimal("yrpg_ebgt_fee_radio")));
                        }
                    }
                }
                // Team "03" only acts on configuration rows whose cost element number matches one
                // of three numbers read by static code; every other row is ignored.
                case "03" ->{
                    logger.info("AutoGenerateBudgetdecomposeEntryInfoConvertPlugin SALE_TEAM_NUMBER_JICENG_GONGLI :{}" );
                    if(CollectionUtils.isNotEmpty(fyysEntry)){
                        for(DynamicObject fyys : fyysEntry){
                            logger.info("AutoGenerateBudgetdecomposeEntryInfoConvertPlugin SALE_TEAM_NUMBER_JICENG_GONGLI  fyysEntry:{}" );
                            // This number decides which of the three branches below, if any,
                            // handles the row.
                            String fee2number = fyys.getString("yrpg_ebgt_feeele2_num" + ".number");
                            //本期零售工资 =含返利工资数
                            if(fee2number.equals(CommonUtils.getNumberByStaticCode(
                                    "FEE2_GONGLI_SALARY_FEE_NUMBER"))){
                                DynamicObject newfjdEntryRow = fjdEntry.addNew();
                                newfjdEntryRow.set("yrpg_ebgt_feeele2_num", fyys.get("yrpg_ebgt_feeele2_num"));
                                newfjdEntryRow.set("yrpg_ebgt_fee_radio", fyys.getBigDecimal("yrpg_ebgt_fee_radio"));
                                // The salary row takes the header salary as is; the ratio is
                                // copied for display but not applied to the amount.
                                newfjdEntryRow.set("yrpg_ebgt_budgetamount", salary);
                            }
                            //管理费_-公关费 = 零售销售收入*比例配置， 管理费_其他费用=总费用-管理费_-公关费
                            else if (fee2number.equals(CommonUtils.getNumberByStaticCode(
                                    "FEE2_GONGLI_MANAGE_GGFEE_NUMBER"))){
                                DynamicObject newfjdEntryRow = fjdEntry.addNew();
                                // The PR fee is the sale revenue times the ratio. For example, a
                                // revenue of 200000 and a ratio of 0.02 give 4000.
                                BigDecimal manageGGFee = saleRevenue.multiply(fyys.getBigDecimal("yrpg_ebgt_fee_radio"));
                                newfjdEntryRow.set("yrpg_ebgt_feeele2_num", fyys.get("yrpg_ebgt_feeele2_num"));
                                newfjdEntryRow.set("yrpg_ebgt_fee_radio", fyys.getBigDecimal("yrpg_ebgt_fee_radio"));
                                newfjdEntryRow.set("yrpg_ebgt_budgetamount", manageGGFee);

                                //增加 管理费_其他费用
                                DynamicObject qitaManageFeeEntry = fjdEntry.addNew();
                                // The "other" row's cost element is not in the configuration, so
                                // it is loaded by the number under a static code; only the id is
                                // fetched, which is enough to set the reference.
                                QFilter qf = new QFilter("number", "=",
                                        CommonUtils.getNumberByStaticCode("FEE2_GONGLI_MANAGE_OTHERFEE_NUMBER"));
                                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                                        "yrpg_ebgt_costelement", "id", qf.toArray());
                                qitaManageFeeEntry.set("yrpg_ebgt_feeele2_num", dynamicObject);
                                // The "other" row takes the remainder, so the pair sums to
                                // manageExpense. For example, 10000 - 4000 = 6000. Each matching
                                // configuration row adds its own pair.
                                qitaManageFeeEntry.set("yrpg_ebgt_budgetamount", manageExpense.subtract(manageGGFee));
                            }
                            //营销费_-公关费 = 零售销售收入*比例配置
                            else if (fee2number.equals(CommonUtils.getNumberByStaticCode(
                                    "FEE2_GONGLI_MARKET_GGFEE_NUMBER"))){
                                DynamicObject newfjdEntryRow = fjdEntry.addNew();
                                // The market PR fee uses the same revenue times ratio rule as the
                                // manage branch, but its remainder comes from marketExpense.
                                BigDecimal marketGGFee = saleRevenue.multiply(fyys.getBigDecimal("yrpg_ebgt_fee_radio"));
                                newfjdEntryRow.set("yrpg_ebgt_budgetamount", marketGGFee);
                                newfjdEntryRow.set("yrpg_ebgt_feeele2_num", fyys.get("yrpg_ebgt_feeele2_num"));
                                newfjdEntryRow.set("yrpg_ebgt_fee_radio", fyys.getBigDecimal("yrpg_ebgt_fee_radio"));

                                //增加 营销费_其他费用
                                DynamicObject qitaMarketFeeEntry = fjdEntry.addNew();
                                QFilter qf = new QFilter("number", "=",
                                        CommonUtils.getNumberByStaticCode("FEE2_GONGLI_MARKET_OTHERFEE_NUMBER"));
                                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                                        "yrpg_ebgt_costelement", "id", qf.toArray());
                                qitaMarketFeeEntry.set("yrpg_ebgt_feeele2_num", dynamicObject);
                                // The remainder makes the two market rows sum to marketExpense.
                                // For example, a marketExpense of 8000 and a PR fee of 4000 give
                                // 4000.
                                qitaMarketFeeEntry.set("yrpg_ebgt_budgetamount", marketExpense.subtract(marketGGFee));
                            }
                        }
                    }
                }
                // Team "04" applies the same three-branch rule as "03", with its own static codes
                // for the salary, PR-fee and "other" cost elements.
                case "04" -> {
                    if (CollectionUtils.isNotEmpty(fyysEntry)) {
                        for (DynamicObject fyys : fyysEntry) {
                            logger.info("AutoGenerateBudgetdecomposeEntryInfoConvertPlugin SALE_TEAM_NUMBER_JICENG_MINGYING  fyysEntry:{}" );
                            String fee2number = fyys.getString("yrpg_ebgt_feeele2_num" + ".number");
                            //本期零售工资 =含返利工资数
                            if (fee2number.equals(CommonUtils.getNumberByStaticCode(
                                    "FEE2_MINYING_SALARY_FEE_NUMBER"))) {
                                DynamicObject newfjdEntryRow = fjdEntry.addNew();
                                newfjdEntryRow.set("yrpg_ebgt_feeele2_num", fyys.get("yrpg_ebgt_feeele2_num"));
                                newfjdEntryRow.set("yrpg_ebgt_fee_radio", fyys.getBigDecimal("yrpg_ebgt_fee_radio"));
                                newfjdEntryRow.set("yrpg_ebgt_budgetamount", salary);
                            }
                            //管理费_-公关费 = 零售销售收入*比例配置， 管理费_其他费用=总费用-管理费_-公关费
                            else if (fee2number.equals(CommonUtils.getNumberByStaticCode(
                                    "FEE2_MINYING_MANAGE_GGFEE_NUMBER"))) {
                                DynamicObject newfjdEntryRow = fjdEntry.addNew();
                                // As in team "03", the PR fee is saleRevenue times the configured
                                // ratio.
                                BigDecimal manageGGFee = saleRevenue.multiply(fyys.getBigDecimal("yrpg_ebgt_fee_radio"));
                                newfjdEntryRow.set("yrpg_ebgt_feeele2_num", fyys.get("yrpg_ebgt_feeele2_num"));
                                newfjdEntryRow.set("yrpg_ebgt_fee_radio", fyys.getBigDecimal("yrpg_ebgt_fee_radio"));
                                newfjdEntryRow.set("yrpg_ebgt_budgetamount", manageGGFee);

                                //增加 管理费_其他费用
                                DynamicObject qitaManageFeeEntry = fjdEntry.addNew();
                                QFilter qf = new QFilter("number", "=",
                                        CommonUtils.getNumberByStaticCode("FEE2_MINYING_MANAGE_OTHERFEE_NUMBER"));
                                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                                        "yrpg_ebgt_costelement", "id", qf.toArray());
                                qitaManageFeeEntry.set("yrpg_ebgt_feeele2_num", dynamicObject);
                                // The "other" row takes manageExpense minus the PR fee, so the two
                                // rows always sum to manageExpense.
                                qitaManageFeeEntry.set("yrpg_ebgt_budgetamount", manageExpense.subtract(manageGGFee));
                            }
                            //营销费_-公关费 = 零售销售收入*比例配置, 营销费_其他费用= 总费用- 公关费
                            else if (fee2number.equals(CommonUtils.getNumberByStaticCode(
                                    "FEE2_MINYING_MARKET_GGFEE_NUMBER"))) {
                                DynamicObject newfjdEntryRow = fjdEntry.addNew();
                                BigDecimal marketGGFee = saleRevenue.multiply(fyys.getBigDecimal("yrpg_ebgt_fee_radio"));
                                newfjdEntryRow.set("yrpg_ebgt_feeele2_num", fyys.get("yrpg_ebgt_feeele2_num"));
                                newfjdEntryRow.set("yrpg_ebgt_fee_radio", fyys.getBigDecimal("yrpg_ebgt_fee_radio"));
                                newfjdEntryRow.set("yrpg_ebgt_budgetamount", marketGGFee);

                                //增加 营销费_其他费用
                                DynamicObject qitaMarketFeeEntry = fjdEntry.addNew();
                                QFilter qf = new QFilter("number", "=",
                                        CommonUtils.getNumberByStaticCode("FEE2_MINYING_MARKET_OTHERFEE_NUMBER"));
                                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                                        "yrpg_ebgt_costelement", "id", qf.toArray());
                                qitaMarketFeeEntry.set("yrpg_ebgt_feeele2_num", dynamicObject);
                                // The "other" row takes marketExpense minus the PR fee, so the two
                                // rows always sum to marketExpense.
                                qitaMarketFeeEntry.set("yrpg_ebgt_budgetamount", marketExpense.subtract(marketGGFee));
                            }
                        }
                    }
                }

                // Team "02" allocates in two passes over the org-filtered yrpg_entry2 rows. The
                // first pass places rows that have either a ratio or a fixed amount. The second
                // gives what is left to rows that have neither. A row with both ratio and amount
                // nonzero produces nothing.
                case "02" -> {
                    // These running totals hold what the first pass allocated per category, and
                    // the second pass subtracts them.
                    BigDecimal manageLastAmount = BigDecimal.ZERO;
                    BigDecimal marketLastAmount = BigDecimal.ZERO;

                    if(CollectionUtils.isNotEmpty(xsysEntry)) {
                        for(DynamicObject xsys : xsysEntry) {
                            logger.info("AutoGenerateBudgetdecomposeEntryInfoConvertPlugin SALE_TEAM_NUMBER_LINGSHOU  xsysEntry:{}" );
                            // A row is classed as manage or market fee by the number of its cost
                            // element's parent. Rows under any other parent are skipped in both
                            // passes.
                            String parentNumber = xsys.getString("yrpg_ebgt_element2_num" + ".parent.number");
                            BigDecimal yrpgElementRatio = xsys.getBigDecimal("yrpg_element_ratio");
                            BigDecimal yrpgElementAmount = xsys.getBigDecimal("yrpg_element_amount");
                            //管理费
                            if(CommonUtils.getNumberByStaticCode(
                                    "FEE_MANAGE_NUMBER").equals(parentNumber)) {
                                // A ratio-only row gets manageExpense times the ratio. For
                                // example, 10000 × 0.25 gives 2500, which is added to the manage
                                // total.
                                if(yrpgElementRatio.compareTo(BigDecimal.ZERO) != 0 &&
                                        yrpgElementAmount.compareTo(BigDecimal.ZERO)==0){
                                    //按比例分配管理费
                                    DynamicObject xsFeeEntry = fjdEntry.addNew();
                                    xsFeeEntry.set("yrpg_ebgt_feeele2_num",xsys.get("yrpg_ebgt_element2_num"));
                                    xsFeeEntry.set("yrpg_ebgt_fee_radio", yrpgElementRatio);
                                    xsFeeEntry.set("yrpg_ebgt_budgetamount", manageExpense.multiply(yrpgElementRatio));
                                    manageLastAmount = manageLastAmount.add(manageExpense.multiply(yrpgElementRatio));
                                }
                                else if(yrpgElementRatio.compareTo(BigDecimal.ZERO)==0 &&
                                        yrpgElementAmount.compareTo(BigDecimal.ZERO)!= 0) {
                                    // A fixed-amount row gets its amount unchanged and no ratio,
                                    // and the amount is added to the manage total.
                                    DynamicObject xsFeeEntry = fjdEntry.addNew();
                                    xsFeeEntry.set("yrpg_ebgt_feeele2_num",xsys.get("yrpg_ebgt_element2_num"));
                                    xsFeeEntry.set("yrpg_ebgt_budgetamount", yrpgElementAmount);
                                    manageLastAmount = manageLastAmount.add(yrpgElementAmount);
                                }
                            }
                            //营销费
                            if(CommonUtils.getNumberByStaticCode(
                                    "FEE_MARKET_NUMBER").equals(parentNumber)){
                                // Market rows follow the same ratio-or-amount rule as manage rows,
                                // based on marketExpense, and accumulate into the market total.
                                if(yrpgElementRatio.compareTo(BigDecimal.ZERO) != 0 &&
                                        yrpgElementAmount.compareTo(BigDecimal.ZERO)==0){
                                    //按比例分配营销费
                                    DynamicObject xsFeeEntry = fjdEntry.addNew();
                                    xsFeeEntry.set("yrpg_ebgt_feeele2_num",xsys.get("yrpg_ebgt_element2_num"));
                                    xsFeeEntry.set("yrpg_ebgt_fee_radio", yrpgElementRatio);
                                    xsFeeEntry.set("yrpg_ebgt_budgetamount", marketExpense.multiply(yrpgElementRatio));
                                    marketLastAmount = marketLastAmount.add(marketExpense.multiply(yrpgElementRatio));
                                }else if (yrpgElementRatio.compareTo(BigDecimal.ZERO)==0 &&
                                        yrpgElementAmount.compareTo(BigDecimal.ZERO)!= 0) {
                                    // A fixed-amount market row gets its amount unchanged and no
                                    // ratio, and the amount is added to the market total.
                                    DynamicObject xsFeeEntry = fjdEntry.addNew();
                                    xsFeeEntry.set("yrpg_ebgt_feeele2_num",xsys.get("yrpg_ebgt_element2_num"));
                                    xsFeeEntry.set("yrpg_ebgt_budgetamount", yrpgElementAmount);
                                    marketLastAmount = marketLastAmount.add(yrpgElementAmount);
                                }
                            }
                        }

                        // This pass must follow the first so the totals are complete. Each row
                        // with zero ratio and zero amount receives the whole remainder, so two
                        // such rows in one category each get the same amount. For example, 10000 -
                        // (2500 + 3000) gives 4500. If allocations exceed the expense, the
                        // remainder is negative.
                        for(DynamicObject xsys : xsysEntry) {
                            String parentNumber = xsys.getString("yrpg_ebgt_element2_num" + ".parent.number");
                            //管理费
                            if(CommonUtils.getNumberByStaticCode(
                                    "FEE_MANAGE_NUMBER").equals(parentNumber)
                                    && xsys.getBigDecimal("yrpg_element_ratio").compareTo(BigDecimal.ZERO) == 0
                                    && xsys.getBigDecimal("yrpg_element_amount").compareTo(BigDecimal.ZERO) == 0){
                                //未设比例和金额的行承接管理费剩余金额
                                DynamicObject xsFeeEntry = fjdEntry.addNew();
                                xsFeeEntry.set("yrpg_ebgt_feeele2_num",xsys.get("yrpg_ebgt_element2_num"));
                                xsFeeEntry.set("yrpg_ebgt_budgetamount", manageExpense.subtract(manageLastAmount));
                            }
                            //营销费
                            if(CommonUtils.getNumberByStaticCode(
                                    "FEE_MARKET_NUMBER").equals(parentNumber)
                                    && xsys.getBigDecimal("yrpg_element_ratio").compareTo(BigDecimal.ZERO) == 0
                                    && xsys.getBigDecimal("yrpg_element_amount").compareTo(BigDecimal.ZERO) == 0){
                                //未设比例和金额的行承接营销费剩余金额
                                DynamicObject xsFeeEntry = fjdEntry.addNew();
                                xsFeeEntry.set("yrpg_ebgt_feeele2_num",xsys.get("yrpg_ebgt_element2_num"));
                                // The market remainder is marketExpense minus everything the first
                                // pass allocated to market rows.
                                xsFeeEntry.set("yrpg_ebgt_budgetamount", marketExpense.subtract(marketLastAmount));
                            }
                        }
                    }
                }

                // Unlisted team numbers leave the target entry unchanged.
                default -> {
                }
            }

        }
    }
}
