/*
 * Validates and fills in an expense reimbursement bill on save and submit, using its accounting
 * entry rows (yrpg_ebgt_authenticity), plan association rows (yrpg_plan_mxassociation) and
 * unreported association rows (yrpg_mxnoasso_report). The inner validator runs only for sale teams
 * 03 and 04, and only on bills whose yrpg_sffkxt flag is false. For those bills it first checks
 * that each association row has a matching accounting row, then that the amounts of each matching
 * group are equal. It also checks that certain cost element and course numbers used on accounting
 * rows also appear in an association entry. When the save transaction begins, a cost center from a
 * yrpg_exp_accountpushset record is written onto every accounting row.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class ExpenseReimbursementSaveOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adds every field of the bill type to the loaded properties, so the flag, the three entry
        // collections, the sale team, company and provider organization read later are loaded with
        // each bill.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is registered here and throws KDBizException on the first rule a bill
        // breaks; one failing row stops that bill's remaining checks.
        e.addValidator(new saveVaildator());
    }

    /**
     * Holds all the checks for one operation; the private helpers return nothing and report a
     * failure only by throwing.
     */
    class saveVaildator extends AbstractValidator {
        @Override
        public void validate() {
            String operateKey = this.getOperateKey();
            // The same checks run for both save and submit; any other operation key passes without
            // checks.
            if (operateKey.equals("save") || operateKey.equals("submit")) {
                // 获取单据集合
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Bills with yrpg_sffkxt set skip every check below, including the cost
                    // element and course checks.
                    if (!bill.getBoolean("yrpg_sffkxt")) {
                        //获取到入账业务分录
                        DynamicObjectCollection loauthenticity = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                        //获取到计划关联分录
                        DynamicObjectCollection mxassociation = bill.getDynamicObjectCollection("yrpg_plan_mxassociation");
                        //获取到未报分录
                        DynamicObjectCollection mxnoasso = bill.getDynamicObjectCollection("yrpg_mxnoasso_report");
                        //获取到销售团队
                        DynamicObject saleTeam = bill.getDynamicObject("yrpg_ebgt_saleteam");
                        // The group checks only apply to sale teams 03 and 04; any other team, or
                        // no team, skips straight to the cost element checks, which also do
                        // nothing for other teams.
                        if (saleTeam != null && (saleTeam.getString("number").equals("04") || saleTeam.getString("number").equals("03"))) {
                            // Each check runs before its compare on purpose: checkMxass throws on
                            // any plan row whose factor or period is null, so compareMxass never
                            // sees such an outer row. An empty association collection skips both
                            // of its checks.
                            if (mxassociation.size() > 0) {
                                //检查计划关联中是否都存在入账分录
                                checkMxass(loauthenticity, mxassociation);
                                //计划分录分组核对
                                compareMxass(loauthenticity, mxassociation);
                            }
                            //存在未报关联分录
                            if (mxnoasso.size() > 0) {
                                //检查未报关联中是否都存在入账分录
                                checkMxnoasso(loauthenticity, mxnoasso);
                                //未报分录分组核对
                                compareMxnoasso(loauthenticity, mxnoasso);
                            }
                        }
                        //根据销售团队和提供组织判断入账业务分录中的费用要素下是否都存在，子分录中的科目
                        if (saleTeam != null) {
                            // The cost element and course checks need both a sale team and a
                            // provider organization; with no organization, none of them run.
                            DynamicObject org = bill.getDynamicObject("yrpg_provorg");
                            if (org != null) {
                                // Team 03 and team 04 each have their own pair of cost element
                                // numbers and course numbers; the course check is added only when
                                // the provider organization number is MR00528.
                                if (saleTeam.getString("number").equals("03")) {
                                    //校验业务分录中的这两个费用要素在计划关联或未报关联中存在
                                    this.realCost(loauthenticity, "JCGLN030001", "JCGLN030005", mxassociation, mxnoasso);
                                    if (org.getString("number").equals("MR00528")) {
                                        this.course(loauthenticity, "0001", "0002", mxassociation, mxnoasso);
                                    }
                                } else if (saleTeam.getString("number").equals("04")) {
                                    //校验业务分录中的这两个费用要素在计划关联或未报关联中存在
                                    this.realCost(loauthenticity, "JCMYN040001", "JCMYN040003", mxassociation, mxnoasso);
                                    if (org.getString("number").equals("MR00528")) {
                                        this.course(loauthenticity, "0017", "0018", mxassociation, mxnoasso);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * 计划关联分录分组，累加业务分录分组，判断两个分组金额是否相等
         */
        private void compareMxass(DynamicObjectCollection loauthenticity, DynamicObjectCollection mxassociation) {
            //遍历计划关联分组计算金额
            for (DynamicObject mxass : mxassociation) {
                // Works in quadratic time: each plan row in turn is the key of a group (factor,
                // period, course). The plan rows sharing that key are summed, then the accounting
                // rows sharing it, and the two sums must be equal. A group with several rows is
                // checked once per member row and always gets the same result.
                DynamicObject factor = mxass.getDynamicObject("yrpg_expense_factor");
                //获取分录的期间
                DynamicObject period = mxass.getDynamicObject("yrpg_ebgt_hperiod");
                //获取分录的科目
                DynamicObject jhcourse = mxass.getDynamicObject("yrpg_commerce_jhcourse");
                //计划关联分录的总金额
                BigDecimal apportAmount = BigDecimal.ZERO;
                //遍历查找对应的分组
                for (DynamicObject newMxass : mxassociation) {
                    DynamicObject newFactor = newMxass.getDynamicObject("yrpg_expense_factor");
                    //获取分录的期间
                    DynamicObject newPeriod = newMxass.getDynamicObject("yrpg_ebgt_hperiod");
                    //获取分录的科目
                    DynamicObject newJhcourse = newMxass.getDynamicObject("yrpg_commerce_jhcourse");
                    // A course on one side and null on the other never match, so a row without a
                    // course only groups with other rows without a course.
                    if (jhcourse != null && newJhcourse != null) {
                        if (factor != null && period != null &&
                                factor.get("id").equals(newFactor.get("id")) &&
                                period.get("id").equals(newPeriod.get("id")) &&
                                (jhcourse.get("id").equals(newJhcourse.get("id")))) {
                            // Example: two plan rows with the same factor, period and course carry
                            // 100 and 50, so apportAmount becomes 150 for each of them.
                            BigDecimal amount = newMxass.getBigDecimal("yrpg_apport_amount");
                            apportAmount = apportAmount.add(amount);
                        }
                    } else if (jhcourse == null && newJhcourse == null) {
                        if (factor != null && period != null &&
                                factor.get("id").equals(newFactor.get("id")) &&
                                period.get("id").equals(newPeriod.get("id"))) {
                            BigDecimal amount = newMxass.getBigDecimal("yrpg_apport_amount");
                            apportAmount = apportAmount.add(amount);
                        }
                    }
                }
                //入账信息总金额
                BigDecimal realexpamount = BigDecimal.ZERO;
                // The accounting side uses its own field names: cost element
                // yrpg_ebgt_realcostelem1 against the factor, yrpg_ebgt_busiperiod against the
                // period, and yrpg_commerce_course against the course, with the same both-null
                // rule.
                for (DynamicObject newLoauth : loauthenticity) {
                    DynamicObject newRealCostElem = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    DynamicObject newBusPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    DynamicObject newCourse = newLoauth.getDynamicObject("yrpg_commerce_course");
                    if (jhcourse != null && newCourse != null) {
                        if (newRealCostElem != null && newBusPeriod != null &&
                                factor.get("id").equals(newRealCostElem.get("id")) &&
                                period.get("id").equals(newBusPeriod.get("id")) &&
                                (jhcourse.get("id").equals(newCourse.get("id")))) {
                            BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                            realexpamount = realexpamount.add(amount);
                        }
                    } else if (jhcourse == null && newCourse == null) {
                        if (newRealCostElem != null && newBusPeriod != null &&
                                factor.get("id").equals(newRealCostElem.get("id")) &&
                                period.get("id").equals(newBusPeriod.get("id"))) {
                            BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                            realexpamount = realexpamount.add(amount);
                        }
                    }
                }
                // Continuing the example, accounting rows of 120 and 30 with the same key give 150
                // and pass; 120 alone would throw. compareTo is used, so 150 and 150.00 count as
                // equal.
                if (realexpamount.compareTo(apportAmount) != 0) {
                    throw new KDBizException("业务分录与计划关联相同费用要素、期间的汇总金额不相同，请检查");
                }
            }
        }

        /**
         * 未报分录分组，累加业务分录分组，判断两个分组金额是否相等
         */
        private void compareMxnoasso(DynamicObjectCollection loauthenticity, DynamicObjectCollection mxnoasso) {
            //遍历未报关联分组计算金额
            for (DynamicObject mxass : mxnoasso) {
                // Works the same way as compareMxass over the unreported rows, with their yrpg_wb
                // field names and the amount field yrpg_wbapport_amoun. Here the inner null checks
                // test the inner row's factor and period. Because checkMxnoasso runs first, the
                // outer row's factor and period are never null.
                DynamicObject factor = mxass.getDynamicObject("yrpg_wbexpense_factor");
                //获取分录的期间
                DynamicObject period = mxass.getDynamicObject("yrpg_wbebgt_hperiod");
                //获取分录的科目
                DynamicObject wbcourse = mxass.getDynamicObject("yrpg_commerce_wbcourse");
                //未报分录的总金额
                BigDecimal apportAmount = BigDecimal.ZERO;
                //遍历查找对应的分组
                for (DynamicObject newMxass : mxnoasso) {
                    DynamicObject newFactor = newMxass.getDynamicObject("yrpg_wbexpense_factor");
                    //获取分录的期间
                    DynamicObject newPeriod = newMxass.getDynamicObject("yrpg_wbebgt_hperiod");
                    //获取分录的科目
                    DynamicObject newWbcourse = newMxass.getDynamicObject("yrpg_commerce_wbcourse");
                    if (wbcourse != null && newWbcourse != null) {
                        if (newFactor != null && newPeriod != null &&
                                factor.get("id").equals(newFactor.get("id")) &&
                                period.get("id").equals(newPeriod.get("id")) &&
                                (wbcourse.get("id").equals(newWbcourse.get("id")))) {
                            // Only the unreported rows that share the outer row's factor, period
                            // and course (or have no course, like it) add to apportAmount.
                            BigDecimal amount = newMxass.getBigDecimal("yrpg_wbapport_amoun");
                            apportAmount = apportAmount.add(amount);
                        }
                    } else if (wbcourse == null && newWbcourse == null) {
                        if (newFactor != null && newPeriod != null &&
                                factor.get("id").equals(newFactor.get("id")) &&
                                period.get("id").equals(newPeriod.get("id"))) {
                            BigDecimal amount = newMxass.getBigDecimal("yrpg_wbapport_amoun");
                            apportAmount = apportAmount.add(amount);
                        }
                    }
                }
                //入账信息总金额
                BigDecimal realexpamount = BigDecimal.ZERO;
                // The accounting rows are matched against the unreported row's key under the same
                // course rules as in compareMxass.
                for (DynamicObject newLoauth : loauthenticity) {
                    DynamicObject newRealCostElem = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    DynamicObject newBusPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    DynamicObject newCourse = newLoauth.getDynamicObject("yrpg_commerce_course");
                    if (wbcourse != null && newCourse != null) {
                        if (newRealCostElem != null && newBusPeriod != null &&
                                factor.get("id").equals(newRealCostElem.get("id")) &&
                                period.get("id").equals(newBusPeriod.get("id")) &&
                                (wbcourse.get("id").equals(newCourse.get("id")))) {
                            BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                            realexpamount = realexpamount.add(amount);
                        }
                    } else if (wbcourse == null && newCourse == null) {
                        if (newRealCostElem != null && newBusPeriod != null &&
                                factor.get("id").equals(newRealCostElem.get("id")) &&
                                period.get("id").equals(newBusPeriod.get("id"))) {
                            BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                            realexpamount = realexpamount.add(amount);
                        }
                    }
                }
                // Both compare methods throw as soon as one group's sums differ, so a later
                // mismatching group in the same bill is not reported.
                if (realexpamount.compareTo(apportAmount) != 0) {
                    throw new KDBizException("业务分录与未报关联相同费用要素、期间的汇总金额不相同，请检查");
                }
            }
        }

        /**
         * 判断计划关联分录中是否都存在于业务分录中
         */
        private void checkMxass(DynamicObjectCollection loauthenticity, DynamicObjectCollection mxassociation) {
            //遍历计划关联分录
            for (DynamicObject mxass : mxassociation) {
                // Checks that each plan row has at least one accounting row with the same factor,
                // period and course (or both without a course). Unlike the compare methods, it
                // compares the DynamicObject values themselves with equals, not their id values.
                // An empty accounting collection makes the first plan row fail.
                DynamicObject factor = mxass.getDynamicObject("yrpg_expense_factor");
                //获取分录的期间
                DynamicObject period = mxass.getDynamicObject("yrpg_ebgt_hperiod");
                //获取分录的科目
                DynamicObject jhcourse = mxass.getDynamicObject("yrpg_commerce_jhcourse");
                //判断是否存在相同的
                boolean isHave = false;
                //遍历查找对应的分组
                for (DynamicObject newLoauth : loauthenticity) {
                    DynamicObject realCostElem = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    DynamicObject busPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    DynamicObject course = newLoauth.getDynamicObject("yrpg_commerce_course");
                    if (jhcourse != null && course != null) {
                        // A plan row with a null factor or period can never match, so it always
                        // leads to the exception below.
                        if (factor != null && period != null && factor.equals(realCostElem) && period.equals(busPeriod) && (jhcourse.equals(course))) {
                            isHave = true;
                            break;
                        }
                    } else if (jhcourse == null && course == null) {
                        if (factor != null && period != null && factor.equals(realCostElem) && period.equals(busPeriod)) {
                            isHave = true;
                            break;
                        }
                    }
                }
                // Stops at the first plan row with no match.
                if (!isHave) {
                    throw new KDBizException("计划关联分录存在业务分录不存在的费用要素+业务科目+期间");
                }
            }
        }

        /**
         * 判断未报关联分录中是否都存在于业务分录中
         */
        private void checkMxnoasso(DynamicObjectCollection loauthenticity, DynamicObjectCollection mxnoasso) {
            //遍历未报关联分录
            for (DynamicObject mxass : mxnoasso) {
                // Checks the unreported rows the same way as checkMxass, using the yrpg_wb factor,
                // period and course fields.
                DynamicObject factor = mxass.getDynamicObject("yrpg_wbexpense_factor");
                //获取分录的期间
                DynamicObject period = mxass.getDynamicObject("yrpg_wbebgt_hperiod");
                //获取分录的科目
                DynamicObject wbcourse = mxass.getDynamicObject("yrpg_commerce_wbcourse");
                //判断是否存在相同的
                boolean isHave = false;
                //遍历查找对应的分组
                for (DynamicObject newLoauth : loauthenticity) {
                    DynamicObject realCostElem = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    DynamicObject busPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    DynamicObject course = newLoauth.getDynamicObject("yrpg_commerce_course");
                    if (wbcourse != null && course != null) {
                        // Matching needs the cost element, business period and course objects to
                        // be equal; one-sided nulls never match.
                        if (factor != null && period != null && factor.equals(realCostElem) && period.equals(busPeriod) && (wbcourse.equals(course))) {
                            isHave = true;
                            break;
                        }
                    } else if (wbcourse == null && course == null) {
                        if (factor != null && period != null && factor.equals(realCostElem) && period.equals(busPeriod)) {
                            isHave = true;
                            break;
                        }
                    }
                }
                if (!isHave) {
                    throw new KDBizException("未报关联分录存在业务分录不存在的费用要素+业务科目+期间");
                }
            }
        }

        /**
         * Collects the cost element numbers on the accounting rows that equal either given number.
         * Each collected number must then appear as a factor number on at least one plan row or
         * unreported row. With no such accounting rows the list is empty and nothing is checked.
         */
        private void realCost(DynamicObjectCollection loauthenticity, String number, String number1, DynamicObjectCollection mxassociation, DynamicObjectCollection mxnoasso) {
            //获取到的管理人员业务人员费用要素
            List<String> costelemList = new ArrayList<>();
            for (DynamicObject loauth : loauthenticity) {
                DynamicObject realCost = loauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                if (realCost != null) {
                    if (realCost.getString("number").equals(number) || realCost.getString("number").equals(number1)) {
                        // One entry is added per matching accounting row, so repeated numbers are
                        // checked repeatedly with the same result.
                        costelemList.add(realCost.getString("number"));
                    }
                }
            }
            for (String costNumber : costelemList) {
                boolean have = false;
                for (DynamicObject mxass : mxassociation) {
                    DynamicObject factor = mxass.getDynamicObject("yrpg_expense_factor");
                    if (factor == null) {
                        continue;
                    }
                    String factorNumber = factor.getString("number");
                    if (costNumber.equals(factorNumber)) {
                        have = true;
                        break;
                    }
                }
                // Runs even when a plan row already matched; the break leaves only the current
                // loop. A match in either collection is enough.
                for (DynamicObject mxno : mxnoasso) {
                    DynamicObject factor = mxno.getDynamicObject("yrpg_wbexpense_factor");
                    if (factor == null) {
                        continue;
                    }
                    String factorNumber = factor.getString("number");
                    if (costNumber.equals(factorNumber)) {
                        have = true;
                        break;
                    }
                }
                if (!have) {
                    // Throws for the first collected number that appears in neither association
                    // collection.
                    throw new KDBizException("业务分录有管理人员业务人员运营费、管理人员运营费，计划关联或者未报关联必须要有");
                }
            }
        }

        /**
         * Same rule as realCost, but on course numbers: the accounting row course
         * yrpg_commerce_course is matched against the plan row yrpg_commerce_jhcourse and the
         * unreported row yrpg_commerce_wbcourse.
         */
        private void course(DynamicObjectCollection loauthenticity, String number, String number1, DynamicObjectCollection mxassociation, DynamicObjectCollection mxnoasso) {
            //获取到的对应业务科目
            List<String> courseList = new ArrayList<>();
            for (DynamicObject loauth : loauthenticity) {
                DynamicObject jhcourse = loauth.getDynamicObject("yrpg_commerce_course");
                if (jhcourse != null) {
                    if (jhcourse.getString("number").equals(number) || jhcourse.getString("number").equals(number1)) {
                        courseList.add(jhcourse.getString("number"));
                    }
                }
            }
            for (String courseNumber : courseList) {
                boolean have = false;
                for (DynamicObject mxass : mxassociation) {
                    // Despite the variable name, this holds the plan row's course, not its factor.
                    DynamicObject factor = mxass.getDynamicObject("yrpg_commerce_jhcourse");
                    if (factor == null) {
                        continue;
                    }
                    String factorNumber = factor.getString("number");
                    if (courseNumber.equals(factorNumber)) {
                        have = true;
                        break;
                    }
                }
                for (DynamicObject mxno : mxnoasso) {
                    DynamicObject wbcourse = mxno.getDynamicObject("yrpg_commerce_wbcourse");
                    if (wbcourse == null) {
                        continue;
                    }
                    String factorNumber = wbcourse.getString("number");
                    if (courseNumber.equals(factorNumber)) {
                        have = true;
                        break;
                    }
                }
                if (!have) {
                    // Example for team 03 at MR00528: an accounting row with course 0001 passes if
                    // any plan row or unreported row has course 0001, and throws otherwise.
                    throw new KDBizException("基层事业部，管理人员运营费，业务人员运营费必须关联计划或未报计划");
                }
            }
        }
    }

    /**
     * Runs inside the save transaction after validation. The cost center set here on the entry
     * rows is saved with the bill. It does not look at yrpg_sffkxt, so flagged bills get the cost
     * center too.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        //获取操作
        String operationKey = e.getOperationKey();
        // Only save fills the cost center; submit does not reach this step.
        if (operationKey.equals("save")) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject data : dataEntities) {
                //获取销售团队
                DynamicObject saleTeam = data.getDynamicObject("yrpg_ebgt_saleteam");
                //获取核算公司
                DynamicObject company = data.getDynamicObject("yrpg_costcompany");
                //获取提供组织
                DynamicObject org = data.getDynamicObject("yrpg_provorg");
                // All three of sale team, company and provider organization are needed to find the
                // push setting; if any is missing, the rows are left unchanged.
                if (saleTeam != null && company != null && org != null) {
                    QFilter saleTeamFilter = new QFilter("yrpg_saleteam.number", "=", saleTeam.getString("number"));
                    QFilter companyFilter = new QFilter("yrpg_company.number", "=", company.getString("number"));
                    QFilter orgFilter = new QFilter("org.number", "=", org.getString("number"));
                    // Looks up the push setting by the numbers of team, company and organization,
                    // loading only its yrpg_costcenter field.
                    DynamicObject accountpushset = BusinessDataServiceHelper.loadSingle("yrpg_exp_accountpushset", "yrpg_costcenter", new QFilter[]{saleTeamFilter, companyFilter, orgFilter});
                    // The lookup above happens for every team, but its result is only used for
                    // teams 03 and 04.
                    if (saleTeam != null && (saleTeam.getString("number").equals("04") || saleTeam.getString("number").equals("03"))) {
                        if (accountpushset != null) {
                            DynamicObjectCollection enticity = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                            for (DynamicObject entry : enticity) {
                                // Every accounting row gets the same cost center and loses any
                                // value it had before, even when the setting's cost center is
                                // null.
                                entry.set("yrpg_costcenter", accountpushset.getDynamicObject("yrpg_costcenter"));
                            }
                        }
                    }
                }
            }
        }
    }
}
