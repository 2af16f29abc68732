/*
 * Clears conditions that depend on a bill once that bill changes, so that a condition built on the
 * old bill's fields does not stay on the form. A check bill change empties the check rule
 * description and JSON on the current related entry row only. A source bill change deletes every
 * mate entry row and adds one new blank row. In both cases the view is then refreshed.
 */
package yrpg.slm.ebgt.plugin.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.designer.botp.common.WBRuleFormConst;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlDomain;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 校验规则事件处理辅助类：设置属性帮助类
 */
public class CheckRuleSetHelper implements WBRuleFormConst {
    private IFormView view;

    private IDataModel model;

    private AbstractFormPlugin plugin;


    private BillEntityType tgtMainType;
    private WBExtControlDomain extControlDomain;

    public CheckRuleSetHelper(IFormView view, AbstractFormPlugin plugin,
                              WBExtControlDomain extControlDomain) {
        this.view = view;
        this.model = view.getModel();
        this.plugin = plugin;
        this.extControlDomain = extControlDomain;
    }

    public void changeTargetBill(String filekey) {
        // Reset on every change; within this class the field is only ever assigned.
        this.tgtMainType = null;
        IDataModel model = view.getModel();
        // 校验单据
        if ("yrpg_checkbill".equals(filekey)){
            int selectRow = model.getEntryCurrentRowIndex("yrpg_relatedentryentity");
            DynamicObjectCollection relatedentryentity = model.getEntryEntity("yrpg_relatedentryentity");
            DynamicObject relatedentry = relatedentryentity.get(selectRow);
            // Written on the row data itself rather than through setValue; the updateView call
            // below refreshes the display.
            relatedentry.set("yrpg_checkrule", null);
            relatedentry.set("yrpg_checkrulejson_tag", null);
            // 源单
        } else if ("yrpg_sourcebill".equals(filekey)){
            this.view.getModel().deleteEntryData("yrpg_mateentryentity");
            // A fresh row is added after the delete so the entry still has a row to edit.
            this.view.getModel().createNewEntryRow("yrpg_mateentryentity");
        }
        this.view.updateView();
    }

}
