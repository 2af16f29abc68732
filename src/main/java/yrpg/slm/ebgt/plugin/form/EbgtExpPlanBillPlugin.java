/*
 * Fills in and filters fields on an expense plan bill. On a new bill it sets the sales team from
 * the planner's second sales team. For teams 03 and 04 it then sets the office from the planner's
 * main-job department, and changing the sales team later repeats that office lookup. Changing the
 * plan period, or a row's closing period, looks up a period gap in the yrpg_ebgt_expplanconfig
 * record (status C) that matches the org and sales team, and writes a later period that
 * getNeedPeriod computes. The F7 handlers filter the closing period, course and expense pickers,
 * and cancel the picker when the org or sales team they need is empty.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @description 费用计划申请表
 */
public class EbgtExpPlanBillPlugin extends AbstractBillPlugIn implements Plugin, BeforeF7SelectListener {
    /**
     * Grid row indexes selected when the yrpg_hgb item was last clicked; each such click replaces
     * them.
     */
    private int[] selectRows = null;
    /**
     * Indexes of selected rows whose yrpg_billstatusfield is A. beforeItemClick only appends to
     * this list, so indexes build up over repeated clicks for as long as this plugin instance
     * lives.
     */
    private List<Integer> noCloseRows = new ArrayList<>();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The defaults below are applied only for the yrpg_ebgt_expenseplan entity; other entities
        // using this plugin keep their new-bill values.
        String billKey = this.getView().getModel().getDataEntityType().getName();
        if ("yrpg_ebgt_expenseplan".equals(billKey)) {
            DynamicObject planner = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_planner");
            if(planner != null){
                // This filter on the planner's number is used twice: for the rm_mkt_user lookup
                // here and for the bos_user lookup below.
                QFilter qFilter = new QFilter("number", "=", planner.getString("number"));
                //申请人的所在商务组根据人员档案
                DynamicObject user = BusinessDataServiceHelper.loadSingle("rm_mkt_user", "secondsalesteam", new QFilter[] {qFilter});
                if(user != null){
                    // Second sales team numbers 02, 0201 and 0202 map to sales team 03, and 0203
                    // maps to 04. Any other number, or no team at all, leaves yrpg_ebgt_saleteam
                    // as it was.
                    List<String> jcgl = new ArrayList<>();
                    jcgl.add("02");
                    jcgl.add("0201");
                    jcgl.add("0202");
                    List<String> jcmy = new ArrayList<>();
                    jcmy.add("0203");
                    DynamicObject saleTeam = user.getDynamicObject("secondsalesteam");
                    if (saleTeam != null) {
                        //根据商务组编码默认销售队伍
                        if(jcgl.contains(saleTeam.getString("number"))){
                            QFilter qFilter1 = new QFilter("number", "=", "03");
                            DynamicObject sale = BusinessDataServiceHelper.loadSingle("yrpg_sales_team", new QFilter[] {qFilter1});
                            this.getView().getModel().setValue("yrpg_ebgt_saleteam",sale);
                        }
                        // The two lists share no number, so at most one of these branches sets the
                        // team.
                        if(jcmy.contains(saleTeam.getString("number"))){
                            QFilter qFilter1 = new QFilter("number", "=", "04");
                            DynamicObject sale = BusinessDataServiceHelper.loadSingle("yrpg_sales_team", new QFilter[] {qFilter1});
                            this.getView().getModel().setValue("yrpg_ebgt_saleteam",sale);
                        }
                    }
                }
                // The team is read back from the model, so the office lookup also runs when the
                // team was set before this method was called, not only when the step above set it.
                DynamicObject sale = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_saleteam");
                if (sale != null) {
                    String saleNumber = sale.getString("number");
                    if (saleNumber.equals("03") || saleNumber.equals("04")) {
                        // The office default applies only to teams 03 and 04. For example, team 01
                        // leaves yrpg_ebgt_dtoffice empty.
                        QFilter enableQFilter = new QFilter("enable", "=", true);
                        QFilter isPartJobQFilter = new QFilter("entryentity.ispartjob", "=", false);

                        // Loads the enabled user whose number matches the planner and who has a
                        // non-part-time entry. The loop still checks ispartjob on each entry
                        // before using it.
                        DynamicObject userDynamicObjects = BusinessDataServiceHelper.loadSingle("bos_user", "entryentity.dpt,entryentity.ispartjob",
                                new QFilter[]{qFilter, isPartJobQFilter, enableQFilter});
                        if (userDynamicObjects != null) {
                            DynamicObjectCollection entryentity = userDynamicObjects.getDynamicObjectCollection("entryentity");
                            if (entryentity != null) {
                                // Each main-job department goes through two lookups: first a
                                // bos_adminorg with the same name whose number contains MR, then
                                // the bos_org with that admin org's number. The office field is
                                // written on every match, so with several matching entries the
                                // last one wins.
                                for (DynamicObject entryentityDynamicObject : entryentity) {
                                    if (!entryentityDynamicObject.getBoolean("ispartjob")) {
                                        DynamicObject dpt = entryentityDynamicObject.getDynamicObject("dpt");
                                        if (dpt != null) {
                                            QFilter partNameQFilter = new QFilter("name", "=", dpt.getString("name"));
                                            QFilter partNameQFilter1 = new QFilter("number", "like", "%MR%");
                                            DynamicObject adminOrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_adminorg", "number,name", new QFilter[]{partNameQFilter,partNameQFilter1});
                                            if (adminOrgDynamicObject != null) {
                                                // The admin org and the business org are linked only
                                                // by their number; the bos_org id is what gets
                                                // stored in the office field.
                                                DynamicObject OrgDynamicObject= BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", adminOrgDynamicObject.get("number").toString())});

                                                if (OrgDynamicObject != null) {
                                                    this.getView().getModel().setValue("yrpg_ebgt_dtoffice", OrgDynamicObject.getLong("id"));
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The period control is registered only if it exists on the form.
        BasedataEdit entry2Check = this.getControl("yrpg_ebgt_period");
        if (entry2Check != null) {
            entry2Check.addBeforeF7SelectListener(this);
        }
        //月末关账日期选择过滤
        BasedataEdit fieldEdit = this.getView().getControl("yrpg_ebgt_hperiod");
        fieldEdit.addBeforeF7SelectListener(this);
        BasedataEdit courseEdit = this.getView().getControl("yrpg_commerce_course");
        courseEdit.addBeforeF7SelectListener(this);
        // Clicks on the tbmain and advcontoolbarap toolbars reach beforeItemClick, where only the
        // yrpg_hgb item is acted on.
        this.addItemClickListeners("tbmain", "advcontoolbarap");
        //费用项目
        BasedataEdit expenseEdit = this.getView().getControl("yrpg_ebgt_expense");
        // The expense picker is filtered in beforeF7Select to leave out cost elements excluded for
        // the current sales team.
        expenseEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if("yrpg_ebgt_period".equals(propertyName)){
            //费用计划期间
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change entry is read, as the plan period is a single header value.
            DynamicObject period = (DynamicObject) changeSet[0].getNewValue();
            if (period != null) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("yrpg_ebgt_org");
                DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
                // Without both the org and the sales team no config can match, so only a tip is
                // shown and yrpg_invalid_period keeps its old value.
                if(org == null || saleTeam == null) {
                    this.getView().showTipNotification("请先填写发起部门、销售队伍");
                } else {
                    QFilter orgFilter = new QFilter("yrpg_ebgt_org.number", "=", org.getString("number"));
                    QFilter saleTeamFilter = new QFilter("yrpg_ebgt_saleteam.number", "=", saleTeam.getString("number"));
                    QFilter statusFilter = new QFilter("status", "=", "C");
                    // The config is matched on org number, sales team number and status C.
                    // queryOne returns a single row, and yrpg_periodgap is the only field read
                    // from it.
                    DynamicObject planConfig = QueryServiceHelper.queryOne("yrpg_ebgt_expplanconfig", "yrpg_periodgap", new QFilter[]{orgFilter, saleTeamFilter, statusFilter});
                    if (planConfig != null) {
                        int periodGap = planConfig.getInt("yrpg_periodgap");
                        //开始期间+期间间隔算出失效期间
                        DynamicObject sxPeriod = this.getNeedPeriod(period, periodGap);
                        // The result can be null when no bd_period matches, and in that case the
                        // field is cleared.
                        this.getModel().setValue("yrpg_invalid_period", sxPeriod);
                    } else {
                        this.getView().showTipNotification("无法根据发起部门和销售队伍获取到失效期间");
                    }
                }
            } else {
                // Clearing the plan period also clears the invalid period.
                this.getModel().setValue("yrpg_invalid_period", null);
            }
        }
        // This uses the same config lookup as the header period. The closing period sits on entry
        // rows, so the result is written to yrpg_ebgt_sxeriod on the row that changed.
        if("yrpg_ebgt_hperiod".equals(propertyName)){
            //费用计划月末关账日期
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObject period = (DynamicObject) changeSet[0].getNewValue();
            if (period != null) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("yrpg_ebgt_org");
                DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
                if(org == null || saleTeam == null) {
                    this.getView().showTipNotification("请先填写发起部门、销售队伍");
                } else {
                    QFilter orgFilter = new QFilter("yrpg_ebgt_org.number", "=", org.getString("number"));
                    QFilter saleTeamFilter = new QFilter("yrpg_ebgt_saleteam.number", "=", saleTeam.getString("number"));
                    QFilter statusFilter = new QFilter("status", "=", "C");
                    DynamicObject planConfig = QueryServiceHelper.queryOne("yrpg_ebgt_expplanconfig", "yrpg_periodgap", new QFilter[]{orgFilter, saleTeamFilter, statusFilter});
                    if (planConfig != null) {
                        int periodGap = planConfig.getInt("yrpg_periodgap");
                        //开始期间+期间间隔算出失效期间
                        DynamicObject sxPeriod = this.getNeedPeriod(period, periodGap);
                        this.getModel().setValue("yrpg_ebgt_sxeriod", sxPeriod, changeSet[0].getRowIndex());
                    } else {
                        this.getView().showTipNotification("无法根据发起部门和销售队伍获取到失效期间");
                    }
                }
            } else {
                // Clearing a row's closing period clears that row's yrpg_ebgt_sxeriod only.
                this.getModel().setValue("yrpg_ebgt_sxeriod", null, changeSet[0].getRowIndex());
            }
        }
        if("yrpg_ebgt_saleteam".equals(propertyName)){
            //销售队伍
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObject newValue1 = (DynamicObject) changeSet[0].getNewValue();
            if (newValue1 != null) {
                // Only teams 03 and 04 trigger the office lookup. Switching to any other team, or
                // clearing the team, leaves yrpg_ebgt_dtoffice as it is.
                if (newValue1.getString("number").equals("04") || newValue1.getString("number").equals("03")){
                    DynamicObject applier = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_planner");
                    if(applier != null){
                        QFilter qFilter = new QFilter("number", "=", applier.getString("number"));
                        QFilter enableQFilter = new QFilter("enable", "=", true);
                        QFilter isPartJobQFilter = new QFilter("entryentity.ispartjob", "=", false);

                        // This is the same planner-to-office chain as in afterCreateNewData,
                        // rebuilt from yrpg_ebgt_planner's number.
                        DynamicObject userDynamicObjects = BusinessDataServiceHelper.loadSingle("bos_user", "entryentity.dpt,entryentity.ispartjob",
                                new QFilter[]{qFilter, isPartJobQFilter, enableQFilter});
                        if (userDynamicObjects != null) {
                            DynamicObjectCollection entryentity = userDynamicObjects.getDynamicObjectCollection("entryentity");
                            if (entryentity != null){
                                for (DynamicObject entryentityDynamicObject : entryentity) {
                                    if (!entryentityDynamicObject.getBoolean("ispartjob")) {
                                        DynamicObject dpt = entryentityDynamicObject.getDynamicObject("dpt");
                                        if (dpt != null) {
                                            QFilter partNameQFilter = new QFilter("name", "=", dpt.getString("name"));
                                            QFilter partNameQFilter1 = new QFilter("number", "like", "%MR%");
                                            DynamicObject adminOrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_adminorg", "number,name", new QFilter[]{partNameQFilter,partNameQFilter1});
                                            if (adminOrgDynamicObject != null) {
                                                DynamicObject OrgDynamicObject= BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", adminOrgDynamicObject.get("number").toString())});

                                                if (OrgDynamicObject != null) {
                                                    this.getView().getModel().setValue("yrpg_ebgt_dtoffice", OrgDynamicObject.getLong("id"));
                                                }

                                            }
                                        }
                                    }

                                }
                            }


                        }
                    }
                }
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // One listener serves all four registered fields, so the branches below are chosen by
        // property name.
        String name = beforeF7SelectEvent.getProperty().getName();
        //月末关账日期过滤
        if(name.equals("yrpg_ebgt_hperiod")){
            //业务组织和销售队伍根据填写值填入，需要先填写了才能填此字段
            DynamicObject org = (DynamicObject) this.getModel().getValue("yrpg_ebgt_org");
            DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
            if(org == null || saleTeam == null){
                this.getView().showTipNotification("请先填写发起部门、销售队伍");
                // Cancelling stops the picker from opening, so no period can be chosen until the
                // org and sales team are filled in.
                beforeF7SelectEvent.setCancel(true);
            }else{
                // The month-end closing record is matched on yrpg_useorg (not yrpg_ebgt_org)
                // against the bill org's number, and on the sales team number.
                QFilter orgFilter = new QFilter("yrpg_useorg.number", "=", org.getString("number"));
                QFilter saleTeamFilter = new QFilter("yrpg_ebgt_saleteam.number", "=", saleTeam.getString("number"));
                DynamicObject closingEndMonth = BusinessDataServiceHelper.loadSingle("yrpg_ebgt_closingendmonth", "yrpg_nowperiod", new QFilter[]{orgFilter, saleTeamFilter});
                if(closingEndMonth == null){
                    this.getView().showTipNotification("请先维护当前组织的月末关账");
                    beforeF7SelectEvent.setCancel(true);
                }else{
                    DynamicObject period = closingEndMonth.getDynamicObject("yrpg_nowperiod");
                    Date beginDate = period.getDate("begindate");
                    // Only periods that begin on or after the begin date of the closing record's
                    // current period can be picked.
                    QFilter beginFilter = new QFilter("begindate", ">=", beginDate);
                    ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    formShowParameter.getListFilterParameter().setFilter(beginFilter);
                }
            }
        }
        if(name.equals("yrpg_commerce_course")){
            DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
            // Course filtering applies only to sales team 01. For other teams, or when the current
            // row has no expense, the picker opens unfiltered.
            if(saleTeam != null && saleTeam.getString("number").equals("01")){
                //根据所选费用项目，获取预算项目
                int index = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject selectedData = this.getModel().getEntryRowEntity("entryentity", index);
                DynamicObject expense = selectedData.getDynamicObject("yrpg_ebgt_expense");
                if (expense != null) {
                    DynamicObject[] cost = this.getCostElement(expense);
                    if (cost != null && cost.length > 0) {
                        // The tree is limited to the parents of the mapped courses, and the list
                        // to the mapped courses themselves. For example, an expense mapped to two
                        // courses shows only those two courses under their parent nodes.
                        List<String> parentNumberList = Arrays.stream(cost).map(x -> x.getDynamicObject("yrpg_commerce_course").getString("parent.number")).collect(Collectors.toList());
                        QFilter treeFilter = new QFilter("number", "in", parentNumberList);
                        final ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                        List<Object> numberList = Arrays.stream(cost).map(x -> x.getDynamicObject("yrpg_commerce_course").getString("number")).collect(Collectors.toList());
                        final QFilter filter = new QFilter("number", "in", numberList);

                        showParameter.getListFilterParameter().setFilter(filter);
                        showParameter.getTreeFilterParameter().getQFilters().add(treeFilter);
                    }

                }


            }
        }
        if(name.equals("yrpg_ebgt_expense")) {
            DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
            if (saleTeam != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // This selects cost elements that have yrpg_jhleftnolook set and list the current
                // team's number in yrpg_jhnosaleteam.
                QFilter noLookFilter = new QFilter("yrpg_jhleftnolook", "=", true);
                List<Object> ids = new ArrayList<>();
                ids.add(saleTeam.getString("number"));
                QFilter saleTeamFilter = new QFilter("yrpg_jhnosaleteam.fbasedataid.number", "in", ids);
                DynamicObject[] treeBill = getExpense(new QFilter[]{noLookFilter,saleTeamFilter});
                if (treeBill != null && treeBill.length > 0) {
                    List<Object> numberList = Arrays.stream(treeBill).map(x -> x.getString("number")).collect(Collectors.toList());

                    // Those cost elements are removed from the picker tree by number; if none
                    // match, the tree is left unfiltered.
                    QFilter treeFilter = new QFilter("number", "not in", numberList);
                    showParameter.getTreeFilterParameter().getQFilters().add(treeFilter);

                }
            } else {
                this.getView().showTipNotification("请先选择销售队伍！");
                // Without a sales team the expense picker does not open.
                beforeF7SelectEvent.setCancel(true);
            }

        }
    }

    /**
     * Returns the bd_period with type number YXQJ, not an adjusting period, that lies periodGap +
     * 1 months after the given period. Returns null if no such period is found.
     */
    private DynamicObject getNeedPeriod(DynamicObject period, int periodGap){
        String selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
        int year = period.getInt("periodyear");
        int month = period.getInt("periodnumber");
        int needYear = year;
        // Example: month 5 with gap 2 gives month 8 of the same year. Month 11 with gap 2 gives
        // 14, which becomes month 2 of the next year.
        int needMonth = (month + periodGap + 1);
        if(needMonth > 12){
            needYear = year + 1;
            needMonth = needMonth - 12;
        }
        QFilter yearFilter = new QFilter("periodyear", "=", needYear);
        QFilter monthFilter = new QFilter("periodnumber", "=", needMonth);
        QFilter typeFilter = new QFilter("periodtype.number", "=", "YXQJ");
        // The adjusting-period flag is compared with the character 0 so that only regular periods
        // match.
        QFilter adjustFilter = new QFilter("isadjustperiod", "=", '0');
        DynamicObject needPeriod = BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[]{yearFilter, monthFilter, typeFilter, adjustFilter});
        return needPeriod;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Runs before the yrpg_hgb item. It records the selected grid rows and adds those whose
        // status is A to noCloseRows.
        if ("yrpg_hgb".equals(evt.getItemKey())) {
            //记录所选分录中状态为A的行
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
            // The selected indexes are taken as positions in the entryentity collection.
            for(int selectRow:selectRows){
                DynamicObject dynamicObject = entity.get(selectRow);
                if(dynamicObject.get("yrpg_billstatusfield").equals("A")){
                    noCloseRows.add(selectRow);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }

    //yrpg_ebgt_erprjmapping 费用与ERP项目映射表根据费用项目获取预算项目
    private DynamicObject[] getCostElement(DynamicObject expense) {
        QFilter qFilter = new QFilter("yrpg_costelement.id", "=", expense.getPkValue());
        DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_ebgt_erprjmapping", "yrpg_commerce_course", new QFilter[]{qFilter});
        // An empty result is returned as null, so callers must check for null before reading the
        // length.
        if (bills != null && bills.length > 0) {
            return bills;
        } else {
            return null;
        }
    }
    //费用项目
    private DynamicObject[] getExpense(QFilter[] qFilters) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_ebgt_costelement", "number", qFilters);
        // As in getCostElement, no matching cost element gives null rather than an empty array.
        if (bills != null && bills.length > 0) {
            return bills;
        } else {
            return null;
        }
    }


}
