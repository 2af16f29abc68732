/*
 * Drives the mobile form of an expense adjustment bill whose rows live in the card entry
 * "entryentity". Opening is refused unless the user holds a specific permission. Rows are added or
 * edited in a floating child form "yrpg_expenseajustmobile". The child gets the sale team, the org
 * and, when editing, the row index and row object. closedCallBack then appends or overwrites rows
 * from the returned data. Two labels switch the card between a normal mode and a delete mode with
 * per-row delete images, and "yrpg_office" is filled from the planner's user record when data is
 * created or the sale team changes.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yrpg.slm.ebgt.common.utils.PermissionUtils;
import yrpg.slm.ebgt.plugin.form.mob.utils.EbgtKeyVisibleControl;

/**
 * Both listener interfaces are implemented here, so registerListener must attach this instance to
 * the buttons and to the grid before click or entryRowClick can fire.
 */
public class EbgtExpenseAdjustMobBillPlugin extends AbstractMobBillPlugIn implements RowClickEventListener, ClickListener {

    @Override
    public void initialize(){
        super.initialize();
        //校验当前用户是否有查看当前单据的权限
        if (!PermissionUtils.getHasSpecificPerm("yrpg_ebgt", "bos_billtpl", "QXX0778")) {
            throw new KDBizException("您没有查看当前单据的权限,需要查看请联系管理员！");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // click dispatches only on these six keys; a control key not listed here never reaches it.
        this.addClickListeners("btn_expense_add", "label_expense_delete", "label_expense_done", "image_expense_delete", "yrpg_save", "yrpg_submit");
        AbstractGrid entryentity = (AbstractGrid) this.getView().getControl("entryentity");
        // The grid is looked up by key and may be absent from the layout, so the row listener is
        // attached only when it exists.
        if (entryentity != null) {
            entryentity.addRowClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // The add path passes only sale team and org, with no "parentParam" and no setHasRight,
        // which is what separates it from the edit path in entryRowClick.
        if ("btn_expense_add".equals(source.getKey())) {
            // 打开费用调整移动端单据的编辑界面
            Map<String, Object> param = new HashMap<>();
            DynamicObject yrpg_ebgt_saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
            if (yrpg_ebgt_saleteam != null) {
                param.put("saleTeam", yrpg_ebgt_saleteam);
            }

            DynamicObject bgtOrg = (DynamicObject) this.getModel().getValue("yrpg_ebgt_org");
            if (bgtOrg != null) {
                param.put("org", bgtOrg);
            }

            MobileBillShowParameter billShowParameter = new MobileBillShowParameter();
            billShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            billShowParameter.setFormId("yrpg_expenseajustmobile");
            billShowParameter.setCustomParams(param);
            // The action id given here must equal the one tested in closedCallBack, or the
            // returned rows are ignored.
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "yrpg_expenseajustmobile"));
            this.getView().showForm(billShowParameter);
        } else if ("label_expense_delete".equals(source.getKey())) {
            // Enters delete mode: the done label replaces the delete label and every current row
            // shows its delete image.
            deleteVisible();
            CardEntry accountCard = (CardEntry) this.getView().getControl("entryentity");
            int accountEntrySize = this.getModel().getEntryRowCount("entryentity");
            for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
                accountCard.setChildVisible(true, rowIndex, "image_expense_delete");
            }
        } else if ("label_expense_done".equals(source.getKey())) {
            // Leaves delete mode by reversing both the labels and the per-row images.
            doneVisible();
            CardEntry accountCard = (CardEntry) this.getView().getControl("entryentity");
            int accountEntrySize = this.getModel().getEntryRowCount("entryentity");
            for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
                accountCard.setChildVisible(false, rowIndex, "image_expense_delete");
            }
        } else if ("image_expense_delete".equals(source.getKey())) {
            // Only refreshes the card entry so the grid shows the model's current rows.
            this.getView().updateView("entryentity");
        } else if("yrpg_save".equals(source.getKey())){
            // Saving or submitting drops the card back to normal mode with all delete images
            // hidden.
            hideImage();
        } else if("yrpg_submit".equals(source.getKey())){
            hideImage();
        }
    }

    /**
     * 销售团队字段值改变后设置办事处
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only a change of the sale team field is handled; a null sale team leaves the number null
        // and takes the default-office branch.
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals("yrpg_ebgt_saleteam", fieldKey)) {
            String saleTeamNumber = null;
            DynamicObject yrpg_ebgt_saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
            if (yrpg_ebgt_saleteam != null) {
                saleTeamNumber = yrpg_ebgt_saleteam.getString("number");
            }

            // Sale team number "01" takes the office from the planner user's management org; any
            // other number, or no sale team, uses setOfficeByDefault.
            if ("01".equals(saleTeamNumber)) {
                DynamicObject planner = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_planner");
                if (planner != null) {
                    // The user is matched by the planner's number and must be enabled.
                    QFilter qFilter = new QFilter("number", "=", planner.getString("number"));
                    QFilter enableQFilter=new QFilter("enable","=",true);
                    DynamicObject userDynamicObjects = BusinessDataServiceHelper.loadSingle("bos_user",
                            "managementorg",
                            new QFilter[]{qFilter,enableQFilter});
                    // Unlike setOfficeByDefault, this branch fails loudly when the user record or
                    // its management org is missing, and it leaves the office unchanged when there
                    // is no planner.
                    if (userDynamicObjects == null) {
                        throw new KDBizException("请先维护该申请人的人员基础资料");
                    }
                    //查找人员的管理组织
                    DynamicObject dpt = userDynamicObjects.getDynamicObject("managementorg");
                    if (dpt == null) {
                        throw new KDBizException("请先维护该申请人的人员基础资料中管理组织字段");
                    }
                    this.getView().getModel().setValue("yrpg_office", dpt.getLong("id"));
                }
            } else {
                //设置大区默认值
                setOfficeByDefault();
            }
        }

    }

    /**
     * 分录行点击
     *
     * @param evt
     */
    @SuppressWarnings({"ConstantConditions", "unchecked"})
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Ids are assigned before the row object is handed to the child form, so no passed row
        // still carries a zero id.
        RowClickEventListener.super.entryRowClick(evt);
        setAndGetSelectedRowEntryId();

        // A row click also ends delete mode by restoring the labels.
        doneVisible();
        Map<String, Object> param = new HashMap<>();
        DynamicObject yrpg_ebgt_saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
        if (yrpg_ebgt_saleteam != null) {
            param.put("saleTeam", yrpg_ebgt_saleteam);
        }

        DynamicObject bgtOrg = (DynamicObject) this.getModel().getValue("yrpg_ebgt_org");
        if (bgtOrg != null) {
            param.put("org", bgtOrg);
        }

        // 分录实体和对应的行值传到费用调整移动端单据编辑界面
        int row = evt.getRow();
        // The row index travels with the row so closedCallBack can tell which row to overwrite
        // when the child returns "row".
        DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", row);
        Map<String, Object> rowEntry = new HashMap<>();
        rowEntry.put("row", row);
        rowEntry.put("entry", entry);
        param.put("parentParam", rowEntry);

        MobileBillShowParameter billShowParameter = new MobileBillShowParameter();
        billShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        billShowParameter.setFormId("yrpg_expenseajustmobile");
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "yrpg_expenseajustmobile"));
        billShowParameter.setCustomParams(param);
        // Permission checking is waived for the child form only on the edit path.
        billShowParameter.setHasRight(true);
        this.getView().showForm(billShowParameter);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Anything closing with another action id, or returning no data, leaves the entry
        // untouched.
        if ("yrpg_expenseajustmobile".equals(event.getActionId()) && event.getReturnData() != null) {
            Map<String, Object> returnData1 = (Map<String, Object>) event.getReturnData();

            // "isNewEntry" chooses between appending every returned row and overwriting one
            // existing row.
            Boolean isNewEntry = (Boolean) returnData1.get("isNewEntry");

            if (isNewEntry) {
                /**
                 *  新增分录行
                 */
                DynamicObjectCollection returnData = (DynamicObjectCollection) returnData1.get("entry");
                // One "newentry" operation runs per returned row, so the entry grows by exactly
                // the returned count.
                for (int i = 0; i < returnData.size(); i++) {
                    this.getView().invokeOperation("newentry");
                }
                DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
                // The start index assumes the new blank rows are the last ones; e.g. 3 existing
                // plus 2 returned gives 5 rows and i = 5 - 2 = 3, so the returned rows fill rows 3
                // and 4.
                int i = entry.size() - returnData.size();
                for (DynamicObject returnDatum : returnData) {
                    DynamicObject entryNew = entry.get(i);
                    // The same thirteen fields are copied here and in the update branch, so a
                    // field added to one branch must be added to the other.
                    entryNew.set("yrpg_ebgt_person", returnDatum.get("yrpg_ebgt_person"));
                    entryNew.set("yrpg_ebgt_expense", returnDatum.get("yrpg_ebgt_expense"));
                    entryNew.set("yrpg_commerce_course", returnDatum.get("yrpg_commerce_course"));
                    entryNew.set("yrpg_ebgt_cust", returnDatum.get("yrpg_ebgt_cust"));
                    entryNew.set("yrpg_goods", returnDatum.get("yrpg_goods"));
                    entryNew.set("yrpg_ebgt_hperiod", returnDatum.get("yrpg_ebgt_hperiod"));
                    entryNew.set("yrpg_ebgt_sxeriod", returnDatum.get("yrpg_ebgt_sxeriod"));
                    entryNew.set("yrpg_ebgt_jhplanamount", returnDatum.get("yrpg_ebgt_jhplanamount"));
                    entryNew.set("yrpg_ebgt_planamount", returnDatum.get("yrpg_ebgt_planamount"));
                    entryNew.set("yrpg_ebgt_applyamount", returnDatum.get("yrpg_ebgt_applyamount"));
                    entryNew.set("yrpg_ebgt_amount", returnDatum.get("yrpg_ebgt_amount"));
                    entryNew.set("yrpg_ebgt_afteramount", returnDatum.get("yrpg_ebgt_afteramount"));
                    entryNew.set("yrpg_ebgt_remark", returnDatum.get("yrpg_ebgt_remark"));
                    i++;
                }
            } else {
                /**
                 *  更新当前分录行
                 */
                // 仅支持单个分录修改
                int returnRow = (int) returnData1.get("row");
                DynamicObject currentEntry = this.getModel().getEntryRowEntity("entryentity", returnRow);
                DynamicObjectCollection entryReturn = (DynamicObjectCollection) returnData1.get("entry");
                if (entryReturn.size() != 0) {
                    currentEntry.set("yrpg_ebgt_person", entryReturn.get(0).get("yrpg_ebgt_person"));
                    currentEntry.set("yrpg_ebgt_expense", entryReturn.get(0).get("yrpg_ebgt_expense"));
                    currentEntry.set("yrpg_commerce_course", entryReturn.get(0).get("yrpg_commerce_course"));
                    currentEntry.set("yrpg_ebgt_cust", entryReturn.get(0).get("yrpg_ebgt_cust"));
                    currentEntry.set("yrpg_goods", entryReturn.get(0).get("yrpg_goods"));
                    currentEntry.set("yrpg_ebgt_hperiod", entryReturn.get(0).get("yrpg_ebgt_hperiod"));
                    currentEntry.set("yrpg_ebgt_sxeriod", entryReturn.get(0).get("yrpg_ebgt_sxeriod"));
                    currentEntry.set("yrpg_ebgt_jhplanamount", entryReturn.get(0).get("yrpg_ebgt_jhplanamount"));
                    currentEntry.set("yrpg_ebgt_planamount", entryReturn.get(0).get("yrpg_ebgt_planamount"));
                    currentEntry.set("yrpg_ebgt_applyamount", entryReturn.get(0).get("yrpg_ebgt_applyamount"));
                    currentEntry.set("yrpg_ebgt_amount", entryReturn.get(0).get("yrpg_ebgt_amount"));
                    currentEntry.set("yrpg_ebgt_afteramount", entryReturn.get(0).get("yrpg_ebgt_afteramount"));
                    currentEntry.set("yrpg_ebgt_remark", entryReturn.get(0).get("yrpg_ebgt_remark"));
                }
                // The authenticity field is refreshed only after an update, not after an append.
                this.getView().updateView("yrpg_ebgt_authenticity");
            }
            // Values were set directly on the row objects rather than through the model's
            // setValue, so the card entry is refreshed explicitly to show them.
            this.getView().updateView("entryentity");

            int accountEntrySize = this.getModel().getEntryRowCount("entryentity");
            IFormView view = this.getView();
            EbgtKeyVisibleControl control = new EbgtKeyVisibleControl(view);
            // Whatever mode the card was in, it returns to normal mode after the child closes.
            doneVisible();
            // 分录为空时执行
            if (accountEntrySize == 0) {
                // With no rows left, the detail section and the card are hidden while add, save
                // and submit stay visible.
                view.setVisible(false, "yrpg_adjustdetails");
                view.setVisible(false, "entryentity");
                view.setVisible(true, "btn_expense_add");
                view.setVisible(true, "btn_save");
                view.setVisible(true, "btn_submit");
            } else {
                // With rows present, the done label is hidden and save and submit are shown
                // through the helper, whose refreshView runs after both branches.
                control.setFalse("label_expense_done");
                control.setTrue("btn_save", "btn_submit");
                view.setVisible(true, "entryentity");
                view.setVisible(true, "btn_expense_add");
                CardEntry cardEntry = (CardEntry) view.getControl("entryentity");
                // The loop covers every row, including rows just appended, so none shows a delete
                // image.
                for (int j = 0; j < accountEntrySize; j++) {
                    cardEntry.setChildVisible(false, j, "image_expense_delete");
                }
            }
            control.refreshView();
        }
    }

    /**
     * Normal mode: only the delete label is shown; deleteVisible is its exact inverse.
     */
    private void doneVisible() {
        this.getView().setVisible(true, "label_expense_delete");
        this.getView().setVisible(false, "label_expense_done");
    }

    private void deleteVisible() {
        this.getView().setVisible(false, "label_expense_delete");
        this.getView().setVisible(true, "label_expense_done");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new bill starts in normal mode and gets its default office from the planner.
        super.afterCreateNewData(e);

        hideImage();

        setOfficeByDefault();
    }

    /**
     * 大区默认值
     */
    private void setOfficeByDefault() {
        /**
         * 申报人=》人员基础资料》任职信息（非兼职）》部门
         * 按部门名称查找行政组织，再按其编码查找业务组织作为办事处
         */
        DynamicObject applier = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_planner");
        // Without a planner the office keeps whatever value it already had, and no lookup failure
        // raises an error on this path.
        if (applier != null) {
            QFilter qFilter = new QFilter("number", "=", applier.getString("number"));
            QFilter enableQFilter=new QFilter("enable","=",true);
            // The query asks for enabled users with a non-part-time position, and the loop still
            // checks ispartjob on each loaded position row.
            QFilter isPartJobQFilter = new QFilter("entryentity.ispartjob", "=", Boolean.FALSE);
            DynamicObject userDynamicObjects = BusinessDataServiceHelper.loadSingle("bos_user",
                    "entryentity.dpt,entryentity.ispartjob",
                    new QFilter[]{qFilter,isPartJobQFilter,enableQFilter});
            if (userDynamicObjects != null) {
                DynamicObjectCollection entryentity = userDynamicObjects.getDynamicObjectCollection("entryentity");
                if (entryentity != null) {
                    // Each qualifying position overwrites the office, so when several match, the
                    // last one in the collection wins.
                    for (DynamicObject entryentityDynamicObject : entryentity) {
                        DynamicObject dpt = entryentityDynamicObject.getDynamicObject("dpt");
                        if (dpt != null && !entryentityDynamicObject.getBoolean("ispartjob")) {
                            // The department is matched to an admin org by name only, and the
                            // business org is then found by that admin org's number.
                            QFilter partNameQFilter = new QFilter("name", "=", dpt.getString("name"));
                            DynamicObject adminOrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_adminorg",
                                    "number,name",
                                    new QFilter[]{partNameQFilter});
                            if (adminOrgDynamicObject != null) {
                                DynamicObject OrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_org",
                                        "id,number,name",
                                        new QFilter[]{new QFilter("number", "=", adminOrgDynamicObject.get("number").toString())});
                                if (OrgDynamicObject != null) {
                                    this.getView().getModel().setValue("yrpg_office",
                                            OrgDynamicObject.getLong("id"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives every entry row whose primary key is 0 a freshly generated id, taking ids[i] for row
     * i; e.g. with 3 rows where only row 2 has id 0, row 2 gets ids[2] and the other two ids go
     * unused.
     */
    protected void setAndGetSelectedRowEntryId() {
        //获取分录行数据包
        DynamicObjectCollection expenceEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        //生成分录id
        long[] ids = ORM.create().genLongIds(getView().getEntityId(), expenceEntry.size());
        for (int i = 0; i < expenceEntry.size(); i++) {
            DynamicObject entryEntity = expenceEntry.get(i);
            //获取分录id
            Long entryId = (Long) entryEntity.getPkValue();
            // A primary key of 0 is treated as "no id yet"; rows holding any other value keep it.
            if (Objects.equals(entryId, 0L)) {
                entryEntity.set("id", ids[i]);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Each data bind, including after a refresh or reload, resets the card to normal mode.
        super.afterBindData(e);

        hideImage();
    }

    /**
     * 隐藏image_expense_delete
     */
    private void hideImage() {
        // Restores the labels first, then hides the delete image on each row of the model's
        // current entry.
        this.doneVisible();
        CardEntry metaEntry = (CardEntry) this.getControl("entryentity");
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entry.size(); i++) {
            metaEntry.setChildVisible(false, i, "image_expense_delete");
        }
    }
}
