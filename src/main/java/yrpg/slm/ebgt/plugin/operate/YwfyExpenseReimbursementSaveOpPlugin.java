/*
 * Checks expense reimbursement bills on save and save-and-submit, and fills a cost center into
 * their business entries on save. The plug-in first asks for every field of the bill to be loaded,
 * then registers an inner validator, and finally, inside the operation transaction, copies a cost
 * center from a matching account push setting record. The validator reads three entry collections
 * of each bill: business entries, plan association entries and unreported association entries. It
 * cross-checks them by cost element, period and business subject. Any broken rule throws a
 * KDBizException, so the whole call stops at the first failure.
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

/**
 * @Description: 业务费用报销保存操作校验
 */
public class YwfyExpenseReimbursementSaveOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Every field of the bill is requested because the validator and beginOperationTransaction
        // read entry collections and reference fields such as sale team, organization and cost
        // company.
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is a non-static inner class, so each instance is built from this plug-in
        // instance.
        super.onAddValidators(e);
        //操作校验器
        e.addValidator(new YwfyExpenseReimbursementSaveOpPlugin.saveVaildator());
    }

    /**
     * Runs once per operation over all selected bills. Rules are grouped by sale team number. A
     * broken rule throws instead of adding an error to one bill, so any bills after the failing
     * one in the batch are not checked.
     */
    class saveVaildator extends AbstractValidator {
        @Override
        public void validate() {
            String operateKey = this.getOperateKey();
            // Only save and savesubmit are checked; every other operation key that reaches this
            // validator passes without any check.
            if(operateKey.equals("save")||operateKey.equals("savesubmit")){
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    // Bills whose yrpg_sffkxt flag is true skip every rule below.
                    if(!bill.getBoolean("yrpg_sffkxt")){
                        DynamicObjectCollection loauthenticity = bill.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                        DynamicObjectCollection mxassociation = bill.getDynamicObjectCollection("yrpg_plan_mxassociation");
                        DynamicObjectCollection mxnoasso = bill.getDynamicObjectCollection("yrpg_mxnoasso_report");
                        DynamicObject saleTeam = bill.getDynamicObject("yrpg_ebgt_saleteam");
                        // Entry-to-entry checks run only for sale team numbers 03 and 04. For each
                        // association collection the existence check runs before the sum check, so
                        // a combination missing from the business entries gets its own message
                        // before any amounts are compared.
                        if(saleTeam!=null&&(saleTeam.getString("number").equals("04")||saleTeam.getString("number").equals("03"))){
                            // An empty plan association collection is skipped here, but realCost
                            // below can still require rows in it.
                            if(mxassociation.size()>0){
                                //计划关联分录校验:业务分录中必须有与计划关联相同的业务科目、费用要素、期间的行项目
                                checkMxass(loauthenticity, mxassociation);
                                //计划关联分录校验:计划关联分录中的相关维度的汇总金额必须等于业务分录中相关维度的汇总金额
                                compareMxass(loauthenticity, mxassociation);
                            }
                            // Same guard for the unreported association collection; an empty
                            // collection skips both of its checks.
                            if(mxnoasso.size()>0){
                                //未报关联分录校验:业务分录中必须有与未报关联相同的业务科目、费用要素、期间的行项目
                                checkMxnoasso(loauthenticity, mxnoasso);
                                //未报关联分录校验:未报关联分录中的相关维度的汇总金额必须等于业务分录中相关维度的汇总金额
                                compareMxnoasso(loauthenticity, mxnoasso);
                            }
                        }
                        // realCost and course run even when both association collections are
                        // empty. Only team numbers 03 and 04 reach a branch below; any other team
                        // number passes this part.
                        if(saleTeam!=null){
                            DynamicObject org = bill.getDynamicObject("yrpg_provorg");
                            if(org!=null){
                                // Team 03 and team 04 differ only in the two cost element numbers
                                // and the two subject numbers they pass. The subject rule applies
                                // only when the organization number is MR00528.
                                if(saleTeam.getString("number").equals("03")){
                                    //真实费用要素的相关校验
                                    realCost(loauthenticity,"JCGLN030001","JCGLN030005",mxassociation,mxnoasso);
                                    //组织为MR00528时，业务科目相关校验
                                    if(org.getString("number").equals("MR00528")){
                                        // Runs after realCost, so a cost element failure is
                                        // reported before a subject failure.
                                        course(loauthenticity,"0001","0002",mxassociation,mxnoasso);
                                    }
                                }else if(saleTeam.getString("number").equals("04")){
                                    realCost(loauthenticity,"JCMYN040001","JCMYN040003",mxassociation,mxnoasso);
                                    if(org.getString("number").equals("MR00528")){
                                        course(loauthenticity,"0017","0018",mxassociation,mxnoasso);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

        /**
         * 计划关联相同费用要素、期间的分录，相应业务科目之和，需要等于业务分录中相同费用要素、期间业务科目 汇总
         * @param loauthenticity
         * @param mxassociation
         */
        private void compareMxass(DynamicObjectCollection loauthenticity, DynamicObjectCollection mxassociation) {
            // Each plan row defines a key made of cost element, period and plan subject. The two
            // inner loops total every plan row and every business row that carries that key. Rows
            // that share a key are therefore compared as one group, and the comparison is repeated
            // once for each row in the group.
            for (DynamicObject mxass : mxassociation) {
                DynamicObject factor = mxass.getDynamicObject("yrpg_expense_factor");
                DynamicObject period = mxass.getDynamicObject("yrpg_ebgt_hperiod");
                DynamicObject jhcourse = mxass.getDynamicObject("yrpg_commerce_jhcourse");
                // Total of yrpg_apport_amount over all plan rows sharing this row's key, including
                // the row itself.
                BigDecimal apportAmount = BigDecimal.ZERO;
                //根据相应的要素和期间，汇总关联明细金额
                for (DynamicObject newMxass : mxassociation) {
                    DynamicObject newFactor = newMxass.getDynamicObject("yrpg_expense_factor");
                    DynamicObject newPeriod = newMxass.getDynamicObject("yrpg_ebgt_hperiod");
                    DynamicObject newJhcourse = newMxass.getDynamicObject("yrpg_commerce_jhcourse");
                    // Subjects take part in the key only when both rows have one. A row with a
                    // subject never matches a row without one, and two rows without subjects match
                    // on element and period alone. Example: plan rows (F, P, C, 100) and (F, P, C,
                    // 50) each give 150. Business rows (F, P, C, 120) and (F, P, C, 30) total 150,
                    // so the check passes. If the second business row had no subject, it would not
                    // be counted, and 150 against 120 would throw.
                    if(jhcourse!=null&&newJhcourse!=null){
                        // Matching compares the id values of the referenced objects. checkMxass
                        // instead compares the DynamicObject references with equals.
                        if(factor!=null&&period!=null&&factor.get("id").equals(newFactor.get("id"))&&period.get("id").equals(newPeriod.get("id"))&&jhcourse.get("id").equals(newJhcourse.get("id"))){
                            BigDecimal amount = newMxass.getBigDecimal("yrpg_apport_amount");
                            apportAmount = apportAmount.add(amount);
                        }
                    }else{
                        if(jhcourse==null&&newJhcourse==null){
                            if(factor!=null&&period!=null&&factor.get("id").equals(newFactor.get("id"))&&period.get("id").equals(newPeriod.get("id"))){
                                BigDecimal amount = newMxass.getBigDecimal("yrpg_apport_amount");
                                apportAmount = apportAmount.add(amount);
                            }
                        }
                    }
                }
                // Business rows are matched by their real cost element, business period and
                // business subject against the plan row's key, and their yrpg_ebgt_realexpamount
                // values are summed.
                BigDecimal realexpamount = BigDecimal.ZERO;
                //根据相应的要素和期间，汇总业务分录金额
                for (DynamicObject newLoauth : loauthenticity) {
                    DynamicObject newRealCostElem = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    DynamicObject newBusPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    DynamicObject newCourse = newLoauth.getDynamicObject("yrpg_commerce_course");
                    // Business rows follow the same subject rule: both subjects present and with
                    // equal ids, or both absent.
                    if(jhcourse!=null&&newCourse!=null){
                        if(newRealCostElem!=null&&newBusPeriod!=null&&factor.get("id").equals(newRealCostElem.get("id"))&&period.get("id").equals(newBusPeriod.get("id"))&&jhcourse.get("id").equals(newCourse.get("id"))){
                            BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                            realexpamount = realexpamount.add(amount);
                        }
                    }else{
                        if(jhcourse==null&&newCourse==null){
                            if(newRealCostElem!=null&&newBusPeriod!=null&&factor.get("id").equals(newRealCostElem.get("id"))&&period.get("id").equals(newBusPeriod.get("id"))){
                                BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                                realexpamount = realexpamount.add(amount);
                            }
                        }
                    }
                }
                //进行相关的比较
                if(realexpamount.compareTo(apportAmount)!=0){
                    // Unequal totals throw. Business rows whose key appears in no plan row are
                    // never totalled, so this rule only constrains keys that exist in the plan
                    // entries.
                    throw new KDBizException("业务分录与计划关联相同费用要素、期间的汇总金额不相同，请检查");
                }
            }
        }

        /**
         * 未报相同费用要素、期间的分录，相应业务科目之和，需要等于业务分录中相同费用要素、期间业务科目 汇总
         * @param loauthenticity
         * @param mxnoasso
         */
        private void compareMxnoasso(DynamicObjectCollection loauthenticity, DynamicObjectCollection mxnoasso) {
            // Same grouping and totalling as compareMxass, applied to the unreported association
            // rows and their own cost element, period, subject and amount fields.
            for (DynamicObject mxass : mxnoasso) {
                DynamicObject factor = mxass.getDynamicObject("yrpg_wbexpense_factor");
                DynamicObject period = mxass.getDynamicObject("yrpg_wbebgt_hperiod");
                DynamicObject wbcourse = mxass.getDynamicObject("yrpg_commerce_wbcourse");
                BigDecimal apportAmount = BigDecimal.ZERO;
                //根据相应的要素和期间，汇总未报关联明细金额
                for (DynamicObject newMxass : mxnoasso) {
                    DynamicObject newFactor = newMxass.getDynamicObject("yrpg_wbexpense_factor");
                    DynamicObject newPeriod = newMxass.getDynamicObject("yrpg_wbebgt_hperiod");
                    DynamicObject newWbcourse = newMxass.getDynamicObject("yrpg_commerce_wbcourse");
                    // The subject rule matches compareMxass: both subjects present with equal ids,
                    // or both absent.
                    if(wbcourse!=null&&newWbcourse!=null){
                        if(newFactor!=null&&newPeriod!=null&&factor.get("id").equals(newFactor.get("id"))&&period.get("id").equals(newPeriod.get("id"))&&wbcourse.get("id").equals(newWbcourse.get("id"))){
                            // yrpg_wbapport_amoun is the unreported row amount summed for each
                            // key.
                            BigDecimal amount = newMxass.getBigDecimal("yrpg_wbapport_amoun");
                            apportAmount = apportAmount.add(amount);
                        }
                    }else{
                        if(wbcourse==null&&newWbcourse==null){
                            if(newFactor!=null&&newPeriod!=null&&factor.get("id").equals(newFactor.get("id"))&&period.get("id").equals(newPeriod.get("id"))){
                                BigDecimal amount = newMxass.getBigDecimal("yrpg_wbapport_amoun");
                                apportAmount = apportAmount.add(amount);
                            }
                        }
                    }
                }
                // The business side of the comparison is computed exactly as in compareMxass, only
                // keyed by the unreported row's values.
                BigDecimal realexpamount = BigDecimal.ZERO;
                //根据相应的要素和期间，汇总业务分录金额
                for (DynamicObject newLoauth : loauthenticity) {
                    DynamicObject newRealCostElem = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    DynamicObject newBusPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    DynamicObject newCourse = newLoauth.getDynamicObject("yrpg_commerce_course");
                    if(wbcourse!=null&&newCourse!=null){
                        if(newRealCostElem!=null&&newBusPeriod!=null&&factor.get("id").equals(newRealCostElem.get("id"))&&period.get("id").equals(newBusPeriod.get("id"))&&wbcourse.get("id").equals(newCourse.get("id"))){
                            BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                            realexpamount = realexpamount.add(amount);
                        }
                    }else{
                        if(wbcourse==null&&newCourse==null){
                            if(newRealCostElem!=null&&newBusPeriod!=null&&factor.get("id").equals(newRealCostElem.get("id"))&&period.get("id").equals(newBusPeriod.get("id"))){
                                BigDecimal amount = newLoauth.getBigDecimal("yrpg_ebgt_realexpamount");
                                realexpamount = realexpamount.add(amount);
                            }
                        }
                    }
                }
                //进行相关的比较
                if(realexpamount.compareTo(apportAmount)!=0){
                    // Raised on the first unreported key whose two totals differ; later keys are
                    // not compared.
                    throw new KDBizException("业务分录与未报关联相同费用要素、期间的汇总金额不相同，请检查");
                }
            }
        }

        /**
         * 计划关联校验
         * @param loauthenticity
         * @param mxassociation
         */
        private void checkMxass(DynamicObjectCollection loauthenticity, DynamicObjectCollection mxassociation) {
            // For each plan row, the business entries are searched for one row with the same cost
            // element, period and subject. The search stops at the first hit, so duplicates on
            // either side are allowed.
            for (DynamicObject mxass : mxassociation) {
                DynamicObject factor = mxass.getDynamicObject("yrpg_expense_factor");
                DynamicObject period = mxass.getDynamicObject("yrpg_ebgt_hperiod");
                DynamicObject jhcourse = mxass.getDynamicObject("yrpg_commerce_jhcourse");
                // Stays false unless a matching business row is found.
                boolean isHave = false;
                for (DynamicObject newLoauth : loauthenticity) {
                    DynamicObject realCostElem = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    DynamicObject busPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    DynamicObject course = newLoauth.getDynamicObject("yrpg_commerce_course");
                    // Subjects must both be present and equal, or both be absent, as in
                    // compareMxass.
                    if(jhcourse!=null&&course!=null){
                        // A plan row with no cost element or no period can never match, so it
                        // always throws. An empty business collection also throws for any plan
                        // row.
                        if(factor!=null&&period!=null&&factor.equals(realCostElem)&&period.equals(busPeriod)&&jhcourse.equals(course)){
                            isHave=true;
                            break;
                        }
                    }else{
                        if(jhcourse==null&&course==null){
                            if(factor!=null&&period!=null&&factor.equals(realCostElem)&&period.equals(busPeriod)){
                                isHave=true;
                                break;
                            }
                        }
                    }
                }
                if(!isHave){
                    throw new KDBizException("计划关联分录存在业务分录不存在的费用要素+业务科目+期间");
                }
            }
        }

        /**
         * 未报关联校验
         * @param loauthenticity
         * @param mxnoasso
         */
        private void checkMxnoasso(DynamicObjectCollection loauthenticity, DynamicObjectCollection mxnoasso) {
            // Mirror of checkMxass for unreported rows, read through the wb-prefixed fields.
            for (DynamicObject mxass : mxnoasso) {
                DynamicObject factor = mxass.getDynamicObject("yrpg_wbexpense_factor");
                DynamicObject period = mxass.getDynamicObject("yrpg_wbebgt_hperiod");
                DynamicObject wbcourse = mxass.getDynamicObject("yrpg_commerce_wbcourse");
                boolean isHave = false;
                for (DynamicObject newLoauth : loauthenticity) {
                    DynamicObject realCostElem = newLoauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                    DynamicObject busPeriod = newLoauth.getDynamicObject("yrpg_ebgt_busiperiod");
                    DynamicObject course = newLoauth.getDynamicObject("yrpg_commerce_course");
                    // A plan-style mismatch works the same way here: an unreported row with a
                    // subject needs a business row with an equal subject.
                    if(wbcourse!=null&&course!=null){
                        if(factor!=null&&period!=null&&factor.equals(realCostElem)&&period.equals(busPeriod)&&wbcourse.equals(course)){
                            isHave=true;
                            break;
                        }
                    }else{
                        if(wbcourse==null&&course==null){
                            if(factor!=null&&period!=null&&factor.equals(realCostElem)&&period.equals(busPeriod)){
                                isHave=true;
                                break;
                            }
                        }
                    }
                }
                // An unreported row with no cost element or no period, or any unreported row when
                // the business collection is empty, ends up here.
                if(!isHave){
                    throw new KDBizException("未报关联分录存在业务分录不存在的费用要素+业务科目+期间");
                }
            }
        }

        /**
         * 真实费用要素相关校验
         * @param loauthenticity
         * @param number
         * @param number1
         * @param mxassociation
         * @param mxnoasso
         */
        private void realCost(DynamicObjectCollection loauthenticity,String number,String number1,DynamicObjectCollection mxassociation,DynamicObjectCollection mxnoasso) {
            // Business rows whose real cost element number equals either given number are
            // collected. Duplicates are kept, so a number used by several rows is checked several
            // times with the same result.
            List<String> costelemList = new ArrayList<>();
            for (DynamicObject loauth : loauthenticity) {
                DynamicObject realCost = loauth.getDynamicObject("yrpg_ebgt_realcostelem1");
                if(realCost!=null){
                    // Rows without a real cost element are ignored.
                    if(realCost.getString("number").equals(number)||realCost.getString("number").equals(number1)){
                        costelemList.add(realCost.getString("number"));
                    }
                }
            }
            // Each collected number must appear as the cost element number of at least one plan
            // row or unreported row. Example: team 03 with a business row on JCGLN030005 and no
            // association row on JCGLN030005 throws, even when both association collections are
            // empty.
            for (String costNumber : costelemList) {
                boolean have = false;
                //遍历计划关联
                for (DynamicObject mxass : mxassociation) {
                    // Plan rows without a cost element are skipped rather than compared.
                    DynamicObject factor = mxass.getDynamicObject("yrpg_expense_factor");
                    if(factor==null){
                        continue;
                    }
                    String factorNumber = factor.getString("number");
                    if(costNumber.equals(factorNumber)){
                        have=true;
                        break;
                    }
                }
                //遍历未报关联
                for (DynamicObject mxno : mxnoasso) {
                    // This loop runs even when a plan row already matched. It can only set have to
                    // true, so the result does not change.
                    DynamicObject factor = mxno.getDynamicObject("yrpg_wbexpense_factor");
                    if(factor==null){
                        continue;
                    }
                    String factorNumber = factor.getString("number");
                    if(costNumber.equals(factorNumber)){
                        have=true;
                        break;
                    }
                }
                // One collected number without a match in either association collection is enough
                // to throw.
                if(!have){
                    throw new KDBizException("业务分录有管理人员业务人员运营费、管理人员运营费，计划关联或者未报关联必须要有");
                }
            }
        }

        /**
         * 业务科目相关校验
         * @param loauthenticity
         * @param number
         * @param number1
         * @param mxassociation
         * @param mxnoasso
         */
        private void course(DynamicObjectCollection loauthenticity,String number,String number1,DynamicObjectCollection mxassociation,DynamicObjectCollection mxnoasso) {
            // Same rule as realCost, applied to business subject numbers. Each business subject
            // whose number is one of the two given values must appear as a plan subject or
            // unreported subject number.
            List<String> courseList = new ArrayList<>();
            for (DynamicObject loauth : loauthenticity) {
                DynamicObject jhcourse = loauth.getDynamicObject("yrpg_commerce_course");
                if(jhcourse!=null){
                    // Rows without a business subject, or with any other subject number, add
                    // nothing to the list.
                    if(jhcourse.getString("number").equals(number)||jhcourse.getString("number").equals(number1)){
                        courseList.add(jhcourse.getString("number"));
                    }
                }
            }
            // Example: organization MR00528, team 04, and a business row on subject 0018 pass only
            // if some plan row has subject 0018 in yrpg_commerce_jhcourse, or some unreported row
            // has it in yrpg_commerce_wbcourse.
            for (String courseNumber : courseList) {
                boolean have = false;
                //遍历计划关联
                for (DynamicObject mxass : mxassociation) {
                    // Despite its name, the variable factor holds the plan row's subject here.
                    DynamicObject factor = mxass.getDynamicObject("yrpg_commerce_jhcourse");
                    if(factor==null){
                        continue;
                    }
                    String factorNumber = factor.getString("number");
                    if(courseNumber.equals(factorNumber)){
                        have=true;
                        break;
                    }
                }
                //遍历未报关联
                for (DynamicObject mxno : mxnoasso) {
                    DynamicObject wbcourse = mxno.getDynamicObject("yrpg_commerce_wbcourse");
                    if(wbcourse==null){
                        continue;
                    }
                    String factorNumber = wbcourse.getString("number");
                    if(courseNumber.equals(factorNumber)){
                        have=true;
                        break;
                    }
                }
                // Thrown for the first listed subject number that has no association row.
                if(!have){
                    throw new KDBizException("基层事业部，管理人员运营费，业务人员运营费必须关联计划或未报计划");
                }
            }
        }
    }

    /**
     * Runs inside the operation transaction, only for the save key, so savesubmit does not
     * reassign cost centers here.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operateKey = e.getOperationKey();
        if(operateKey.equals("save")){
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject data : dataEntities) {
                DynamicObject saleTeam = data.getDynamicObject("yrpg_ebgt_saleteam");
                DynamicObject company = data.getDynamicObject("yrpg_costcompany");
                DynamicObject org = data.getDynamicObject("yrpg_provorg");
                // Bills missing any of the sale team, cost company or yrpg_provorg references are
                // left unchanged.
                if(saleTeam!=null&&company!=null&&org!=null){
                    QFilter saleTeamFilter = new QFilter("yrpg_saleteam.number", "=", saleTeam.getString("number"));
                    QFilter companyFilter = new QFilter("yrpg_company.number", "=", company.getString("number"));
                    QFilter orgFilter = new QFilter("org.number", "=", org.getString("number"));
                    // The setting is looked up by the numbers of the three references, loading
                    // only its yrpg_costcenter field. When no record matches, the result is null.
                    DynamicObject accountpushset = BusinessDataServiceHelper.loadSingle("yrpg_exp_accountpushset", "yrpg_costcenter", new QFilter[]{saleTeamFilter, companyFilter, orgFilter});
                    // Only teams 03 and 04 with a found setting have their entries changed.
                    if(saleTeam!=null&&(saleTeam.getString("number").equals("04")||saleTeam.getString("number").equals("03"))&&accountpushset!=null){
                        DynamicObjectCollection enticity = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                        // Every business entry gets the same cost center from the setting,
                        // including rows that already had one.
                        for (DynamicObject entry : enticity) {
                            entry.set("yrpg_costcenter",accountpushset.getDynamicObject("yrpg_costcenter"));
                        }
                    }
                }
            }
        }
    }
}
