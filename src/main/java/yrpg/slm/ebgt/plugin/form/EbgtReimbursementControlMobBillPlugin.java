/*
 * Controls the mobile reimbursement card entry according to the sales team passed in the form's
 * custom parameters under "saleTeam". When the team number is "01", the headcount and customer
 * fields of every row in yrpg_ebgt_authenticity are hidden. This happens after new data is created
 * and again after each add-row button click, because a newly added row shows those fields. When
 * the team number is "03" or "04", a save click first checks every row and throws a business
 * exception that stops the save.
 */
package yrpg.slm.ebgt.plugin.form;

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

/**
* @description 移动端单据插件
 */
public class EbgtReimbursementControlMobBillPlugin extends AbstractMobBillPlugIn implements Plugin{


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the keys listed here reach click from this plugin; the three yrpg_btn_addnew keys
        // must match the branch there that hides the fields again.
        this.addClickListeners("save", "close","yrpg_btn_addnew","yrpg_btn_addnew1","yrpg_btn_addnew3");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter =   this.getView().getFormShowParameter();
        Map<String, Object> customParams =  formShowParameter.getCustomParams();
        //销售团队编号为01时隐藏分录中的特定字段
        if(customParams.containsKey("saleTeam")){
            // The parameter must hold a fastjson JSONObject or this cast fails; a key that is
            // present with a null value ends the method without hiding anything.
            JSONObject saleTeam =(JSONObject)  customParams.get("saleTeam");
            if(null == saleTeam){
                return;
            }
            // The check matches only when number is stored as the String "01", so any other type
            // or a missing number skips the hiding.
            if("01".equals(saleTeam.get("number"))){
                setCardEntryVisable();
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key =  ((Control)evt.getSource()).getKey();
        FormShowParameter formShowParameter =   this.getView().getFormShowParameter();
        Map<String, Object> customParams =  formShowParameter.getCustomParams();
        DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
        if(customParams.containsKey("saleTeam")){
            JSONObject saleTeam =(JSONObject)  customParams.get("saleTeam");
            if(null == saleTeam){
                return;
            }
            String  saleTeamNum = saleTeam.get("number").toString();
            //判断是否是团队，如果是团队，则需要校验一下数据不能为空才能进行保存
            if("save".equals(key)){
             if(customParams.containsKey("saleTeam") && ("03".equals(saleTeamNum)|| "04".equals(saleTeamNum))){
                for (DynamicObject dynamicObject : entry){
                    Object yrpg_clientdzw  = dynamicObject.get("yrpg_clientdzw");
                    // Headcount is required on each row, and the first row without it aborts the
                    // whole save with this message.
                    if(yrpg_clientdzw.toString().isEmpty()){
                        throw  new KDBizException("请维护人数");
                    }
                    Object yrpg_ebgt_realclient  = dynamicObject.get("yrpg_ebgt_realclient");
                    Object yrpg_clientdw  = dynamicObject.get("yrpg_clientdw");
                    // A row passes when either the terminal customer reference is set or the
                    // other-customer text is non-empty; it fails only when both are missing.
                    if(yrpg_ebgt_realclient == null  && yrpg_clientdw.toString().isEmpty()){
                        throw  new KDBizException("请维护终端客户或者其他客户");
                    }
                }
             }
            }else if("yrpg_btn_addnew".equals(key) || "yrpg_btn_addnew1".equals(key) || "yrpg_btn_addnew3".equals(key)){ //新增行之后要对特殊字段进行隐藏
                   if("01".equals(saleTeamNum)){
                       setCardEntryVisable();
                   }
            }
        }
    }

    private void setCardEntryVisable() {
        //隐藏分录各行的人数和客户字段
        int rowIndex = this.getModel().getEntryEntity("yrpg_ebgt_authenticity").size();
        CardEntry cardEntry= (CardEntry)this.getView().getControl("entryentity");
        for(int i = 0;i < rowIndex ;i++){
            cardEntry.setChildVisible(false, i, new String[]{"yrpg_clientdzw"});
            cardEntry.setChildVisible(false, i, new String[]{"yrpg_ebgt_realclient"});
            cardEntry.setChildVisible(false, i, new String[]{"yrpg_clientdw"});
        }
    }

}
