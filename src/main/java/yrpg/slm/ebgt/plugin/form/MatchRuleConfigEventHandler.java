/*
 * Holds the match-rule editing logic for a form plugin. The owning plugin has to pass its click,
 * closedCallBack and propertyChanged events to the methods here and call initialize, or the
 * button's clicks never arrive. Clicking yrpg_match_rule builds a field tree of the bill chosen in
 * yrpg_sourcebill and opens the condition editor as a modal form. When the editor closes, the
 * returned condition JSON and its readable description are written to the current row of
 * yrpg_caculateconfentry. Changing the source bill clears that entry through MatchRuleSetHelper.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.designer.botp.extcontrol.domain.WBExtControlDomain;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class MatchRuleConfigEventHandler {

    private IFormView view;
   
    private IDataModel model;
    
    private BillEntityType tgtMainType;
    
    private AbstractFormPlugin plugin;
    
    private MatchRuleSetHelper setHelper;
    
    private WBExtControlDomain extControlDomain;
    
    private IDataModel getModel() {
        return model;
    }
    
    private IFormView getView() {
        return view;
    }

    /**
     * Created on first use with the same view, plugin and domain that this handler holds.
     */
    private MatchRuleSetHelper getSetHelper() {
        if (setHelper == null) {
            setHelper = new MatchRuleSetHelper(view, plugin, extControlDomain);
        }
        return setHelper;
    }
    
    /**
     * The type is cached after the first non-null lookup; a null result, when no source bill is
     * chosen, is looked up again on the next call.
     */
    private BillEntityType getTargetMainType() {
        if (tgtMainType == null) {
            tgtMainType = MatchRuleGetHelper.getTargetMainType(model);
        }
        return tgtMainType;
    }
    
    
    //判断是什么单据去进行那个单据上面的匹配规则

    public MatchRuleConfigEventHandler(IFormView view, AbstractFormPlugin plugin, 
            WBExtControlDomain extControlDomain) {
        this.view = view;
        this.model = view.getModel();
        this.plugin = plugin;
        this.extControlDomain = extControlDomain;
    }

    public void initialize() {
        // The listener is registered on the plugin, not here, so the plugin's click must call this
        // handler's click.
        plugin.addClickListeners(new String[] { "yrpg_match_rule"});
    }

    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        if (ctl.getKey().equalsIgnoreCase("yrpg_match_rule")) {
            this.doClickMatchRuleCondition();
        }
            
    }

    public void closedCallBack(ClosedCallBackEvent e) {
        // This action id equals the sourceCtrlKey that doClickMatchRuleCondition passes to
        // showConditionForm.
        if (e.getActionId().equalsIgnoreCase("yrpg_match_rule")) {
            receiveCondition((String) e.getReturnData(), "yrpg_caculateconfentry", 
                    "yrpg_matchrule_json_tag", "yrpg_match_rule");
        } 
         
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();

        if (key.equalsIgnoreCase("yrpg_sourcebill")) {
            MatchRuleSetHelper setHelper =  getSetHelper();
            setHelper.changeTargetBill();
        } 
    }


    private void doClickMatchRuleCondition() {
        BillEntityType mainType = getTargetMainType();
        if (mainType == null) {
            this.view.showTipNotification("请先确定源单单据！");
        } else {
            int row = model.getEntryCurrentRowIndex("yrpg_caculateconfentry");
            // The current row's saved condition JSON is handed to the editor as "formula".
            String conditionJson = (String) getModel().getValue("yrpg_matchrule_json_tag", row);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
            // Multi-select base data fields are listed as forbidden reference field types when the
            // tree is built.
            parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
            TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
            String fldNodes = SerializationUtils.toJsonString(billTreeNode);
            showConditionForm(conditionJson, mainType.getName(), fldNodes, "yrpg_match_rule");
        }
       
    }

    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes,
            String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("yrpg_botp_condition_cal");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The plugin, not this handler, receives the close callback, with sourceCtrlKey as its
        // action id.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
       
    }

    private void receiveCondition(String conditionJson,
            String entryEntityKey, String conditionFldKey, String descFldKey) {
        // A blank return leaves the model unchanged.
        if (StringUtils.isNotBlank(conditionJson)) {
            CRCondition condition =
                    SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
           
            String exprTran = condition.getExprDesc();


            // Without an entry key, the values would go to header fields; the only caller here
            // always passes yrpg_caculateconfentry.
            if (StringUtils.isBlank(entryEntityKey)) {
                getModel().setValue(conditionFldKey, conditionJson);
                getModel().setValue(descFldKey, exprTran);
            } else {
                int row = getModel().getEntryCurrentRowIndex(entryEntityKey);
                getModel().setValue(conditionFldKey, conditionJson, row);
                getModel().setValue(descFldKey, exprTran, row);
            }
        }
    }

}
