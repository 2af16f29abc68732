/*
 * Drives two condition-editing flows on a rule form: the check rule on the current row of the
 * related entry, and the matching rule on the current row of the mate entry. A click on either
 * control finds the bill type for that flow, builds that bill's field tree and opens a modal
 * condition form keyed by the control's key. When the form closes, the same key comes back as the
 * action id, and the returned JSON and its description are written to the matching row. Changes to
 * the check bill or source bill go to a set helper, built on first use, which clears the dependent
 * conditions. The host plugin must forward its initialize, click, closedCallBack and
 * propertyChanged events here.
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

import org.json.JSONObject;

/**
 * 校验规则事件处理
 */
public class CheckRuleConfigEventHandler {
    private IFormView view;

    private IDataModel model;

    private AbstractFormPlugin plugin;

    /**
     * Created on the first property change and reused afterwards; it gets the same view, plugin
     * and ext control domain as this handler.
     */
    private CheckRuleSetHelper setHelper;


    /**
     * Within this class it is only assigned and returned by getTargetMainType.
     */
    private BillEntityType tgtMainType;
    private WBExtControlDomain extControlDomain;

    private IFormView getView() {
        return view;
    }

    private IDataModel getModel() {
        return model;
    }

    private CheckRuleSetHelper getSetHelper() {
        if (setHelper == null)
            setHelper = new CheckRuleSetHelper(this.view, this.plugin, this.extControlDomain);
        return setHelper;
    }

    private BillEntityType getTargetMainType(String filekey) {
        // 每次按当前字段和当前行重新获取，避免不同规则或不同行共用同一单据类型
        this.tgtMainType = CheckRuleGetHelper.getTargetMainType(this.model, filekey);
        return this.tgtMainType;
    }


    public CheckRuleConfigEventHandler(IFormView view, AbstractFormPlugin plugin,
                                       WBExtControlDomain extControlDomain) {
        this.view = view;
        this.model = view.getModel();
        this.plugin = plugin;
        this.extControlDomain = extControlDomain;
    }

