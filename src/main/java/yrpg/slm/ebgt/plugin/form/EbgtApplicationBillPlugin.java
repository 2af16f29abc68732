/*
 * Fills in and guards fields of the application bill form. When a new bill is created, the sales
 * organisation is derived from the applier's second-level sales department, which is looked up in
 * rm_mkt_user. registerListener wires the toolbar clicks and the F7 lookup of the business period.
 * Before the "yrpg_hgb" toolbar item acts, the selected authenticity rows are recorded in the
 * plugin's fields. The business-period lookup is blocked until the initiating department and sales
 * organisation are filled and a month-end closing record exists for them; after that, it is
 * limited to periods starting on or after that record's current period.
 */
package yrpg.slm.ebgt.plugin.form;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class EbgtApplicationBillPlugin extends AbstractBillPlugIn implements Plugin, BeforeF7SelectListener {
    /**
     * Grid indexes selected when "yrpg_hgb" was last clicked; stays null until the first such
     * click.
     */
    private  int[] selectRows = null;
    /**
     * Indexes of selected rows whose yrpg_billstatusfield is "A"; entries are appended on each
     * click and kept for the life of this plugin instance.
     */
    private List<Integer> noCloseRows = new ArrayList<>();
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //根据申请人的二级销售部门赋值销售组织
        DynamicObject yrpgEbgtApplier = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_applier");
        if (yrpgEbgtApplier != null) {
            QFilter qFilter = new QFilter("number","=",yrpgEbgtApplier.getString("number"));
            // Only the secondsalesteam field is loaded, for the user whose number matches the
            // applier's number.
            DynamicObject rmMktMerchandiser = BusinessDataServiceHelper.loadSingle("rm_mkt_user", "secondsalesteam",new QFilter[]{qFilter});

            if (rmMktMerchandiser != null) {
                // The two code lists do not overlap, so at most one branch below sets the sales
                // team; for example, department 0201 gives team "03", 0203 gives "04", and any
                // other code such as 0204 leaves the field unchanged.
                List<String> jcgl = new ArrayList<>();
                jcgl.add("02");
                jcgl.add("0201");
                jcgl.add("0202");
                List<String> jcmy = new ArrayList<>();
                jcmy.add("0203");
                DynamicObject secondsalesteam = rmMktMerchandiser.getDynamicObject("secondsalesteam");
                if (secondsalesteam != null){
                    //二级部门编码为02、0201、0202时，赋值销售组织03
                    if (jcgl.contains(secondsalesteam.getString("number"))){
                        QFilter qFilter1 = new QFilter("number","=","03");
                        // The team record is fetched by its number; if none exists, null is
                        // written to the field.
                        DynamicObject yrpgSalesTeam = BusinessDataServiceHelper.loadSingle("yrpg_sales_team", new QFilter[]{qFilter1});
                        this.getView().getModel().setValue("yrpg_ebgt_saleteam",yrpgSalesTeam);
                    }
                    //二级部门编码为0203时，赋值销售组织04
                    if (jcmy.contains(secondsalesteam.getString("number"))){
                        QFilter qFilter1 = new QFilter("number","=","04");
                        DynamicObject yrpgSalesTeam = BusinessDataServiceHelper.loadSingle("yrpg_sales_team", new QFilter[]{qFilter1});
                        this.getView().getModel().setValue("yrpg_ebgt_saleteam",yrpgSalesTeam);
                    }
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers for item clicks on both toolbars so beforeItemClick sees the "yrpg_hgb" item.
        this.addItemClickListeners("tbmain", "advcontoolbarap");
        BasedataEdit fieldEdit = this.getView().getControl("yrpg_ebgt_busiperiod");
        // This plugin implements BeforeF7SelectListener itself, so beforeF7Select below handles
        // the period lookup.
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String hgb = "yrpg_hgb";
        if (hgb.equals(evt.getItemKey())){
            //获取到当前行
            EntryGrid entryGrid = this.getControl("yrpg_ebgt_authenticity");
            // Overwrites the stored selection each time the item is clicked.
            selectRows = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("yrpg_ebgt_authenticity");
            // Each selected grid index is read from the entry collection at the same position.
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entryEntity.get(selectRow);
                if (dynamicObject.get("yrpg_billstatusfield").equals("A")){
                    noCloseRows.add(selectRow);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Only the business-period field is filtered; other lookups pass through untouched.
        if (name.equals("yrpg_ebgt_busiperiod")){
            DynamicObject yrpgProvorg = (DynamicObject) this.getModel().getValue("yrpg_provorg");
            // Without an initiating department the lookup is cancelled with a tip, and the else
            // branch is skipped.
            if (yrpgProvorg == null){
                this.getView().showTipNotification("请先填写发起部门");
                beforeF7SelectEvent.setCancel(true);
            }else {
                // Matches the closing record's yrpg_useorg by number; together with the sales-team
                // filter below, both conditions must hold.
                QFilter qFilter = new QFilter("yrpg_useorg.number","=",yrpgProvorg.getString("number"));
                DynamicObject yrpgEbgtSaleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
                // The return is needed because the closing query below reads the sales team's
                // number.
                if (yrpgEbgtSaleteam == null){
                    this.getView().showTipNotification("请先填写销售组织");
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                QFilter qFilter1 = new QFilter("yrpg_ebgt_saleteam.number","=",yrpgEbgtSaleteam.getString("number"));

                // Loads only yrpg_nowperiod from the closing record that matches both the
                // department and the sales team.
                DynamicObject yrpg_ebgt_closingendmonth = BusinessDataServiceHelper.loadSingle("yrpg_ebgt_closingendmonth", "yrpg_nowperiod", new QFilter[]{qFilter,qFilter1});
                if (yrpg_ebgt_closingendmonth == null){
                    this.getView().showTipNotification("请先维护当前组织的月末关账");
                    beforeF7SelectEvent.setCancel(true);
                }else{
                    DynamicObject yrpg_nowperiod = yrpg_ebgt_closingendmonth.getDynamicObject("yrpg_nowperiod");
                    Date beginDate = yrpg_nowperiod.getDate("begindate");
                    // Periods are kept if they begin on or after the current period's begin date;
                    // for example, when the current period is the third month, the first and
                    // second months drop out of the list.
                    QFilter qFilter2 = new QFilter("begindate",">=",beginDate);
                    ListShowParameter formShowParameter= (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // Sets this date filter on the list that the F7 dialog opens.
                    formShowParameter.getListFilterParameter().setFilter(qFilter2);
                }

            }


        }



    }


}
