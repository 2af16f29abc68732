/*
 * Resets the match-rule entry when the source bill changes.
 */
package yrpg.slm.ebgt.plugin.form;

import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlDomain;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MatchRuleSetHelper implements WBRuleFormConst {

    private IFormView view;

    private IDataModel model;

    private BillEntityType tgtMainType;

    private AbstractFormPlugin plugin;

    private WBExtControlDomain extControlDomain;



    public MatchRuleSetHelper(IFormView view, AbstractFormPlugin plugin,
            WBExtControlDomain extControlDomain) {
        this.view = view;
        this.model = view.getModel();
        this.plugin = plugin;
        this.extControlDomain = extControlDomain;
    }


    public void changeTargetBill() {
        // Clears this helper's cached type, then replaces every row of yrpg_caculateconfentry with
        // one blank row, so conditions built on the previous bill's fields are discarded.
        tgtMainType = null;
        view.getModel().deleteEntryData("yrpg_caculateconfentry");
        view.getModel().createNewEntryRow("yrpg_caculateconfentry");
    }

}
