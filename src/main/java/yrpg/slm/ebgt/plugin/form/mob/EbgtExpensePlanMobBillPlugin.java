/*
 * Drives a mobile expense-plan bill whose card entry "entryentity" is edited in a floating child
 * form "yrpg_ex_plan_entry". The add button opens that form empty, and a row click opens it with
 * the row and its index. closedCallBack then writes the returned rows back, either appending new
 * rows or overwriting the clicked one. The delete and done labels swap with each other and show or
 * hide each row's delete image, and hideImage resets that state after binding, on new data and on
 * save or submit. Changing the sales team, or creating new data, fills the office field
 * "yrpg_ebgt_dtoffice" by looking up the planner's user record.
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

import yrpg.slm.ebgt.plugin.form.mob.utils.EbgtKeyVisibleControl;

/**
 * 经费预算申请单
 */
public class EbgtExpensePlanMobBillPlugin extends AbstractMobBillPlugIn implements RowClickEventListener, ClickListener {
    /**
     * Listens for clicks on the add button, both labels, the row delete image and the save and
     * submit buttons. The row-click listener is added only when the form has an "entryentity"
     * control, so a layout without it opens no row editor.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_expense_add", "label_expense_delete", "label_expense_done", "image_expense_delete", "yrpg_save", "yrpg_submit");
        AbstractGrid entryentity = (AbstractGrid) this.getView().getControl("entryentity");
        if (entryentity != null) {
            entryentity.addRowClickListener(this);
        }
    }

    /**
     * Dispatches on the clicked control's key; any other key does nothing.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if ("btn_expense_add".equals(source.getKey())) {
            // Passes the current sales team and budget org to the child form under "saleTeam" and
            // "costCompany"; either key is left out when its field is empty, so the child must
            // handle a missing key.
            Map<String, Object> param = new HashMap<>();
            DynamicObject yrpg_ebgt_saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
            if (yrpg_ebgt_saleteam != null) {
                param.put("saleTeam", yrpg_ebgt_saleteam);
            }
            DynamicObject bgtOrg = (DynamicObject) this.getModel().getValue("yrpg_ebgt_org");
            if (bgtOrg != null) {
                param.put("costCompany", bgtOrg);
            }
            MobileBillShowParameter billShowParameter = new MobileBillShowParameter();
            billShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            billShowParameter.setFormId("yrpg_ex_plan_entry");
            billShowParameter.setCustomParams(param);
            // The action id "yrpg_ex_plan_entry" is what closedCallBack checks, so this form's
            // result comes back there; with no "parentParam" in the map, this call is the add
            // case.
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "yrpg_ex_plan_entry"));
            this.getView().showForm(billShowParameter);
        } else if ("label_expense_delete".equals(source.getKey())) {
            // Enters delete mode: the labels swap, then the delete image is shown on every current
            // row.
            this.deleteVisible();
            CardEntry accountCard = (CardEntry) this.getView().getControl("entryentity");
            int accountEntrySize = this.getModel().getEntryRowCount("entryentity");
            for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
                accountCard.setChildVisible(true, rowIndex, new String[]{"image_expense_delete"});
            }
        } else if ("label_expense_done".equals(source.getKey())) {
            // Leaves delete mode and hides the delete image on every row again.
            this.doneVisible();
            CardEntry accountCard = (CardEntry) this.getView().getControl("entryentity");
            int accountEntrySize = this.getModel().getEntryRowCount("entryentity");
            for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
                accountCard.setChildVisible(false, rowIndex, new String[]{"image_expense_delete"});
            }
        } else if ("image_expense_delete".equals(source.getKey())) {
            // Re-renders the entry grid so the cards match the model's current rows.
            this.getView().updateView("entryentity");
        } else if ("yrpg_save".equals(source.getKey())) {
            // Save and submit both reset the labels and the row images to normal mode.
            this.hideImage();
        } else if ("yrpg_submit".equals(source.getKey())) {
            this.hideImage();
        }
    }

    /**
     * Handles only the sales team field. For a team whose number is "01", the office comes from
     * the planner's management organization. Any other team, or no team, uses the planner's
     * primary department through setOfficeByDefault.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if (StringUtils.equals("yrpg_ebgt_saleteam", fieldKey)) {
            String saleTeamNumber = null;
            DynamicObject yrpg_ebgt_saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
            if (yrpg_ebgt_saleteam != null) {
                saleTeamNumber = yrpg_ebgt_saleteam.getString("number");
            }
            // A cleared team leaves saleTeamNumber null, which falls into the default branch.
            if ("01".equals(saleTeamNumber)) {
                DynamicObject planner = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_planner");
                // With no planner chosen, the office is left as it is.
                if (planner != null) {
                    QFilter qFilter = new QFilter("number", "=", planner.getString("number"));
                    QFilter enableQFilter = new QFilter("enable", "=", true);
                    // Loads only "managementorg" for the enabled user whose number equals the
                    // planner's. A missing user or an empty field throws a business error, so the
                    // office is not set and the user sees the message.
                    DynamicObject userObject = BusinessDataServiceHelper.loadSingle("bos_user", "managementorg", new QFilter[]{qFilter, enableQFilter});
                    if (userObject == null) {
                        throw new KDBizException("请先维护该申请人的人员基础资料");
                    }
                    DynamicObject dpt = userObject.getDynamicObject("managementorg");
                    if (dpt == null) {
                        throw new KDBizException("请先维护该申请人的人员基础资料中管理组织字段");
                    }
                    this.getView().getModel().setValue("yrpg_ebgt_dtoffice", dpt.getLong("id"));
                }
            } else {
                this.setOfficeByDefault();
            }
        }
    }

    /**
     * Opens the clicked row in the same child form as the add button. The parameters also carry
     * "parentParam", a map with the row index and the row object, so closedCallBack can write the
     * edit back to that index.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // Gives any row still without a primary key a generated id before the row object is handed
        // to the child form.
        this.setAndGetSelectedRowEntryId();
        // Clicking a row ends delete mode.
        this.doneVisible();
        Map<String, Object> param = new HashMap<>();
        DynamicObject yrpg_ebgt_saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
        if (yrpg_ebgt_saleteam != null) {
            param.put("saleTeam", yrpg_ebgt_saleteam);
        }
        DynamicObject bgtOrg = (DynamicObject) this.getModel().getValue("yrpg_ebgt_org");
        if (bgtOrg != null) {
            param.put("costCompany", bgtOrg);
        }
        int row = evt.getRow();
        DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", row);
        Map<String, Object> rowEntry = new HashMap<>();
        rowEntry.put("row", row);
        rowEntry.put("entry", entry);
        param.put("parentParam", rowEntry);
        MobileBillShowParameter billShowParameter = new MobileBillShowParameter();
        billShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        billShowParameter.setFormId("yrpg_ex_plan_entry");
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "yrpg_ex_plan_entry"));
        billShowParameter.setCustomParams(param);
        billShowParameter.setHasRight(true);
        this.getView().showForm(billShowParameter);
    }

    /**
     * Reads the child's return map, where "isNewEntry" chooses between appending and overwriting,
     * "entry" holds the rows and "row" is the edited index. A null return leaves the bill
     * unchanged, but the visibility reset below still runs for any non-null return.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("yrpg_ex_plan_entry".equals(event.getActionId())) {
            if (event.getReturnData() != null) {
                Map<String, Object> returnMap = (Map<String, Object>) event.getReturnData();
                Boolean isNewEntry = (Boolean) returnMap.get("isNewEntry");
                if (isNewEntry) {
                    DynamicObjectCollection returnData = (DynamicObjectCollection) returnMap.get("entry");
                    // Runs "newentry" once per returned row, which appends blank rows at the end
                    // of the entry.
                    for (int i = 0; i < returnData.size(); i++) {
                        this.getView().invokeOperation("newentry");
                    }
                    DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
                    // The new rows are the last ones, so filling starts at size minus the returned
                    // count. For example, 3 existing rows plus 2 returned give 5 rows, and rows 3
                    // and 4 are filled.
                    int i = entry.size() - returnData.size();
                    for (DynamicObject returnDatum : returnData) {
                        DynamicObject entryNew = entry.get(i);
                        // The same nine fields are copied here and in the edit branch below; a
                        // field added to the child form must be copied in both places.
                        entryNew.set("yrpg_ebgt_person", returnDatum.get("yrpg_ebgt_person"));
                        entryNew.set("yrpg_ebgt_expense", returnDatum.get("yrpg_ebgt_expense"));
                        entryNew.set("yrpg_commerce_course", returnDatum.get("yrpg_commerce_course"));
                        entryNew.set("yrpg_flbgtorg", returnDatum.get("yrpg_flbgtorg"));
                        entryNew.set("yrpg_ebgt_jhplanamount", returnDatum.get("yrpg_ebgt_jhplanamount"));
                        entryNew.set("yrpg_ebgt_planamount", returnDatum.get("yrpg_ebgt_planamount"));
                        entryNew.set("yrpg_ebgt_hperiod", returnDatum.get("yrpg_ebgt_hperiod"));
                        entryNew.set("yrpg_ebgt_sxeriod", returnDatum.get("yrpg_ebgt_sxeriod"));
                        entryNew.set("yrpg_ebgt_remark", returnDatum.get("yrpg_ebgt_remark"));
                        i++;
                    }
                } else {
                    // "row" is the index that entryRowClick sent out in "parentParam", so it
                    // points to the clicked row if the entry has not changed since.
                    int returnRow = (int) returnMap.get("row");
                    DynamicObject currentEntry = this.getModel().getEntryRowEntity("entryentity", returnRow);
                    DynamicObjectCollection entryReturn = (DynamicObjectCollection) returnMap.get("entry");
                    // Only the first returned row is used, and an empty collection leaves the row
                    // unchanged.
                    if (entryReturn.size() != 0) {
                        currentEntry.set("yrpg_ebgt_person", entryReturn.get(0).get("yrpg_ebgt_person"));
                        currentEntry.set("yrpg_ebgt_expense", entryReturn.get(0).get("yrpg_ebgt_expense"));
                        currentEntry.set("yrpg_commerce_course", entryReturn.get(0).get("yrpg_commerce_course"));
                        currentEntry.set("yrpg_flbgtorg", entryReturn.get(0).get("yrpg_flbgtorg"));
                        currentEntry.set("yrpg_ebgt_jhplanamount", entryReturn.get(0).get("yrpg_ebgt_jhplanamount"));
                        currentEntry.set("yrpg_ebgt_planamount", entryReturn.get(0).get("yrpg_ebgt_planamount"));
                        currentEntry.set("yrpg_ebgt_hperiod", entryReturn.get(0).get("yrpg_ebgt_hperiod"));
                        currentEntry.set("yrpg_ebgt_sxeriod", entryReturn.get(0).get("yrpg_ebgt_sxeriod"));
                        currentEntry.set("yrpg_ebgt_remark", entryReturn.get(0).get("yrpg_ebgt_remark"));
                    }
                    this.getView().updateView("yrpg_ebgt_authenticity");
                }
                // Values were set straight on the row objects, so the grid is re-rendered to show
                // them.
                this.getView().updateView("entryentity");
                int accountEntrySize = this.getModel().getEntryRowCount("entryentity");
                IFormView view = this.getView();
                EbgtKeyVisibleControl control = new EbgtKeyVisibleControl(view);
                this.doneVisible();
                // With no rows, the entry and its flex panel are hidden, leaving only the add,
                // save and submit buttons. Otherwise the entry is shown, the done label is hidden
                // and every row's delete image is hidden.
                if (accountEntrySize == 0) {
                    view.setVisible(false, new String[]{"expenseflex"});
                    view.setVisible(false, new String[]{"entryentity"});
                    view.setVisible(true, new String[]{"btn_expense_add"});
                    view.setVisible(true, new String[]{"btn_save"});
                    view.setVisible(true, new String[]{"btn_submit"});
                } else {
                    control.setFalse("label_expense_done");
                    control.setTrue("btn_save", "btn_submit");
                    view.setVisible(true, new String[]{"entryentity"});
                    view.setVisible(true, new String[]{"btn_expense_add"});
                    CardEntry cardEntry = (CardEntry) view.getControl("entryentity");
                    for (int j = 0; j < accountEntrySize; j++) {
                        cardEntry.setChildVisible(false, j, new String[]{"image_expense_delete"});
                    }
                }
                control.refreshView();
            }
        }
    }

    /**
     * Normal mode shows the delete label and hides the done label; deleteVisible does the
     * opposite, so these helpers never show both labels together.
     */
    private void doneVisible() {
        this.getView().setVisible(true, new String[]{"label_expense_delete"});
        this.getView().setVisible(false, new String[]{"label_expense_done"});
    }

