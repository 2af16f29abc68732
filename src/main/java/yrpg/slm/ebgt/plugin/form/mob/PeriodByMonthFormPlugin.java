/*
 * Defaults and restricts the business-period fields of a mobile entry form using the month-end
 * closing record for the organization and sales team held on the parent view. Each path reads the
 * org and sales team from the parent model and looks up the closing record through
 * getPeriodBYMonth. It then takes that record's yrpg_nowperiod. afterCreateNewData and
 * afterDoOperation write it as the default period, while beforeF7Select, wired up by
 * registerListener, limits the period picker to ids at or above it. When no closing record exists,
 * a tip notification is shown instead.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Implements BeforeF7SelectListener so registerListener can attach this same instance to each
 * period control it finds on the form.
 */
public class PeriodByMonthFormPlugin extends AbstractFormPlugin implements Plugin, BeforeF7SelectListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Custom parameters come from this view, but the form id comes from the parent view, so a
        // parent view is required here.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String formId = this.getView().getParentView().getFormShowParameter().getFormId();
        // Only runs when the opener passed a parentParam map. A null row entry in it triggers
        // period defaulting, while a non-null row leaves the field untouched.
        if (customParams.containsKey("parentParam")){
            Map<String, Object> parentParam = (Map<String, Object>) customParams.get("parentParam");
            if(parentParam.get("row")==null){
                // Both org and sales team must already be set on the parent; otherwise nothing is
                // defaulted and no tip is shown.
                if(this.getView().getParentView().getModel().getValue("yrpg_provorg")!=null&&this.getView().getParentView().getModel().getValue("yrpg_ebgt_saleteam")!=null){
                    DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("yrpg_provorg");
                    DynamicObject saleTeam = (DynamicObject) this.getView().getParentView().getModel().getValue("yrpg_ebgt_saleteam");
                    // Sales team number 01 on the reimbursement form is exempt from period
                    // defaulting, so the field keeps whatever value it had.
                    if(saleTeam.getString("number").equals("01") && "yrpg_ebgt_reimbursement_mob".equals(formId)){
                        return;
                    }
                    DynamicObject closingEndMonth = getPeriodBYMonth(org.getLong("id"),saleTeam.getLong("id"));
                    if (closingEndMonth==null){
                        this.getView().showTipNotification("请维护当前组织当前销售队伍的月末关账期间");
                    }else {
                        // Writes the current period's primary key into row 0 of the period field,
                        // so this path only fills the first entry row.
                        this.getView().getModel().setValue("yrpg_ebgt_busiperiod",closingEndMonth.getDynamicObject("yrpg_nowperiod").getPkValue(),0);
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Forms opened without a parent view get no F7 listeners, because the choice of controls
        // depends on the parent form id.
        if (this.getView().getParentView() == null) {
            return;
        }
        //获取父页面editform对象
        String parentFormId = this.getView().getParentView().getFormShowParameter().getFormId();
        //校验父视图
        if("yrpg_ebgt_expenseplan_mob".equals(parentFormId)){
            // The expense plan form has two period controls, and both are routed to the same
            // beforeF7Select handler.
            BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl("yrpg_ebgt_hperiod");
            fieldEdit.addBeforeF7SelectListener(this);
            BasedataEdit fieldEdit2 = (BasedataEdit) this.getView().getControl("yrpg_ebgt_sxeriod");
            fieldEdit2.addBeforeF7SelectListener(this);
        }
        if("yrpg_ebgt_reimbursement_mob".equals(parentFormId)){
            // The reimbursement form filters only its business-period control.
            BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl("yrpg_ebgt_busiperiod");
            fieldEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        String formId = this.getView().getParentView().getFormShowParameter().getFormId();
        // Listeners are registered only for the two known parent forms, so one of the branches
        // below normally sets the org field name before it is read.
        String orgName = "";
        String saleTeamNum = "yrpg_ebgt_saleteam";
        // All three period fields share the same filtering rule; the org field name is the only
        // thing that differs by parent form.
        if("yrpg_ebgt_busiperiod".equals(name)||"yrpg_ebgt_hperiod".equals(name)||"yrpg_ebgt_sxeriod".equals(name)) {
            if ("yrpg_ebgt_expenseplan_mob".equals(formId)){
                orgName="yrpg_ebgt_org";
            }
            if ("yrpg_ebgt_reimbursement_mob".equals(formId)){
                orgName="yrpg_provorg";
            }
            if(this.getView().getParentView().getModel().getValue(orgName)!=null&&this.getView().getParentView().getModel().getValue(saleTeamNum)!=null){
                DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue(orgName);
                DynamicObject saleTeam = (DynamicObject) this.getView().getParentView().getModel().getValue(saleTeamNum);
                // Same 01 exemption as on creation: the picker opens unfiltered for that sales
                // team on the reimbursement form.
                if(saleTeam.getString("number").equals("01") && "yrpg_ebgt_reimbursement_mob".equals(formId)){
                    return;
                }
                DynamicObject closingEndMonth = getPeriodBYMonth(org.getLong("id"),saleTeam.getLong("id"));
                if (closingEndMonth==null){
                    this.getView().showTipNotification("请维护当前组织当前销售队伍的月末关账期间");
                    // Returning after the tip leaves the picker open without any filter.
                    return;
                }
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // Keeps only periods whose id is at or above the current period's primary key. For
                // example, a current period key of 1005 keeps 1005 and 1006 but hides 1004. The
                // list is then shown by number descending.
                QFilter idQf = new QFilter("id", ">=", closingEndMonth.getDynamicObject("yrpg_nowperiod").getPkValue());
                showParameter.getListFilterParameter().setFilter(idQf);
                showParameter.getListFilterParameter().setOrderBy("number desc");
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //新增分录时按月末关账期间带出默认期间
        String formId = this.getView().getParentView().getFormShowParameter() .getFormId();

        FormOperate formOperate = (FormOperate) args.getSource();
        // Only the newentry operation defaults a period; every other operation passes through
        // untouched.
        if(StringUtils.equals("newentry", formOperate.getOperateKey())){

            // The branch is chosen by which org field this form's own entity type declares, but
            // the values are read from the parent model. If both fields exist, both branches run.
            Boolean isProvOrg = this.getModel().getDataEntityType().getAllFields().containsKey("yrpg_provorg");
            Boolean isEbgtOrg = this.getModel().getDataEntityType().getAllFields().containsKey("yrpg_ebgt_org");
            // The expense plan branch has no 01 exemption and fills yrpg_ebgt_hperiod.
            if(isEbgtOrg){
                if(this.getView().getParentView().getModel().getValue("yrpg_ebgt_org")!=null && this.getView().getParentView().getModel().getValue("yrpg_ebgt_saleteam")!=null){
                    DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("yrpg_ebgt_org");
                    DynamicObject saleTeam = (DynamicObject) this.getView().getParentView().getModel().getValue("yrpg_ebgt_saleteam");
                    DynamicObject closingEndMonth = getPeriodBYMonth(org.getLong("id"),saleTeam.getLong("id"));
                    if (closingEndMonth==null){
                        this.getView().showTipNotification("请维护当前组织当前销售队伍的月末关账期间");
                    }else {
                        // Targets the current row of entryentity, which after newentry is taken to
                        // be the row just added.
                        this.getView().getModel().setValue("yrpg_ebgt_hperiod",closingEndMonth.getDynamicObject("yrpg_nowperiod").getPkValue(),this.getModel().getEntryCurrentRowIndex("entryentity"));
                    }
                }
            }
            if(isProvOrg){
                if(this.getView().getParentView().getModel().getValue("yrpg_provorg")!=null && this.getView().getParentView().getModel().getValue("yrpg_ebgt_saleteam")!=null){
                    DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("yrpg_provorg");
                    DynamicObject saleTeam = (DynamicObject) this.getView().getParentView().getModel().getValue("yrpg_ebgt_saleteam");
                    // The exemption returns before yrpg_ebgt_busiperiod is set, so the new row is
                    // left without a period.
                    if(saleTeam.getString("number").equals("01") && "yrpg_ebgt_reimbursement_mob".equals(formId)){
                        return;
                    }
                    DynamicObject closingEndMonth = getPeriodBYMonth(org.getLong("id"),saleTeam.getLong("id"));
                    if (closingEndMonth==null){
                        this.getView().showTipNotification("请维护当前组织当前销售队伍的月末关账期间");
                    }else {
                        this.getView().getModel().setValue("yrpg_ebgt_busiperiod",closingEndMonth.getDynamicObject("yrpg_nowperiod").getPkValue(),this.getModel().getEntryCurrentRowIndex("entryentity"));
                    }
                }
            }
        }
    }

    /**
     * 获取组织和销售队伍对应的月末关账期间
     * @param orgId 组织id
     * @param saleTeamId 销售队伍id
     * @return 月末关账期间，未维护时为null
     */
    private DynamicObject getPeriodBYMonth(Long orgId,Long saleTeamId) {
        //月末关账期间，当前期间为此id的当前期间
        QFilter orgFilter =new QFilter("yrpg_useorg", "=", orgId);
        //月末关账期间分录中的销售队伍
        QFilter saleTeamFilter = new QFilter("yrpg_ebgt_saleteam", "=", saleTeamId);//选择销售队伍做为过滤条件
        // Loads only yrpg_nowperiod from the single closing record matching both org and sales
        // team, and returns null when none matches. Callers dereference yrpg_nowperiod directly,
        // so a matching record is expected to have it set.
        DynamicObject closingEndMonth = BusinessDataServiceHelper.loadSingle("yrpg_ebgt_closingendmonth", "yrpg_nowperiod", new QFilter[] {orgFilter, saleTeamFilter});
        return closingEndMonth;
    }
}
