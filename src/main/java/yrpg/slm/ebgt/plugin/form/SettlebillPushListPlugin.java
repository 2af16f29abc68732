/*
 * Opens the summary push-down dialog yrpg_ebgt_salepush when the yrpg_budgetsum toolbar item is
 * clicked in the list; other items get only the base handling.
 */
package yrpg.slm.ebgt.plugin.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.plugin.Plugin;

/**
 * 预算管理汇总下推列表插件
 */
public class SettlebillPushListPlugin extends AbstractListPlugin implements Plugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("yrpg_budgetsum".equals(itemKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("yrpg_ebgt_salepush");
            // Modal display blocks the list until the dialog is closed.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }
}