    public void initialize() {
        // Both keys must be registered, because click reacts only to controls whose key matches
        // one of them.
        this.plugin.addClickListeners(new String[] {"yrpg_checkrule"});
        this.plugin.addClickListeners(new String[] {"yrpg_materule"});
    }

    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        // The control key doubles as the flow key, which later becomes the close callback's action
        // id.
        if (ctl.getKey().equalsIgnoreCase("yrpg_checkrule")) {
            doClickMatchRuleCondition("yrpg_checkrule");
        }else if (ctl.getKey().equalsIgnoreCase("yrpg_materule")) {
            doClickMatchRuleCondition("yrpg_materule");
        }
    }

    /**
     * 回传条件
     *
     * @param e
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        // The action id equals the key given to CloseCallBack in showConditionForm, so each flow
        // writes to its own entry, JSON field and description field.
        if (e.getActionId().equalsIgnoreCase("yrpg_checkrule")) {
            receiveCondition((String) e.getReturnData(), "yrpg_relatedentryentity", "yrpg_checkrulejson_tag", "yrpg_checkrule");
        }else if (e.getActionId().equalsIgnoreCase("yrpg_materule")) {
            receiveCondition((String) e.getReturnData(), "yrpg_mateentryentity", "yrpg_materulejson_tag", "yrpg_materule");
        }
    }

    /**
     * 单据改变时重置相关条件
     *
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();// 字段标识
        // A check bill change touches only the current related entry row; a source bill change
        // resets the whole mate entry.
        if (key.equalsIgnoreCase("yrpg_checkbill")) {           // 校验单据改变
            CheckRuleSetHelper setHelper = getSetHelper();
            setHelper.changeTargetBill("yrpg_checkbill");
        }else if (key.equalsIgnoreCase("yrpg_sourcebill")) {      // 源单单据改变
            CheckRuleSetHelper setHelper = getSetHelper();
            setHelper.changeTargetBill("yrpg_sourcebill");
        }
    }



    // 处理点击校验公式条件事件
    private void doClickMatchRuleCondition(String filekey) {
        // 获取主单据(通用单据、基础单据）
        if ("yrpg_checkrule".equals(filekey)){
            // Resolved again from the current row so that a type from another row is not reused;
            // null means the row has no check bill yet.
            BillEntityType mainType = getTargetMainType(filekey);
            if (mainType == null) { // 没有确定源单？
                this.view.showTipNotification("请先确定源单单据！");
                return;
            }
            int row = this.model.getEntryCurrentRowIndex("yrpg_relatedentryentity");
            // May be null for a row without a condition; it is passed unchanged to the condition
            // form as the starting formula.
            String conditionJson = (String) getModel().getValue("yrpg_checkrulejson_tag", row);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
            // Multi-select base data fields are excluded from the referenced-property subtree, so
            // their properties cannot be picked in a condition.
            parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
            TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
            // The tree is sent as a JSON string because custom params carry plain values.
            String fldNodes = SerializationUtils.toJsonString(billTreeNode);
            showConditionForm(conditionJson, mainType.getName(), fldNodes, filekey);
        } else if ("yrpg_materule".equals(filekey)){
            // Same steps as the check-rule branch, except that the bill comes from the header
            // source bill field while the stored condition comes from the current mate entry row.
            BillEntityType mainType = getTargetMainType(filekey);
            if (mainType == null) { // 没有确定源单？
                this.view.showTipNotification("请先确定配置源单单据！");
                return;
            }
            int row = this.model.getEntryCurrentRowIndex("yrpg_mateentryentity");
            String conditionJson = (String) getModel().getValue("yrpg_materulejson_tag", row);
            BillTreeBuildParameter parameter = new BillTreeBuildParameter(mainType);
            parameter.getForbidRefPropFieldTypes().add(MulBasedataProp.class);
            TreeNode billTreeNode = EntityParseHelper.buildBillTreeNodes(parameter);
            String fldNodes = SerializationUtils.toJsonString(billTreeNode);
            showConditionForm(conditionJson, mainType.getName(), fldNodes, filekey);
        }
    }

    /**
     * 显示条件表单
     *
     * @param conditionJson 返回条件
     * @param entityNumber 实体标识
     * @param fieldNodes 字段结构树
     */
    private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("yrpg_botp_condition_cal");
        // formula carries the existing condition JSON, entitynumber the bill's name and treenodes
        // the serialized field tree.
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        // The callback goes to the host plugin, which must pass closedCallBack on to this handler;
        // sourceCtrlKey becomes the action id.
        showParameter.setCloseCallBack(new CloseCallBack(this.plugin, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);
    }

    /**
     * 回传条件
     *
     * @param conditionJson 条件
     * @param entryEntityKey 条件单据体
     * @param descFldKey 描述字段
     */
    private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey) {
        // Blank or null return data leaves both fields unchanged.
        if (StringUtils.isNotBlank(conditionJson)) {
            // The JSON is parsed into CRCondition only to get its readable description; the JSON
            // text itself is what gets stored.
            CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
            String exprTran = condition.getExprDesc(); // 条件简述
            if (StringUtils.isBlank(entryEntityKey)) {
                JSONObject jsonObject = new JSONObject(conditionJson);
                getModel().setValue(conditionFldKey, jsonObject.toString());
                getModel().setValue(descFldKey, exprTran);
            } else { // 更新单据体当前行字段
                JSONObject jsonObject = new JSONObject(conditionJson);
                // Writes to the row that is current when the form closes, so the condition lands
                // on the row selected at that point.
                int row = getModel().getEntryCurrentRowIndex(entryEntityKey);
                getModel().setValue(conditionFldKey, jsonObject.toString(), row);
                getModel().setValue(descFldKey, exprTran, row);
            }
        }
    }


}
