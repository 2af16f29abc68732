/*
 * After the mobile bill's data is bound, gives each card row of entryentity a 1-based sequence
 * text on its yrpg_labelap3 control.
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

public class EbgtIncomeTransferMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 获取业务实体数据
		DynamicObject data = this.getModel().getDataEntity();
		DynamicObjectCollection entry = data.getDynamicObjectCollection("entryentity");

		CardEntry cardEntry = this.getControl("entryentity");

		// Loops over the bound entry rows, so an empty entry sets no labels.
		for (int i = 0; i < entry.size(); i++) {
			Map<String, Object> mapSeq = new HashMap<>();
			// Row indexes start at 0, so row 0 reads 序号1 and row 2 reads 序号3.
			mapSeq.put("text", "序号" + (i + 1));
			Map<String, Object> mapNewSeq = new HashMap<>();
			// Nests the text under the control key so the setting applies to yrpg_labelap3 within
			// row i.
			mapNewSeq.put("yrpg_labelap3", mapSeq);

			// 更新每行序号标签
			cardEntry.setCustomProperties(cardEntry.getKey(), i, mapNewSeq);
		}
	}
}
