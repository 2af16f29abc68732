/*
 * Adds a trace-down button to a bill list. Clicking "yrpg_trackdown" opens a modal list of the
 * yrpg_ebgt_reimbursement bills whose yrpg_ebgt_authenticity entries refer, through
 * yrpg_applicationid2, to any of the selected bills.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

public class EbgtApplicationTrackdownListPlugin extends AbstractListPlugin implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        //获取按钮点击事件
        String itemKey = evt.getItemKey();
        //判断是不是下查按钮
        if ("yrpg_trackdown".equals(itemKey)){
            BillList control = this.getControl("billlistap");
            ListSelectedRowCollection rows = control.getSelectedRows();
            Object[] pks = rows.getPrimaryKeyValues(); //获取选中行主键
            List<String> pkList = new ArrayList<>();
            for (Object pk : pks) {
                // Keys are compared as strings, so a key of 1001 becomes "1001" before it goes
                // into the in filter.
                pkList.add(String.valueOf(pk));
            }
            ListShowParameter listShowParameter = new ListShowParameter();
            // bos_list is the generic list form; the bill form id decides which bill's data it
            // shows.
            listShowParameter.setFormId("bos_list");//listshowparameter通过列表展示
            listShowParameter.setBillFormId("yrpg_ebgt_reimbursement");
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);//设置打开方式
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            // The filter reaches into the reimbursement's entry field, matching it against the
            // selected keys.
            QFilter gFilter = new QFilter("yrpg_ebgt_authenticity.yrpg_applicationid2", "in", pkList);
            listFilterParameter.setFilter(gFilter);
            listShowParameter.setListFilterParameter(listFilterParameter);
            this.getView().showForm(listShowParameter);
        }
    }

}
