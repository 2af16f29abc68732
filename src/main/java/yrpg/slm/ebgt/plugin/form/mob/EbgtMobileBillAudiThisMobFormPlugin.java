/*
 * Two mobile entries open forms in a floating window: the audit-history tile opens
 * "wf_mobilelist_mob", and the "my" bar item opens "er_myviewpage_m", both through clickToMobList.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import java.util.EventObject;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * <p>
 * 我审批的和我发起的的审批日志的查看
 * </p>
 */
public class EbgtMobileBillAudiThisMobFormPlugin extends AbstractMobFormPlugin implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("yrpg_audithis","mbaritemap_my");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        // Any other key matches no case and is ignored.
        switch (control.getKey()) {
            case "yrpg_audithis":
                clickToMobList("wf_mobilelist_mob");
                break;
            case "mbaritemap_my":
                clickToMobList("er_myviewpage_m");
                break;
        }
    }

    /**
     * Opens formId as a bill form, not a list, with the has-right flag set and formId as the close
     * callback's action id.
     */
    private void clickToMobList(String formId){
        MobileBillShowParameter billShowParameter = new MobileBillShowParameter();
        billShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        billShowParameter.setFormId(formId);
        billShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        billShowParameter.setHasRight(true);
        this.getView().showForm(billShowParameter);
    }
}
