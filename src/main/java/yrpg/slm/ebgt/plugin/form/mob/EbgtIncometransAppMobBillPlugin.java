/*
 * Numbers the rows of a mobile bill's card entry: after data binding, each row's label field gets
 * text giving its 1-based position.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.sdk.plugin.Plugin;

public class EbgtIncometransAppMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {

	@Override
	public void afterBindData(EventObject e) {		
		super.afterBindData(e);
		DynamicObject data = this.getModel().getDataEntity();
		DynamicObjectCollection entry = data.getDynamicObjectCollection("entryentity");
		CardEntry cardEntry =this.getControl("entryentity");
		// Show a running sequence number label on each card row
		for(int i=0;i<entry.size();i++){
			Map<String, Object> mapSeq = new HashMap<String, Object>();
            // The text is built from the zero-based index plus one, so row index 0 shows 序号1 and
            // index 2 shows 序号3.
            mapSeq.put("text", "序号"+(i+1));
            Map<String, Object> mapNewSeq = new HashMap<String, Object>();                                                                                    
            mapNewSeq.put("yrpg_labelap3", mapSeq);
            // The nested map assigns the text property to the yrpg_labelap3 field in row i only.
            cardEntry.setCustomProperties(cardEntry.getKey(), i, mapNewSeq);
		}
	}
	

}
