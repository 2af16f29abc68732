/*
 * Validates expense-application bills on save and save-and-submit by cross-checking the business
 * entry (yrpg_ebgt_authenticity) against the plan-association entry (yrpg_plan_mxassociation).
 * onPreparePropertys loads every bill field, onAddValidators registers the inner validator, and
 * validate picks its rules from the sale team number and the provider org number. Teams 03 and 04
 * get key-matching and amount-total checks through checkMxass and compareMxass, then required
 * cost-element and course checks through realCost and course. Team 01 requires every business row
 * to be flagged as plan-linked, and its cost elements must appear in the plan entry. Any failed
 * rule throws KDBizException, which leaves validate at the first failure.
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
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

public class FywbExpApplicationSaveOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Every field key of the bill is requested so that the entries and base-data numbers the
     * validator reads are loaded with the bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        //必须全字段查询
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());

    }

    /**
     * 添加校验器
     * @param e 事件参数
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The base call runs first so that validators it registers are kept alongside this one.
        super.onAddValidators(e);
        e.addValidator(new saveVaildator());
    }

    /**
     * Validator holding all save rules; its helper methods each throw on the first violating row
     * rather than collecting errors.
     */
    class saveVaildator extends AbstractValidator {
        public void validate() {
            // Other operation keys pass through with no checks.
            String operateKey = this.getOperateKey();
            if (operateKey.equals("save") || operateKey.equals("savesubmit")) {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                // Because failures are thrown, a failing bill stops checking of the bills after
                // it.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // For teams 03 and 04 with at least one plan row, keys are checked before
                    // totals. A plan row with amount zero and no matching business row then fails
                    // with the key message, which the total check alone would not catch (0 equals
                    // 0).
                    DynamicObject bill = dataEntity.getDataEntity();
                    //业务分录
                    DynamicObjectCollection loauthenticity = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                    //计划关联分录
                    DynamicObjectCollection mxassociation = bill.getDynamicObjectCollection("yrpg_plan_mxassociation");
                    //销售队伍
                    DynamicObject saleTeam = bill.getDynamicObject("yrpg_ebgt_saleteam");
                    //销售队伍为03、04时需要做计划关联的校验
                    if (mxassociation.size() > 0 && saleTeam != null && (saleTeam.getString("number").equals("03") || saleTeam.getString("number").equals("04"))) {
                        //计划关联每行的费用要素、期间、课程必须在业务分录中存在
                        checkMxass(loauthenticity, mxassociation);
                        //业务分录与计划关联相同费用要素、期间的合计金额必须相同
                        compareMxass(loauthenticity, mxassociation);
                    }
                    // The required-element rules need both a sale team and a provider org; with no
                    // org, no team is checked here, including 01.
                    if (saleTeam != null) {
                        DynamicObject org = bill.getDynamicObject("yrpg_provorg");
                        if (org != null) {
                            // realCost runs even when the plan entry is empty, so any business row
                            // carrying either listed cost element then fails.
                            if (saleTeam.getString("number").equals("03")) {
                                //业务分录中的指定费用要素必须在计划关联中存在
                                realCost(loauthenticity, "JCGLN030001", "JCGLN030005", mxassociation);
                                //指定组织下，业务分录中的指定课程必须在计划关联中存在
                                if (org.getString("number").equals("MR00528")) {
                                    // Course checks apply only when the provider org number is
                                    // MR00528.
                                    course(loauthenticity, "0001", "0002", mxassociation);
                                }
                            } else if (saleTeam.getString("number").equals("04")) {
                                //业务分录中的指定费用要素必须在计划关联中存在
                                realCost(loauthenticity, "JCMYN040001", "JCMYN040003", mxassociation);
                                // Same org restriction as team 03, with this team's two course
                                // numbers.
                                if (org.getString("number").equals("MR00528")) {
                                    //指定组织下，业务分录中的指定课程必须在计划关联中存在
                                    course(loauthenticity, "0017", "0018", mxassociation);
                                }
                            } else if (saleTeam.getString("number").equals("01")) {
                                // Team 01 rule: all business rows must be plan-linked, and each of
                                // their cost elements must exist in the plan entry.
                                List<String> costelemList = new ArrayList<>();
                                for (DynamicObject loauth : loauthenticity) {
                                    // The flag is tested on each business row before any cost
                                    // element is compared; an empty business entry passes both
                                    // parts.
                                    if (!loauth.getBoolean("yrpg_mxsfgljh")) {
                                        throw new KDBizException("销售队伍为医院必须关联计划");
                                    }
                                    // Rows without a cost element add nothing to the list, so they
                                    // need no plan match.
                                    DynamicObject costelem = loauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                                    if (costelem != null) {
                                        costelemList.add(costelem.getString("number"));
                                    }
                                }
                                // Duplicate numbers are checked again with the same result; one
                                // plan row with that factor number satisfies all of them.
                                for (String costelem : costelemList) {
                                    boolean have = false;
                                    for (DynamicObject mxass : mxassociation) {
                                        DynamicObject factor = mxass.getDynamicObject("yrpg_expense_factor");
                                        // Plan rows without a factor cannot satisfy any cost
                                        // element.
                                        if (factor == null) {
                                            continue;
                                        }
                                        String factorNumber = factor.getString("number");
                                        if (costelem.equals(factorNumber)) {
                                            have = true;
                                            break;
                                        }
                                    }
                                    if (!have) {
                                        throw new KDBizException("业务分录有的费用要素，计划关联必须要有");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * For each plan row, totals the apportioned amount of all plan rows sharing its factor,
         * period and course, and the real expense amount of all business rows sharing them. The
         * two totals must be equal. Example: plan rows F/P with no course at 100 and 50, and
         * business rows F/P with no course at 120 and 30, give 150 against 150 and pass.
         */
        private void compareMxass(DynamicObjectCollection loauthenticity, DynamicObjectCollection mxassociation) {
            for (DynamicObject mxass : mxassociation) {
                DynamicObject factor = mxass.getDynamicObject("yrpg_expense_factor");
                DynamicObject period = mxass.getDynamicObject("yrpg_ebgt_hperiod");
                DynamicObject jhcourse = mxass.getDynamicObject("yrpg_commerce_jhcourse");
                BigDecimal apportAmount = BigDecimal.ZERO;
                // The scan includes the outer row itself, so rows of the same group recompute the
                // same totals.
                for (DynamicObject newMxass : mxassociation) {
                    DynamicObject newFactor = newMxass.getDynamicObject("yrpg_expense_factor");
                    DynamicObject newPeriod = newMxass.getDynamicObject("yrpg_ebgt_hperiod");
                    DynamicObject newJhcourse = newMxass.getDynamicObject("yrpg_commerce_jhcourse");
                    // Course presence must agree. A row with a course never groups with one
                    // without, and coursed rows also need equal course ids.
                    if (jhcourse != null && newJhcourse != null) {
                        // If the outer row lacks a factor or period, no row adds to its plan
                        // total, which stays zero.
                        if (factor != null && period != null && factor.get("id").equals(newFactor.get("id")) && period.get("id").equals(newPeriod.get("id")) && jhcourse.get("id").equals(newJhcourse.get("id"))) {
                            BigDecimal amount = newMxass.getBigDecimal("yrpg_apport_amount");
                            apportAmount = apportAmount.add(amount);
                        }

                    } else if (jhcourse == null && newJhcourse == null) {
                        if (factor != null && period != null && factor.get("id").equals(newFactor.get("id")) && period.get("id").equals(newPeriod.get("id"))) {
                            BigDecimal amount = newMxass.getBigDecimal("yrpg_apport_amount");
                            apportAmount = apportAmount.add(amount);
                        }
                    }
                }
                // The business total is matched against the plan row's factor, period and course,
                // not against other business rows.
                BigDecimal realexpamount = BigDecimal.ZERO;
                for (DynamicObject newLoauth : loauthenticity) {
                    DynamicObject newRealCostElem = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    DynamicObject newBusPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    DynamicObject newCourse = newLoauth.getDynamicObject("yrpg_commerce_course");
                    // The same course-presence rule as the plan side. A business row with a course
                    // is ignored for an uncoursed plan row.
                    if (jhcourse != null && newCourse != null) {
                        if (newRealCostElem != null && newBusPeriod != null) {
                            if (factor.get("id").equals(newRealCostElem.get("id")) && period.get("id").equals(newBusPeriod.get("id")) && jhcourse.get("id").equals(newCourse.get("id"))) {
                                BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                                realexpamount = realexpamount.add(amount);
                            }
                        }
                    } else if (jhcourse == null && newCourse == null) {
                        // Business rows missing a cost element or period never add to any total.
                        if (newRealCostElem != null && newBusPeriod != null) {
                            if (factor.get("id").equals(newRealCostElem.get("id")) && period.get("id").equals(newBusPeriod.get("id"))) {
                                BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                                realexpamount = realexpamount.add(amount);
                            }
                        }

                    }
                }
                // compareTo ignores scale, so 150.0 and 150.00 count as equal.
                if (realexpamount.compareTo(apportAmount) != 0) {
                    throw new KDBizException("业务分录与计划关联相同费用要素、期间的汇总金额不相同，请检查");
                }
            }
        }

        /**
         * Requires every plan row to have at least one business row with the same cost element,
         * period and course. Fields are compared with DynamicObject.equals rather than by id.
         */
        private void checkMxass(DynamicObjectCollection loauthenticity, DynamicObjectCollection mxassociation) {
            for (DynamicObject mxass : mxassociation) {
                DynamicObject factor = mxass.getDynamicObject("yrpg_expense_factor");
                DynamicObject period = mxass.getDynamicObject("yrpg_ebgt_hperiod");
                DynamicObject jhcourse = mxass.getDynamicObject("yrpg_commerce_jhcourse");
                boolean isHave = false;
                for (DynamicObject newLoauth : loauthenticity) {
                    DynamicObject realCostElem = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    DynamicObject busPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    DynamicObject course = newLoauth.getDynamicObject("yrpg_commerce_course");
                    // A coursed plan row matches only coursed business rows, and an uncoursed plan
                    // row matches only uncoursed ones.
                    if (jhcourse != null && course != null) {
                        // A plan row missing its factor or period can never match, so it always
                        // ends in the exception below.
                        if (factor != null && period != null && factor.equals(realCostElem) && period.equals(busPeriod) && jhcourse.equals(course)) {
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
                if (!isHave) {
                    throw new KDBizException("计划关联分录存在业务分录不存在的费用要素+业务科目+期间");
                }
            }
        }

        /**
         * Collects the business rows whose cost element number equals number or number1. Each
         * collected number must then appear as the expense-factor number of some plan row. If no
         * business row uses either number, nothing is checked.
         */
        private void realCost(DynamicObjectCollection loauthenticity, String number, String number1, DynamicObjectCollection mxassociation) {
            List<String> costelemList = new ArrayList<>();
            for (DynamicObject loauth : loauthenticity) {
                DynamicObject realCost = loauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                if (realCost != null && (realCost.getString("number").equals(number) || realCost.getString("number").equals(number1))) {
                    costelemList.add(realCost.getString("number"));
                }
            }
            // Matching is by number string, so period and course play no part here.
            for (String costNumber : costelemList) {
                boolean have = false;
                for (DynamicObject mxass : mxassociation) {
                    DynamicObject factor = mxass.getDynamicObject("yrpg_expense_factor");
                    // Plan rows without a factor are skipped and cannot satisfy the requirement.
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
                    throw new KDBizException("业务分录有管理人员业务人员运营费、管理人员运营费，计划关联必须要有");
                }
            }
        }

        /**
         * Mirrors realCost for courses: business courses numbered number or number1 must each
         * appear as the plan course (yrpg_commerce_jhcourse) of some plan row.
         */
        private void course(DynamicObjectCollection loauthenticity, String number, String number1, DynamicObjectCollection mxassociation) {
            List<String> courseList = new ArrayList<>();
            for (DynamicObject loauth : loauthenticity) {
                DynamicObject jhcourse = loauth.getDynamicObject("yrpg_commerce_course");
                if (jhcourse != null && (jhcourse.getString("number").equals(number) || jhcourse.getString("number").equals(number1))) {
                    courseList.add(jhcourse.getString("number"));
                }
            }
            for (String courseNumber : courseList) {
                boolean have = false;
                for (DynamicObject mxass : mxassociation) {
                    // The match reads the plan row's course field, not its expense factor, even
                    // though the variable is named factor.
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
                // Reached only when a listed course has no plan row with the same course number.
                if (!have) {
                    throw new KDBizException("基层事业部，管理人员运营费，业务人员运营费必须关联计划");
                }
            }
        }
    }
}
