/*
 * Fills display text on a mobile bill after its data is bound. Each card of the entryentity
 * control gets a sequence label plus the person and course names from the row of
 * yrpg_ebgt_authenticity with the same index. It then totals the apportioned and
 * not-yet-apportioned amounts over the yrpg_plan_mxassociation rows and shows the sum and both
 * parts in three labels.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.sdk.plugin.Plugin;

public class EbgtApplicationMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {

    /**
     * 加载数据后触发事件
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject data = this.getModel().getDataEntity();
        // 给卡片单据体内的文本赋值
        DynamicObjectCollection entry = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
        CardEntry cardEntry = (CardEntry) this.getControl("entryentity");
        // Card i shows row i, and the sequence label counts from 1, so the third row reads 序号3.
        for (int i = 0; i < entry.size(); i++) {
            // 每张卡片设置自定义属性
            // 设置序号
            Map<String, Object> mapSeq = new HashMap<>();
            mapSeq.put("text", "序号" + (i + 1));
            Map<String, Object> mapNewSeq = new HashMap<>();
            mapNewSeq.put("yrpg_labelap3", mapSeq);
            cardEntry.setCustomProperties(cardEntry.getKey(), i, mapNewSeq);
            //姓名存在性
            DynamicObject entryRow = entry.get(i);
            DynamicObject person = entryRow.getDynamicObject("yrpg_ebgt_person");
            //课程存在性
            DynamicObject course = entryRow.getDynamicObject("yrpg_commerce_course");
            // When a row has no person or course, no text is set for that label.
            if (person != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("text", person.getString("name"));
                Map<String, Object> mapNew = new HashMap<>();
                mapNew.put("yrpg_labelap", map);
                cardEntry.setCustomProperties(cardEntry.getKey(), i, mapNew);
            }
            if (course != null) {
                Map<String, Object> map = new HashMap<>();
                map.put("text", course.getString("name"));
                Map<String, Object> mapNew = new HashMap<>();
                mapNew.put("yrpg_labelap2", map);
                cardEntry.setCustomProperties(cardEntry.getKey(), i, mapNew);
            }
        }
        //获取赋值以及已分摊的总金额
        DynamicObjectCollection mxassEntry = data.getDynamicObjectCollection("yrpg_plan_mxassociation");
        BigDecimal noAmount = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        // With no association rows, all three labels read 0.00.
        for (DynamicObject mxass : mxassEntry) {
            noAmount = noAmount.add(mxass.getBigDecimal("yrpg_ebgt_noamount"));
            amount = amount.add(mxass.getBigDecimal("yrpg_apport_amount"));
        }
        // Rounding applies only to the displayed text, after summing. For example, a
        // not-apportioned 10.005 and an apportioned 5 give a sum of 15.005, shown as 15.01, with
        // the parts shown as 5.00 and 10.01.
        BigDecimal sum = noAmount.add(amount);

        Label labelap5 = (Label) this.getView().getControl("yrpg_labelap5");
        labelap5.setText(sum.setScale(2, RoundingMode.HALF_UP).toString());

        Label labelap51 = (Label) this.getView().getControl("yrpg_labelap51");
        labelap51.setText(amount.setScale(2, RoundingMode.HALF_UP).toString());

        Label labelap52 = (Label) this.getView().getControl("yrpg_labelap52");
        labelap52.setText(noAmount.setScale(2, RoundingMode.HALF_UP).toString());
    }
}
