/*
 * Fills a mobile reimbursement view after binding. It labels three tab pages with the row counts
 * of the authenticity, invoice and attachment collections. It then copies each authenticity row
 * into the display entry yrpg_entryentity1 as text values. The data field caches the bill's data
 * entity: loadData sets it, and afterBindData replaces it with the model's current entity before
 * reading. The remaining event overrides add no behaviour.
 */
package yrpg.slm.ebgt.plugin.mob;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.form.container.TabPage;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;

/**
 * 报销单移动端：页签显示分录数量，并将报销分录展示到移动端分录中
 * */
public class EbgtReimLoadNewEntryMobFormPlugin extends AbstractMobFormPlugin {
    /**
     * Set in loadData and reassigned in afterBindData; afterBindData reads only its own
     * assignment.
     */
    DynamicObject data=null;
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void createNewData(BizDataEventArgs e) {}

    public void beforeBindData(EventObject e) {

    }

    public void onGetControl(OnGetControlArgs e) {
    }

    public void loadData(LoadDataEventArgs e) {
        data=e.getDataEntity();
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    public void afterBindData(EventObject e) {
        HashMap<Object, Object> map = new HashMap<>();
        HashMap<String, DynamicObject> stringDynamicObjectHashMap = new HashMap<>();
        HashMap<String, BigDecimal> tolQty = new HashMap<>();

        // Re-reads the entity from the model, so the values used below do not depend on whether
        // loadData ran first.
        data = getModel().getDataEntity();

        DynamicObjectCollection entry = data.getDynamicObjectCollection("yrpg_ebgt_authenticity");
        DynamicObjectCollection invoiceentry = data.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceattachinfo = data.getDynamicObjectCollection("yrpg_invoiceattachinfo");

        TabPage tabpage = this.getView().getControl("yrpg_tabpageap");
        // The caption embeds the row count; for example, three authenticity rows give 分录信息(3).
        tabpage.setMessage("分录信息(" + entry.size() + ")");

        TabPage tabpage2 = this.getView().getControl("yrpg_tabpageap1");
        tabpage2.setMessage("发票信息(" + invoiceentry.size() + ")");


        TabPage tabpage3 = this.getView().getControl("yrpg_tabpageap11");
        tabpage3.setMessage("附件(" + invoiceattachinfo.size() + ")");
        // Each pass appends a new row to yrpg_entryentity1 and uses the index returned by
        // createNewEntryRow, so display rows follow the source order.
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject entryLine=entry.get(i);
            int yrpgEntryentity = getModel().createNewEntryRow("yrpg_entryentity1");
            // The label is 1-based: i = 0 gives 序号1 and i = 2 gives 序号3.
            getModel().setValue("yrpg_entry1_text1","序号"+(i+1),yrpgEntryentity);

            DynamicObject yrpgEbgtPerson = entryLine.getDynamicObject("yrpg_ebgt_person");
            // A null reference field is skipped, leaving that text column blank for the row; the
            // next three fields follow the same rule.
            if(yrpgEbgtPerson!=null){
                getModel().setValue("yrpg_entry1_text2",yrpgEbgtPerson.getString("name"),yrpgEntryentity);
            }

            DynamicObject course = entryLine.getDynamicObject("yrpg_commerce_course");
            if(course!=null){
                getModel().setValue("yrpg_entry1_text8",course.getString("name"),yrpgEntryentity);
            }

            DynamicObject ebgtRealcostelem1 = entryLine.getDynamicObject("yrpg_ebgt_realcostelem1");
            if(ebgtRealcostelem1!=null){
                getModel().setValue("yrpg_entry1_text3",ebgtRealcostelem1.getString("name"),yrpgEntryentity);
            }

            DynamicObject yrpgEbgtBusiperiod = entryLine.getDynamicObject("yrpg_ebgt_busiperiod");
            if (yrpgEbgtBusiperiod!=null){
                getModel().setValue("yrpg_entry1_text4",yrpgEbgtBusiperiod.getString("name"),yrpgEntryentity);
            }

            BigDecimal realexattot = entryLine.getBigDecimal("yrpg_ebgt_realexattot");
            if(realexattot!=null){
                // String.valueOf uses BigDecimal.toString, which keeps the scale, so 12.50 is
                // shown as 12.50 rather than 12.5.
                getModel().setValue("yrpg_entry1_text5",String.valueOf(realexattot),yrpgEntryentity);
            }


            // The remark is copied without a null check; whatever getString returns is passed
            // straight to setValue.
            getModel().setValue("yrpg_entry1_text6",entryLine.getString("yrpg_lineremark"),yrpgEntryentity);

        }

    }




}
