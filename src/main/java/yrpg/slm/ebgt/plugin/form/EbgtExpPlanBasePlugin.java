/*
 * Derives invalidation periods on an expense plan base data form. When the header period or an
 * entry row's period changes, it looks up the plan config with status C for the chosen company and
 * sales team and reads its period gap. It then loads the period that many months plus one later
 * and writes it to the header invalid period or to the same row's period field. Clearing a period
 * clears the value derived from it. The entry period's F7 picker stays blocked until company and
 * sales team are filled in.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class EbgtExpPlanBasePlugin extends AbstractBasePlugIn implements Plugin, BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering this plugin sends F7 opens of both period fields to beforeF7Select, which
        // acts only on the entry period.
        BasedataEdit entry2Check = (BasedataEdit) getControl("yrpg_ebgt_period");
        if (entry2Check != null) {
            entry2Check.addBeforeF7SelectListener(this);
        }
        BasedataEdit fieldEdit = (BasedataEdit)getView().getControl("yrpg_ebgt_hperiod");
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propertyName = e.getProperty().getName();
        // 选择日期，更新失效日期
        if ("yrpg_ebgt_period".equals(propertyName)){
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change is read, which fits a single header field.
            DynamicObject period = (DynamicObject) changeSet[0].getNewValue();
            if (period != null){
                // 根据公司、销售队伍，更新间隔期数
                DynamicObject org = (DynamicObject) getModel().getValue("yrpg_ebgt_org");
                DynamicObject saleTeam = (DynamicObject) getModel().getValue("yrpg_ebgt_saleteam");
                if (org != null && saleTeam != null){
                    QFilter orgFilter = new QFilter("yrpg_ebgt_org.number", "=", org.getString("number"));
                    QFilter saleTeamFilter = new QFilter("yrpg_ebgt_saleteam.number", "=", saleTeam.getString("number"));
                    QFilter statusFilter = new QFilter("status", "=", "C");
                    // Only configs with status C are matched; if several match, queryOne yields
                    // one of them.
                    DynamicObject planConfig = QueryServiceHelper.queryOne("yrpg_ebgt_expplanconfig", "yrpg_periodgap", new QFilter[]{
                            orgFilter,saleTeamFilter,statusFilter
                    })       ;
                    if (planConfig != null){
                        int periodGap = planConfig.getInt("yrpg_periodgap");
                        // 根据当前日期，获取失效日期
                        DynamicObject sxPeriod = getNeedPeriod(period, periodGap);
                        getModel().setValue("yrpg_invalid_period", sxPeriod);
                    } else {
                        this.getView().showTipNotification("无法根据省公司和销售队伍获取到失效期间");
                    }
                } else {
                    this.getView().showTipNotification("请先填写费用承担公司、销售队伍");
                }
            } else {
                getModel().setValue("yrpg_invalid_period", null);
            }
        }

        // 更新失效日期
        if ("yrpg_ebgt_hperiod".equals(propertyName)){
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObject period = (DynamicObject) changeSet[0].getNewValue();
            if (period != null){
                // 根据公司、销售队伍，更新间隔期数
                DynamicObject org = (DynamicObject) getModel().getValue("yrpg_ebgt_org");
                DynamicObject saleTeam = (DynamicObject) getModel().getValue("yrpg_ebgt_saleteam");
                if (org != null && saleTeam != null){
                    QFilter orgFilter = new QFilter("yrpg_ebgt_org.number", "=", org.getString("number"));
                    QFilter saleTeamFilter = new QFilter("yrpg_ebgt_saleteam.number", "=", saleTeam.getString("number"));
                    QFilter statusFilter = new QFilter("status", "=", "C");
                    DynamicObject planConfig = QueryServiceHelper.queryOne("yrpg_ebgt_expplanconfig", "yrpg_periodgap", new QFilter[]{
                            orgFilter,saleTeamFilter,statusFilter
                    })       ;
                    if (planConfig != null){
                        int periodGap = planConfig.getInt("yrpg_periodgap");
                        // 根据当前日期，获取失效日期
                        DynamicObject sxPeriod = getNeedPeriod(period, periodGap);
                        // Written to the entry row that changed, using the row index from the
                        // change set.
                        getModel().setValue("yrpg_ebgt_sxeriod", sxPeriod, changeSet[0].getRowIndex());
                    } else {
                        this.getView().showTipNotification("无法根据省公司和销售队伍获取到失效期间");
                    }
                } else {
                    this.getView().showTipNotification("请先填写费用承担公司、销售队伍");
                }
            } else {
                // Clearing the row's period clears that same row's derived period.
                getModel().setValue("yrpg_ebgt_sxeriod", null, changeSet[0].getRowIndex());
            }
        }
    }

    /**
     * 限定间隔期数开始日期f7选择，需要填写公司队伍信息。
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the entry period is guarded here; the header period's picker opens without this
        // check.
        if (name.equals("yrpg_ebgt_hperiod")){
            DynamicObject org = (DynamicObject) getModel().getValue("yrpg_ebgt_org");
            DynamicObject saleTeam = (DynamicObject) getModel().getValue("yrpg_ebgt_saleteam");
            if (org == null || saleTeam == null){
                this.getView().showTipNotification("请先填写费用承担公司、销售队伍");
                // Cancelling stops the picker from opening until company and sales team are filled
                // in.
                beforeF7SelectEvent.setCancel(true);
                return;
            }
        }
    }

    /**
     * 根据间隔期数，获取需要的期间
     * @param period
     * @param periodGap
     * @return
     */
    private DynamicObject getNeedPeriod(DynamicObject period, int periodGap) {
        String selectField = "id,name,number,beginDate,enddate,periodyear,periodnumber";
        // Treats periods as months numbered 1 to 12 within a period year.
        int year = period.getInt("periodyear");
        int month = period.getInt("periodnumber");
        int needYear = year;
        // Example: period number 11 with gap 2 gives 11 + 2 + 1 = 14, which rolls over to period 2
        // of the next year.
        int needMonth = month + periodGap + 1;      // 间隔期数之后的下一期
        // Only one year of rollover is applied, so the result stays within 1 to 12 only while
        // month + gap + 1 is at most 24.
        if (needMonth > 12){
            needYear = year + 1;
            needMonth = needMonth - 12;
        }

        QFilter f = new QFilter("periodyear", "=", needYear);
        QFilter g = new QFilter("periodnumber", "=", needMonth);
        QFilter t = new QFilter("periodtype.number", "=", "YXQJ");
        // Limits the match to the YXQJ period type and to non-adjustment periods, so the regular
        // period for that year and number is expected.
        QFilter q = new QFilter("isadjustperiod", "=", '0');
        // Loads just the listed fields of the matching period, which goes straight into the
        // invalid period field.
        return BusinessDataServiceHelper.loadSingle("bd_period", selectField, new QFilter[]{f,g,t,q});
    }
}
