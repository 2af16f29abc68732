/*
 * Opens the yrpg_ebgt_repaybill form as a modal from the yrpg_bt_close toolbar item and passes it
 * the kdec_textfield value as the custom parameter "text". On close, the DynamicObject it returns
 * is written into kdec_userfield.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class OpenLoanbillFormPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Toolbar toolbar = this.getControl("tbmain");
		toolbar.addItemClickListener(this);
	}

	@Override
	public void itemClick(ItemClickEvent e) {
		super.itemClick(e);
		String itemKey = e.getItemKey();
		// 弹出还款单
		if ("yrpg_bt_close".equalsIgnoreCase(itemKey)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("yrpg_ebgt_repaybill");
			formShowParameter.setCustomParam("text", this.getModel().getValue("kdec_textfield") );
			// The action id yrpg_actionid ties this request to the check in closedCallBack.
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "yrpg_actionid"));
			// 弹出页面上面显示方式
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(formShowParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		if ("yrpg_actionid".equalsIgnoreCase(e.getActionId())) {
            Object returnData = e.getReturnData();
            // A null return leaves kdec_userfield unchanged; any other value must be a
            // DynamicObject or the cast fails.
            if( null != returnData ){
                DynamicObject returnUser  = (DynamicObject) returnData;
			    this.getModel().setValue("kdec_userfield", returnUser);
            }
		}
	}

}
