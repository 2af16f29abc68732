/*
 * Limits the F7 lookup of the yrpg_ebgt_reentrycostdep field to organisations found under the
 * chosen cost company. registerListener attaches this plugin to that field. beforeF7Select checks
 * that a cost company is chosen, and filterCostDept then builds an id filter from the organisation
 * hierarchy.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.plugin.Plugin;

public class EbgtAuthenticityEntrycostdepControFormPlugin extends AbstractFormPlugin implements Plugin, BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit costdep = (BasedataEdit) this.getView().getControl("yrpg_ebgt_reentrycostdep");
        costdep.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "yrpg_ebgt_reentrycostdep")) {
            // With no cost company the lookup opens unfiltered rather than being cancelled.
            if (this.getModel().getValue("yrpg_costcompany") == null) {
                return;
            }
            this.filterCostDept(e);
        }
    }
    /**
     * Precondition: yrpg_costcompany is set, which beforeF7Select checks before calling.
     */
    private void filterCostDept(BeforeF7SelectEvent e){
        DynamicObject costOrg = (DynamicObject) this.getModel().getValue("yrpg_costcompany");
        List<Long> longList = new ArrayList<>();
        // The cast requires the id to be held as a Long.
        longList.add((long) costOrg.get("id"));
        // Asks for the subordinate organisations of the one cost company id, passing 1L and true
        // as the other arguments; for example, a cost company with two child departments yields
        // those ids, so only they can be picked.
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, longList, true);
        QFilter qFilter = new QFilter("id", "in", subOrgIds);
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }
}
