/*
 * Handles the confirm button of the summary push-down dialog for budget management. It reads the
 * selected period, organisations, sales teams, source bill type and optional match rule from the
 * form model, then passes them to SaleAccountPushPlugin.saleaccountpush. If the period or the
 * source bill type is missing, a tip is shown and the handler returns before the push, leaving the
 * dialog open. Otherwise the dialog closes after the push.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

import yrpg.slm.ebgt.common.utils.ConditionAndCaculate;
import yrpg.slm.ebgt.plugin.other.SaleAccountPushPlugin;

/**
 * 预算管理，汇总下推按钮（动态表单）
 */
public class SaleAccountPushSumFormPlugin extends AbstractFormPlugin {
    private final String algoKey = this.getClass().getName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, clicks on the confirm button would not reach click.
        addClickListeners("btnok");
    }

    /**
     * btnok, 确定
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String sourceKey = source.getKey();
        if ("btnok".equals(sourceKey)) {
            //期间
            DynamicObject period = (DynamicObject) this.getModel().getValue("yrpg_period");
            // The period is required; returning here also skips the close at the end, so the user
            // can correct the input.
            if (period == null) {
                this.getView().showTipNotification("请选择期间");
                return;
            }

            Date startdate = period.getDate("begindate");
            Date enddate = period.getDate("enddate");

            //组织
            Set<Long> orgIds = new HashSet<>();
            // Each row of this multi-select base data field holds the referenced record under
            // fbasedataid, hence the id path. The HashSet drops repeated ids, and an empty
            // selection yields an empty set.
            DynamicObjectCollection orginfos = (DynamicObjectCollection) this.getModel().getValue("yrpg_org");
            if (orginfos.size() > 0) {
                Iterator<DynamicObject> orgset = orginfos.iterator();
                while (orgset.hasNext()) {
                    DynamicObject next = orgset.next();
                    Long orgid = next.getLong("fbasedataid.id");
                    orgIds.add(orgid);
                }
            }
            //销售团队
            DynamicObjectCollection saleteaminfos = (DynamicObjectCollection) this.getModel().getValue("yrpg_saleteam");
            // Sales teams are collected the same way, with no emptiness check.
            Iterator<DynamicObject> saleteamset = saleteaminfos.iterator();
            Set<Long> saleteamlist = new HashSet<>();
            while (saleteamset.hasNext()) {
                DynamicObject next = saleteamset.next();
                Long osaleteamid = next.getLong("fbasedataid.id");
                saleteamlist.add(osaleteamid);
            }
            // kf汇总下推匹配条件
            ConditionAndCaculate conditionAndCaculate = new ConditionAndCaculate();
            // This check runs after the org and team collection but before any push.
            if (this.getModel().getValue("yrpg_sourcebill") == null) {
                this.getView().showTipNotification("请选择业务清单类型");
                return;
            }
            // The filter restricts to the chosen period's id and the selected team ids; match rule
            // conditions are appended only when a rule is present.
            QFilter kFilter = new QFilter("yrpg_period1", "=", period.get("id"));
            kFilter.and("entryentity.yrpg_sale_team_code", "in", saleteamlist);
            DynamicObject entity = (DynamicObject) this.getModel().getValue("yrpg_sourcebill");
            String entityName = entity.getString("number");
            // The selected bill type's number is used as the entity key, so conditionAnalysis can
            // resolve the rule's fields against that entity's metadata.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
            //kf获取匹配规则
            String matchruleJson = "";
            if (this.getModel().getValue("yrpg_matchrule_json_tag") != null){
                matchruleJson = this.getModel().getValue("yrpg_matchrule_json_tag").toString();
                kFilter.and(conditionAndCaculate.conditionAnalysis(entityType, matchruleJson));
            }

            // matchruleJson stays an empty string when no match rule was chosen.
            SaleAccountPushPlugin.saleaccountpush(period, orgIds, saleteamlist,matchruleJson);
        }

        // Any click that reaches this point closes the dialog, including after a completed push.
        this.getView().close();
    }
}
