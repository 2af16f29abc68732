/*
 * On the toolbar item yrpg_trackdown, collects the primary keys of the rows selected in
 * billlistap. It then opens the yrpg_ebgt_reimbursement list modally, filtered to bills whose
 * entry field yrpg_ebgt_authenticity.yrpg_ebgt_planid is among those keys.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

public class EbgtPlanTrackdownListPlugin extends AbstractListPlugin implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("yrpg_trackdown".equals(itemKey)) {
            BillList control = this.getControl("billlistap");
            ListSelectedRowCollection rows = control.getSelectedRows();
            Object[] pks = rows.getPrimaryKeyValues();
            List<String> pkList = new ArrayList<>();
            for (Object pk : pks) {
                // Keys enter the filter as their String.valueOf text.
                pkList.add(String.valueOf(pk));
            }
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("bos_list");
            listShowParameter.setBillFormId("yrpg_ebgt_reimbursement");
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // The filter path goes through the reimbursement's yrpg_ebgt_authenticity entry, so
            // matching is on that entry's plan reference.
            QFilter gFilter1 = new QFilter("yrpg_ebgt_authenticity.yrpg_ebgt_planid", "in", pkList);
            listFilterParameter.setFilter(gFilter1);
            listShowParameter.setListFilterParameter(listFilterParameter);
            this.getView().showForm(listShowParameter);
        }
    }


}
