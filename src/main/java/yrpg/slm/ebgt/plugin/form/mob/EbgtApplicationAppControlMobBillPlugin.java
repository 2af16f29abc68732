/*
 * Adjusts a mobile bill form according to the sales team passed in the form's custom parameters
 * under "saleTeam", using its "number" value. For team 01, it hides three fields on each card of
 * the yrpg_ebgt_authenticity entry. It does this once after a new bill is created and again after
 * the add, delete or yrpg_btn_fzh button is clicked. For teams 03 and 04, the save button checks
 * every card row and throws a KDBizException at the first incomplete one. Both paths read the same
 * parameter, so the caller must supply it as a fastjson JSONObject for the cast to succeed.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.sdk.plugin.Plugin;

public class EbgtApplicationAppControlMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only these four keys reach click, and any other key falls through both branches with no
        // effect.
        this.addClickListeners(new String[]{"btn_save", "yrpg_btn_addnew", "yrpg_btn_del", "yrpg_btn_fzh"});
    }

    /**
     * 新建单据后触发事件
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取前端传过来的参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Without a saleTeam parameter, all card fields stay visible.
        if (customParams.containsKey("saleTeam")) {
            // 获取业务团队编码
            JSONObject saleTeam = (JSONObject) customParams.get("saleTeam");
            if ("01".equals(saleTeam.get("number"))) {
                setCardEntryVisable();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        //获取前端传过来的参数
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");

        if (customParams.containsKey("saleTeam")) {
            // 获取业务团队编码
            JSONObject saleTeam = (JSONObject) customParams.get("saleTeam");
            String saleTeamNum = saleTeam.get("number").toString();
            if ("btn_save".equals(key)) {
                if (customParams.containsKey("saleTeam")) {

                    // Teams other than 03 and 04 save with no row checks.
                    if ("03".equals(saleTeamNum) || "04".equals(saleTeamNum)) {

                        // Rows are checked in order and the throw ends the loop, so only the first
                        // problem found is reported.
                        for (DynamicObject dynamicObject : entry) {
                            Object yrpg_clientdzw = dynamicObject.get("yrpg_clientdzw");

                            if (yrpg_clientdzw.toString().isEmpty()) {
                                throw new KDBizException("请维护人数");
                            }
                            Object yrpg_ebgt_realclient = dynamicObject.get("yrpg_ebgt_realclient");
                            Object yrpg_clientdw = dynamicObject.get("yrpg_clientdw");

                            // A row passes when it has either a realclient reference or non-empty
                            // clientdw text, and fails only when both are missing.
                            if (yrpg_ebgt_realclient == null && yrpg_clientdw.toString().isEmpty()) {
                                throw new KDBizException("请维护终端客户或者其他客户");
                            }
                        }
                    }
                }
            }else if ("yrpg_btn_addnew".equals(key) || "yrpg_btn_fzh".equals(key) || "yrpg_btn_del".equals(key)) {
                // Visibility is set per row index, so it is reapplied here to cover the rows
                // present at this point.
                if ("01".equals(saleTeamNum)){
                    setCardEntryVisable();
                }
            }


        }
    }

    /**
     * 设置单据体字段不可见
     */
    private void setCardEntryVisable() {
        // The row count comes from the model, so cards for rows added later keep their fields
        // visible until this runs again.
        int rowIndex = this.getModel().getEntryEntity("yrpg_ebgt_authenticity").size();
        for (int i = 0; i < rowIndex; i++) {
            //不可见
            CardEntry cardEntry = (CardEntry)this.getView().getControl("yrpg_ebgt_authenticity");
            cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"yrpg_clientdzw"});
            cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"yrpg_ebgt_realclient"});
            cardEntry.setChildVisible(Boolean.FALSE, i, new String[]{"yrpg_clientdw"});
        }
    }
}
