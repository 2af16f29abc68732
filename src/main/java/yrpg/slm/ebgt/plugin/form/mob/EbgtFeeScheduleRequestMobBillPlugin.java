/*
 * After data binds, fills display labels on each card of the mobile entry: a sequence label
 * numbered from 1, plus the person and period names when those references are set. Each label is
 * set by passing setCustomProperties a map from a label key to that label's properties for the
 * given row.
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

public class EbgtFeeScheduleRequestMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 进入界面，自动显示序号
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObjectCollection entry = data.getDynamicObjectCollection("entryentity");
        CardEntry cardEntry = (CardEntry) this.getControl("entryentity");
        // Row i is labelled "序号" followed by i+1, so the first card reads 序号1 and the third reads
        // 序号3.
        for (int i = 0; i < entry.size(); i++) {
            Map<String, Object> mapSeq = new HashMap<>();
            mapSeq.put("text", "序号" + (i+1));
            Map<String, Object> mapNewSeq = new HashMap<>();
            mapNewSeq.put("yrpg_labelap3", mapSeq);
            cardEntry.setCustomProperties(cardEntry.getKey(), i, mapNewSeq);
            DynamicObject entryRow = entry.get(i);
            DynamicObject person = entryRow.getDynamicObject("yrpg_ebgt_person");
            DynamicObject period = entryRow.getDynamicObject("yrpg_ebgt_hperiod");
            // 自动显示人员和期间名称
            if (null != person) {
                Map<String, Object> map = new HashMap<>();
                map.put("text", person.getString("name"));
                Map<String, Object> mapNew = new HashMap<>();
                mapNew.put("yrpg_labelap", map);
                cardEntry.setCustomProperties(cardEntry.getKey(), i, mapNew);
            }
            if (null != period) {
                Map<String, Object> map = new HashMap<>();
                map.put("text", period.getString("name"));
                Map<String, Object> mapNew = new HashMap<>();
                mapNew.put("yrpg_labelap2", map);
                cardEntry.setCustomProperties(cardEntry.getKey(), i, mapNew);
            }
        }
    }
}
