/*
 * Adds an operation validator that, for operation key "hj", cross-checks each bill's business
 * entries against two linked entry collections. onPreparePropertys makes every bill field load,
 * onAddValidators attaches the inner validator, and validate walks the bills. Only a bill whose
 * sales team number is "03" or "04" and whose yrpg_sffkxt flag is false is checked. For each
 * non-empty linked collection, validate first confirms that every linked key exists among the
 * business entries, then that the grouped sums match. The first failure throws a KDBizException.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.math.BigDecimal;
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

/**
 * Holds no state of its own; billEntityType, used below, is not declared here, so it is an
 * inherited field describing the bill type being operated on.
 */
public class ExpenseReimbursementOtherSaveOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        super.onPreparePropertys(e);

        // Load every field of the bill
        List<String> fieldKeys = e.getFieldKeys();
        // Adds every field key of the bill type to the requested keys. The validator can then read
        // the sales team, the flag and all three entry collections without each being listed.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        super.onAddValidators(e);
        // The validator is added for every operation; it filters on the operation key itself.
        e.addValidator(new saveVaildator());
    }

    /** Checks that the plan-linked and unreported-linked entries agree with the business entries. */
    class saveVaildator extends AbstractValidator
    {
        public void validate()
        {
            // For any operation key other than "hj", validate returns without looking at the
            // bills.
            String operateKey = getOperateKey();
            if (operateKey.equals("hj")) {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // A bill with no sales team skips all checks.
                    DynamicObject saleTeam = bill.getDynamicObject("yrpg_ebgt_saleteam");
                    if(saleTeam != null) {
                        // Only an exact number of "03" or "04" qualifies, and a true yrpg_sffkxt
                        // flag exempts the bill.
                        if((saleTeam.getString("number").equals("03") || saleTeam.getString("number").equals("04")) && !bill.getBoolean("yrpg_sffkxt")){
                            DynamicObjectCollection loauthenticity = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                            DynamicObjectCollection mxassociation = bill.getDynamicObjectCollection("yrpg_plan_mxassociation");
                            DynamicObjectCollection mxnoasso = bill.getDynamicObjectCollection("yrpg_mxnoasso_report");
                            // An empty linked collection imposes nothing, even when business
                            // entries exist. Existence runs before sums, so a key missing from the
                            // business entries reports the existence message rather than a sum
                            // mismatch.
                            if(mxassociation.size() > 0){
                                this.checkMxass(loauthenticity,mxassociation);
                                this.compareMxass(loauthenticity,mxassociation);
                            }
                            // The same two-step order applies to the unreported-linked entries,
                            // independently of the plan-linked result.
                            if(mxnoasso.size() > 0){
                                this.checkMxnoasso(loauthenticity,mxnoasso);
                                this.compareMxnoasso(loauthenticity,mxnoasso);
                            }

                        }
                    }
                }
            }
        }
        // Sums per factor + period (+ course) must be equal between plan-linked and business entries
        private void  compareMxass(DynamicObjectCollection loauthenticity,DynamicObjectCollection mxassociation){
            // Each plan row defines a group of plan rows whose factor and period ids equal its own
            // and whose course is either present with an equal id or absent on both. The group's
            // plan sum is then compared with the matching business sum. Every row recomputes its
            // own group, so a group of n rows is checked n times with the same result.
            DynamicObject factor;
            DynamicObject period;
            DynamicObject jhcourse;
            for(DynamicObject mxass : mxassociation){
                factor = mxass.getDynamicObject("yrpg_expense_factor");
                period = mxass.getDynamicObject("yrpg_ebgt_hperiod");
                jhcourse = mxass.getDynamicObject("yrpg_commerce_jhcourse");
                BigDecimal apportAmount = BigDecimal.ZERO;
                for(DynamicObject newMxass : mxassociation){
                    DynamicObject newFactor = newMxass.getDynamicObject("yrpg_expense_factor");
                    DynamicObject newPeriod = newMxass.getDynamicObject("yrpg_ebgt_hperiod");
                    DynamicObject newJhcourse= newMxass.getDynamicObject("yrpg_commerce_jhcourse");
                    // A row with a course and a row without one never join the same group, even
                    // when factor and period match.
                    if(jhcourse != null && newJhcourse != null){
                        if(factor!=null && period!=null && factor.get("id").equals(newFactor.get("id")) && period.get("id").equals(newPeriod.get("id")) && jhcourse.get("id").equals(newJhcourse.get("id"))){
                            BigDecimal amount = newMxass.getBigDecimal("yrpg_apport_amount");
                            apportAmount = apportAmount.add(amount);
                        }
                    }else if(jhcourse == null && newJhcourse == null){
                        if(factor!=null && period!=null && factor.get("id").equals(newFactor.get("id")) && period.get("id").equals(newPeriod.get("id"))){
                            BigDecimal amount = newMxass.getBigDecimal("yrpg_apport_amount");
                            apportAmount = apportAmount.add(amount);
                        }
                    }
                }
                // Business rows match on yrpg_ebgt_realcostelem1 and yrpg_ebgt_busiperiod ids
                // against the plan row's factor and period, with the same
                // both-present-or-both-absent rule for the course.
                BigDecimal realexpamount = BigDecimal.ZERO;
                for(DynamicObject newLoauth : loauthenticity){
                    DynamicObject newRealCostElem  = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    DynamicObject newBusPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    DynamicObject newCourse = newLoauth.getDynamicObject("yrpg_commerce_course");
                    if(jhcourse!=null && newCourse != null){
                        if(newRealCostElem!=null && newBusPeriod!=null && factor.get("id").equals(newRealCostElem.get("id")) && period.get("id").equals(newBusPeriod.get("id")) && jhcourse.get("id").equals(newCourse.get("id"))) {
                            BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                            realexpamount = realexpamount.add(amount);
                        }
                    }else if(jhcourse==null && newCourse==null){
                        if(newRealCostElem!=null && newBusPeriod!=null && factor.get("id").equals(newRealCostElem.get("id")) && period.get("id").equals(newBusPeriod.get("id"))) {
                            BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                            realexpamount = realexpamount.add(amount);
                        }
                    }
                }
                // compareTo ignores scale, so 150 and 150.00 are equal. Example: plan rows F/P
                // without a course of 100 and 50 sum to 150, and business rows F/P without a
                // course of 120 and 30 also give 150, so the check passes. A business row F/P that
                // has a course does not count toward this group.
                if(!(realexpamount.compareTo(apportAmount)==0)){
                    // Throws on the first mismatching group, so later rows and later bills in the
                    // batch are not validated.
                    throw new KDBizException("\u4e1a\u52a1\u5206\u5f55\u4e0e\u8ba1\u5212\u5173\u8054\u76f8\u540c\u8d39\u7528\u8981\u7d20\u3001\u671f\u95f4\u7684\u6c47\u603b\u91d1\u989d\u4e0d\u76f8\u540c\uff0c\u8bf7\u68c0\u67e5");
                }
            }
        }
        // Sums per factor + period (+ course) must be equal between unreported-linked and business entries
        private void  compareMxnoasso(DynamicObjectCollection loauthenticity,DynamicObjectCollection mxnoasso){
            // Works like compareMxass, but reads the yrpg_wbexpense_factor, yrpg_wbebgt_hperiod
            // and yrpg_commerce_wbcourse keys and the yrpg_wbapport_amoun amount from the
            // unreported-linked rows. The business-entry side is summed the same way.
            DynamicObject factor;
            DynamicObject period;
            DynamicObject wbcourse;
            for(DynamicObject mxass : mxnoasso){
                factor = mxass.getDynamicObject("yrpg_wbexpense_factor");
                period = mxass.getDynamicObject("yrpg_wbebgt_hperiod");
                wbcourse = mxass.getDynamicObject("yrpg_commerce_wbcourse");
                BigDecimal apportAmount = BigDecimal.ZERO;
                for(DynamicObject newMxass : mxnoasso){
                    DynamicObject newFactor = newMxass.getDynamicObject("yrpg_wbexpense_factor");
                    DynamicObject newPeriod = newMxass.getDynamicObject("yrpg_wbebgt_hperiod");
                    DynamicObject newWbcourse= newMxass.getDynamicObject("yrpg_commerce_wbcourse");
                    // Here the inner null checks test the other row's factor and period, while the
                    // id comparisons still read the outer row's values.
                    if(wbcourse!=null && newWbcourse !=null){
                        if(newFactor!=null && newPeriod!=null && factor.get("id").equals(newFactor.get("id")) && period.get("id").equals(newPeriod.get("id")) && wbcourse.get("id").equals(newWbcourse.get("id"))) {
                            BigDecimal amount = newMxass.getBigDecimal("yrpg_wbapport_amoun");
                            apportAmount = apportAmount.add(amount);
                        }
                    }else if(wbcourse==null && newWbcourse==null){
                        if(newFactor!=null && newPeriod!=null && factor.get("id").equals(newFactor.get("id")) && period.get("id").equals(newPeriod.get("id"))) {
                            BigDecimal amount = newMxass.getBigDecimal("yrpg_wbapport_amoun");
                            apportAmount = apportAmount.add(amount);
                        }
                    }
                }
                BigDecimal realexpamount = BigDecimal.ZERO;
                for(DynamicObject newLoauth : loauthenticity){
                    DynamicObject newRealCostElem  = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    DynamicObject newBusPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    DynamicObject newCourse = newLoauth.getDynamicObject("yrpg_commerce_course");
                    if(wbcourse !=null && newCourse !=null){
                        if(newRealCostElem!=null && newBusPeriod!=null && factor.get("id").equals(newRealCostElem.get("id")) && period.get("id").equals(newBusPeriod.get("id")) && wbcourse.get("id").equals(newCourse.get("id"))) {
                            BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                            realexpamount = realexpamount.add(amount);
                        }
                    }else if(wbcourse==null && newCourse==null){
                        if(newRealCostElem!=null && newBusPeriod!=null && factor.get("id").equals(newRealCostElem.get("id")) && period.get("id").equals(newBusPeriod.get("id"))) {
                            BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                            realexpamount = realexpamount.add(amount);
                        }
                    }
                }
                // Any difference throws. This includes a business sum of zero left when no
                // business row matches a non-zero group.
                if(!(realexpamount.compareTo(apportAmount)==0)){
                    throw new KDBizException("\u4e1a\u52a1\u5206\u5f55\u4e0e\u672a\u62a5\u5173\u8054\u76f8\u540c\u8d39\u7528\u8981\u7d20\u3001\u671f\u95f4\u7684\u6c47\u603b\u91d1\u989d\u4e0d\u76f8\u540c\uff0c\u8bf7\u68c0\u67e5");
                }
            }
        }
        // Every plan-linked factor + period (+ course) must also exist in the business entries
        private void checkMxass(DynamicObjectCollection loauthenticity,DynamicObjectCollection mxassociation){
            // Runs a linear search, for each plan row, for a business row with the same factor,
            // period and course; break stops at the first hit. The referenced objects are compared
            // with equals, whereas compareMxass compares their id values.
            DynamicObject factor;
            DynamicObject period;
            DynamicObject jhcourse;
            DynamicObject realCostElem;
            DynamicObject busPeriod;
            DynamicObject course;
            for(DynamicObject mxass : mxassociation){
                factor = mxass.getDynamicObject("yrpg_expense_factor");
                period = mxass.getDynamicObject("yrpg_ebgt_hperiod");
                jhcourse = mxass.getDynamicObject("yrpg_commerce_jhcourse");
                // isHave is reset for each plan row. A row whose factor or period is null can
                // never be matched and so always throws.
                boolean isHave = false;
                for(DynamicObject newLoauth : loauthenticity){
                    realCostElem = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    busPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    course = newLoauth.getDynamicObject("yrpg_commerce_course");
                    // The course takes part only when both rows have one. A row pair where just
                    // one side has a course is never a match.
                    if(jhcourse!=null && course!=null){
                        if(factor != null && period != null && factor.equals(realCostElem) && period.equals(busPeriod) && jhcourse.equals(course)){
                            isHave = true;
                            break;
                        }
                    }else if (jhcourse==null && course==null){
                        if(factor != null && period != null && factor.equals(realCostElem) && period.equals(busPeriod)){
                            isHave = true;
                            break;
                        }
                    }
                }
                if(!isHave){
                    // Thrown for the first plan row with no matching business row, before any sum
                    // is compared.
                    throw new KDBizException("\u8ba1\u5212\u5173\u8054\u5206\u5f55\u5b58\u5728\u4e1a\u52a1\u5206\u5f55\u4e0d\u5b58\u5728\u7684\u8d39\u7528\u8981\u7d20+\u4e1a\u52a1\u79d1\u76ee+\u671f\u95f4");
                }
            }
        }
        // Every unreported-linked factor + period (+ course) must also exist in the business entries
        private void checkMxnoasso(DynamicObjectCollection loauthenticity,DynamicObjectCollection mxnoasso){
            // Mirrors checkMxass for the unreported-linked rows, using their yrpg_wb-prefixed
            // factor, period and course fields.
            DynamicObject factor;
            DynamicObject period;
            DynamicObject wbcourse;
            DynamicObject realCostElem;
            DynamicObject busPeriod;
            DynamicObject course;
            for(DynamicObject mxass : mxnoasso){
                factor = mxass.getDynamicObject("yrpg_wbexpense_factor");
                period = mxass.getDynamicObject("yrpg_wbebgt_hperiod");
                wbcourse = mxass.getDynamicObject("yrpg_commerce_wbcourse");
                boolean isHave = false;
                for(DynamicObject newLoauth : loauthenticity){
                    realCostElem = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    busPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    course = newLoauth.getDynamicObject("yrpg_commerce_course");
                    // The same both-present-or-both-absent course rule as in checkMxass.
                    if(wbcourse!=null && course!=null){
                        if(factor != null && period != null && factor.equals(realCostElem) && period.equals(busPeriod) && wbcourse.equals(course)){
                            isHave = true;
                            break;
                        }
                    }else if (wbcourse==null && course==null){
                        if(factor != null && period != null && factor.equals(realCostElem) && period.equals(busPeriod)){
                            isHave = true;
                            break;
                        }
                    }
                }
                // Stops validation at the first unreported-linked row without a business match.
                // The compareMxnoasso sums are then never computed.
                if(!isHave){
                    throw new KDBizException("\u672a\u62a5\u5173\u8054\u5206\u5f55\u5b58\u5728\u4e1a\u52a1\u5206\u5f55\u4e0d\u5b58\u5728\u7684\u8d39\u7528\u8981\u7d20+\u4e1a\u52a1\u79d1\u76ee+\u671f\u95f4");
                }
            }
        }

    }

}