    private void deleteVisible() {
        this.getView().setVisible(false, new String[]{"label_expense_delete"});
        this.getView().setVisible(true, new String[]{"label_expense_done"});
    }

    /**
     * A new bill starts in normal mode, with its office filled from the planner's default
     * department.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.hideImage();
        this.setOfficeByDefault();
    }

    /**
     * Finds the office in three lookups. First comes the planner's enabled user with its
     * non-part-time department rows, then the admin org whose name matches the department, then
     * the org with that admin org's number, whose id becomes the office. A lookup that finds
     * nothing leaves the office unchanged. If several rows qualify, each one sets the field and
     * the last one found wins.
     */
    private void setOfficeByDefault() {
        DynamicObject planner = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_planner");
        if (planner != null) {
            QFilter qFilter = new QFilter("number", "=", planner.getString("number"));
            QFilter enableQFilter = new QFilter("enable", "=", true);
            QFilter isPartJobQFilter = new QFilter("entryentity.ispartjob", "=", "0");
            DynamicObject userObject = BusinessDataServiceHelper.loadSingle("bos_user", "entryentity.dpt,entryentity.ispartjob", new QFilter[]{qFilter, isPartJobQFilter, enableQFilter});
            if (userObject != null) {
                DynamicObjectCollection entryentity = userObject.getDynamicObjectCollection("entryentity");
                if (entryentity != null) {
                    for (DynamicObject entryentityDynamicObject : entryentity) {
                        DynamicObject dpt = entryentityDynamicObject.getDynamicObject("dpt");
                        // The query filter selects the user, so each row's part-time flag is
                        // checked again here to skip part-time posts.
                        if (dpt != null && !entryentityDynamicObject.getBoolean("ispartjob")) {
                            QFilter partNameQFilter = new QFilter("name", "=", dpt.getString("name"));
                            DynamicObject adminOrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_adminorg", "number,name", new QFilter[]{partNameQFilter});
                            if (adminOrgDynamicObject != null) {
                                DynamicObject orgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", adminOrgDynamicObject.get("number").toString())});
                                if (orgDynamicObject != null) {
                                    this.getView().getModel().setValue("yrpg_ebgt_dtoffice", orgDynamicObject.getLong("id"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets generated ids on entry rows whose primary key is still 0. One id is requested per row
     * and used by row position, so rows that already have an id leave their slot unused.
     */
    protected void setAndGetSelectedRowEntryId() {
        DynamicObjectCollection expenceEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        long[] ids = ORM.create().genLongIds(this.getView().getEntityId(), expenceEntry.size());
        for (int i = 0; i < expenceEntry.size(); i++) {
            DynamicObject entryEntity = expenceEntry.get(i);
            Long entryId = (Long) entryEntity.getPkValue();
            if (Objects.equals(entryId, 0L)) {
                entryEntity.set("id", ids[i]);
            }
        }
    }

    /**
     * Every time data binds to the view, delete mode is reset so the row images start hidden.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.hideImage();
    }

    /**
     * Resets to normal mode and hides the delete image on the entry's rows.
     */
    private void hideImage() {
        this.doneVisible();
        CardEntry metaEntry = (CardEntry) this.getControl("entryentity");
        DynamicObjectCollection entry = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i <= entry.size(); i++) {
            metaEntry.setChildVisible(false, i, new String[]{"image_expense_delete"});
        }
    }
}
