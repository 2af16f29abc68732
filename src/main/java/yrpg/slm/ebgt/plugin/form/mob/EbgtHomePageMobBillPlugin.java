/*
 * Home-page tiles on mobile each open a list or form in a floating window. click maps each tile
 * key to a target form id, and clickToMobList opens either the generic mobile list for a bill or
 * the sales daily query form itself. All seven registered tiles have a matching case.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.list.MobileListShowParameter;
import kd.bos.openapi.common.util.StringUtil;
import kd.sdk.plugin.Plugin;

public class EbgtHomePageMobBillPlugin extends AbstractMobBillPlugIn implements Plugin, ClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("yrpg_travela","yrpg_travelcost","yrpg_travelcost1","yrpg_expenseadjust","yrpg_expensediscost","yrpg_costreimbursement","yrpg_saledailyquery");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Several tiles map to ids that differ from their keys; for example "yrpg_travelcost1"
        // opens the list for "yrpg_ebgt_expenseplan", and "yrpg_travela" opens "er_tripreqbill". A
        // key with no case does nothing.
        switch (source.getKey()) {
            case "yrpg_saledailyquery":
                clickToMobList("yrpg_saledailyquery");
                break;
            case "yrpg_costreimbursement":
                clickToMobList("yrpg_ebgt_reimbursement");
                break;
            case "yrpg_travelcost1":
                clickToMobList("yrpg_ebgt_expenseplan");
                break;
            case "yrpg_expenseadjust":
                clickToMobList("yrpg_ebgt_expenseajust");
                break;
            case "yrpg_expensediscost":
                clickToMobList("yrpg_ebgt_application");
                break;
            case "yrpg_travela":
                clickToMobList("er_tripreqbill");
                break;
            case "yrpg_travelcost":
                clickToMobList("er_tripreimbursebill");
                break;
        }
    }

    /**
     * Every id except "yrpg_saledailyquery" opens in the "bos_moblist" list, with formId as the
     * bill it lists. The two trip bill ids also set the app id "tra". The query id opens as a form
     * itself. Both paths use formId as the close callback's action id.
     */
    private void clickToMobList(String formId){
        if(!StringUtil.equals("yrpg_saledailyquery",formId)){
            MobileListShowParameter listShowParameter = new MobileListShowParameter();
            listShowParameter.setFormId("bos_moblist");
            listShowParameter.setBillFormId(formId);
            if (StringUtil.equals("er_tripreqbill",formId) || StringUtil.equals("er_tripreimbursebill",formId)){
                listShowParameter.setAppId("tra");
            }
            listShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
            listShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            listShowParameter.setSendToClient(true);
            this.getView().showForm(listShowParameter);
        }else {
            MobileFormShowParameter mobileFormShowParameter = new MobileFormShowParameter();
            mobileFormShowParameter.setFormId(formId);
            mobileFormShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
            mobileFormShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            mobileFormShowParameter.setSendToClient(true);
            this.getView().showForm(mobileFormShowParameter);
        }
    }


}
