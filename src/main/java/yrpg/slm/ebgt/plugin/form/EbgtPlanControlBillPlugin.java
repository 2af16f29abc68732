/*
 * Lets the user pick a field of a chosen source bill type for each entry row of this bill.
 * Clicking the button on yrpg_filed reads the source bill from yrpg_sourcebill and loads entity
 * metadata by that bill's number. It builds a property tree and opens the botp_selectfield form
 * modally, with the tree passed as JSON. The close callback is keyed by the action id
 * "yrpg_filed", and it writes the chosen path back to the current entry row: a dotted key path in
 * yrpg_filed and a full caption in yrpg_filedname. Changing the source bill clears every entry
 * row.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.sdk.plugin.Plugin;

public class EbgtPlanControlBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the button listener here is what routes presses on the yrpg_filed text
        // edit's button to click.
        TextEdit filed = this.getControl("yrpg_filed");
        filed.addButtonClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (key.equalsIgnoreCase("yrpg_sourcebill")) {
            // Rows hold field paths resolved against the previous source type, so they are dropped
            // whenever the source bill changes.
            getView().getModel().deleteEntryData("entryentity");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control ctl = (Control) evt.getSource();
        if (ctl.getKey().equalsIgnoreCase("yrpg_filed")) {
            DynamicObject sourceBill = (DynamicObject) this.getView().getModel().getValue("yrpg_sourcebill");
            if (sourceBill != null) {
                // The source bill's number serves as the entity type number for the metadata cache
                // lookup.
                MainEntityType srcEntityType = this.getSrcEntityType(sourceBill.getString("number"));
                if(srcEntityType == null){
                    this.getView().showTipNotification("请先选择检查单据！");
                }
                // The tree built from the source type's metadata is what the selection form
                // displays.
                BillTreeBuildParameter parameter = new BillTreeBuildParameter(srcEntityType,(HashSet) null,(IDataEntityProperty) null);
                TreeNode srcBillNode = EntityParseHelper.buildBillTreeNodes(parameter);
                // The control key doubles as the callback action id, which closedCallBack compares
                // to recognise this reply.
                this.showSelectFieldForm(srcBillNode, "yrpg_filed");
            } else {
                this.getView().showTipNotification("请先选择源单！");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // This is the key handed to CloseCallBack in showSelectFieldForm.
        String sourceFieldKey = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        DynamicObject sourceBill = (DynamicObject) this.getView().getModel().getValue("yrpg_sourcebill");
        String srcEntityTypeNumber = sourceBill.getString("number");
        if ("yrpg_filed".equals(sourceFieldKey)) {
            MainEntityType mainType = this.getSrcEntityType(srcEntityTypeNumber);
            // A blank or absent return leaves the row unchanged.
            if (!StringUtils.isBlank(returnData)) {
                // Both values go to the entry row that is current when the form closes.
                int selectRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                // yrpg_filed receives the key path built locally, while yrpg_filedname receives
                // the platform's full caption for the same path.
                String fieldCaption1 = this.buildPropCaption(mainType, (String) returnData, srcEntityTypeNumber);
                String fieldCaption = EntityParseHelper.buildPropFullCaption(mainType, (String) returnData);
                this.getModel().setValue("yrpg_filed", fieldCaption1, selectRow);
                this.getModel().setValue("yrpg_filedname",fieldCaption,selectRow);
            }
        }
    }

    private MainEntityType getSrcEntityType(String srcEntityTypeNumber) {
        MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(srcEntityTypeNumber);
        return srcEntityType;
    }

    /**
     * The tree is serialized under the custom parameter "treenodes", and sourceCtrlKey becomes the
     * action id that closedCallBack later receives.
     */
    private void showSelectFieldForm(TreeNode srcBillNode, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_selectfield");
        String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Turns a full property path into dot-joined keys. The owner of the first resolved property is
     * an entry's item type for an EntryProp and the property's parent otherwise; that owner is
     * prefixed when it is an EntityType whose name differs from the source number. Then, in map
     * order, a DynamicProperty adds its name, and any other non-EntryProp adds its map key.
     * Example: one DynamicProperty named amount whose parent type is named entryentity gives
     * "entryentity.amount"; if the parent has the source number as its name, the result is
     * "amount".
     */
    private String buildPropCaption(MainEntityType mainType, String fullPropName, String srcEntityTypeNumber) {
        ArrayList captions = new ArrayList();
        Map props = EntityParseHelper.findPropertys(mainType, fullPropName);
        // Precondition: findPropertys returns at least one entry, since next() is called without a
        // hasNext check.
        IDataEntityProperty firstProp = (IDataEntityProperty)((Map.Entry)props.entrySet().iterator().next()).getValue();
        if (firstProp != null) {
            IDataEntityType parentType = null;
            if (firstProp instanceof EntryProp) {
                parentType = ((EntryProp)firstProp).getItemType();
            } else {
                parentType = firstProp.getParent();
            }

            if (parentType instanceof EntityType) {
                String name = parentType.getName();
                // An owner named like the source type number contributes no prefix.
                if (!srcEntityTypeNumber.equals(name)) {
                    captions.add(name);
                }
            }

            Iterator propIterator = props.entrySet().iterator();

            while(propIterator.hasNext()) {
                Map.Entry<String, IDataEntityProperty> entry = (Map.Entry)propIterator.next();
                if (entry.getValue() != null) {
                    IDataEntityProperty property = entry.getValue();
                    if (property instanceof DynamicProperty) {
                        String name = property.getName();
                        captions.add(name);
                    } else if (!(property instanceof DynamicProperty) && !(property instanceof EntryProp)) {
                        captions.add(entry.getKey());
                    }
                }
            }
        }

        return StringUtils.join(captions.toArray(), ".");
    }
}
