/*
 * Manages the mobile card entry "yrpg_ebgt_authenticity", whose rows are added or edited in the
 * floating form "yrpg_ebgt_application_app" and copied back when that form closes. Clicking the
 * add button or a row opens that form with the sale team, organization and applier as custom
 * parameters. closedCallBack writes the returned rows into the entry, calls setJhhdamount to
 * recompute totals on the "yrpg_plan_mxassociation" rows, and resets button and icon visibility.
 * The delete and done labels toggle a per-row delete icon. The office field "yrpg_ebgt_dtoffice"
 * is derived from the applier's user record. All shared state lives in the form model and view;
 * the class keeps no fields.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yrpg.slm.ebgt.plugin.form.mob.utils.EbgtKeyVisibleControl;

/**
 * Implements both listener interfaces so that registerListener can register this instance for
 * button clicks and for row clicks on the card entry.
 */
public class EbgtApplicationtMobBillPlugin extends AbstractMobBillPlugIn implements RowClickEventListener, ClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these six keys reach click; "yrpg_save" and "yrpg_submit" are listened to only so
        // the delete icons can be hidden before saving or submitting.
        this.addClickListeners("btn_expense_add", "label_expense_delete", "label_expense_done", "image_expense_delete", "yrpg_save", "yrpg_submit");
        AbstractGrid entryentity = this.getView().getControl("yrpg_ebgt_authenticity");
        // The entry control is looked up by key and may be absent from the layout, so the row
        // listener is added only when it exists.
        if (entryentity != null) {
            entryentity.addRowClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        // Dispatches on the clicked control's key; a key not listed here falls through with no
        // effect.
        if ("btn_expense_add".equals(source.getKey())) {
            // Only non-null header values are put, so the opened form must cope with missing keys;
            // the applier is passed as its id, while the sale team and organization are passed as
            // whole objects.
            Map<String, Object> param = new HashMap<>();
            DynamicObject yrpg_ebgt_saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
            if (yrpg_ebgt_saleteam != null) {
                param.put("saleTeam", yrpg_ebgt_saleteam);
            }
            DynamicObject bgtOrg = (DynamicObject) this.getModel().getValue("yrpg_provorg");
            if (bgtOrg != null) {
                param.put("org", bgtOrg);
            }
            DynamicObject applier = (DynamicObject) this.getModel().getValue("yrpg_ebgt_applier");
            if (applier != null) {
                param.put("applier", applier.get("id"));
            }
            MobileBillShowParameter billShowParameter = new MobileBillShowParameter();
            billShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            billShowParameter.setFormId("yrpg_ebgt_application_app");
            billShowParameter.setCustomParams(param);
            // The action id must match the one checked in closedCallBack, otherwise the returned
            // rows are ignored.
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "yrpg_ebgt_application_app"));
            this.getView().showForm(billShowParameter);
        } else if ("label_expense_delete".equals(source.getKey())) {
            // Enters delete mode: the done label replaces the delete label, and every card row
            // shows its delete icon.
            this.deleteVisible();
            CardEntry accountCard = this.getView().getControl("yrpg_ebgt_authenticity");
            int accountEntrySize = this.getModel().getEntryRowCount("yrpg_ebgt_authenticity");
            for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
                accountCard.setChildVisible(true, rowIndex, "image_expense_delete");
            }
        } else if ("label_expense_done".equals(source.getKey())) {
            // Leaves delete mode by reversing the label swap and hiding the delete icon on every
            // row.
            this.doneVisible();
            CardEntry accountCard = this.getView().getControl("yrpg_ebgt_authenticity");
            int accountEntrySize = this.getModel().getEntryRowCount("yrpg_ebgt_authenticity");
            for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
                accountCard.setChildVisible(false, rowIndex, "image_expense_delete");
            }
        } else if ("image_expense_delete".equals(source.getKey())) {
            // This branch only refreshes the entry; totals are recomputed in afterDeleteRow once a
            // row of this entry is actually removed.
            this.getView().updateView("yrpg_ebgt_authenticity");
        } else if ("yrpg_save".equals(source.getKey())) {
            this.hideImage();
        } else if ("yrpg_submit".equals(source.getKey())) {
            this.hideImage();
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Only removing a row from this entry changes the per-plan sums, so deletions from other
        // entries are ignored.
        if ("yrpg_ebgt_authenticity".equals(e.getEntryProp().getName())) {
            this.setJhhdamount();
        }
    }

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
            // Comparing from the literal side handles a null number, so a cleared sale team takes
            // the else branch and falls back to setOfficeByDefault.
            if ("01".equals(saleTeamNumber)) {
                DynamicObject planner = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_applier");
                if (planner != null) {
                    QFilter qFilter = new QFilter("number", "=", planner.getString("number"));
                    QFilter enableQFilter = new QFilter("enable", "=", true);
                    // Loads only the "managementorg" property of the enabled user whose number
                    // equals the applier's number; a null result means no such user exists.
                    DynamicObject userDynamicObjects = BusinessDataServiceHelper.loadSingle("bos_user", "managementorg", new QFilter[]{qFilter, enableQFilter});
                    if (userDynamicObjects == null) {
                        // Throwing aborts this change handling and shows the message, which asks
                        // the user to maintain the applicant's personnel master data; the next
                        // exception asks for its management organization field.
                        throw new KDBizException("请先维护该申请人的人员基础资料");
                    } else {
                        DynamicObject dpt = userDynamicObjects.getDynamicObject("managementorg");
                        if (dpt == null) {
                            throw new KDBizException("请先维护该申请人的人员基础资料中管理组织字段");
                        }
                        // For sale team "01" the office is the user's management organization,
                        // stored by id.
                        this.getView().getModel().setValue("yrpg_ebgt_dtoffice", dpt.getLong("id"));
                    }
                }
            } else {
                this.setOfficeByDefault();
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // Gives every unsaved row a generated id before the row object is handed to the edit form,
        // so the entry passed out never carries a zero id.
        this.setAndGetSelectedRowEntryId();
        // Clicking a row leaves delete mode.
        this.doneVisible();
        Map<String, Object> param = new HashMap<>();
        DynamicObject yrpg_ebgt_saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
        if (yrpg_ebgt_saleteam != null) {
            param.put("saleTeam", yrpg_ebgt_saleteam);
        }
        DynamicObject bgtOrg = (DynamicObject) this.getModel().getValue("yrpg_provorg");
        if (bgtOrg != null) {
            param.put("org", bgtOrg);
        }
        DynamicObject applier = (DynamicObject) this.getModel().getValue("yrpg_ebgt_applier");
        if (applier != null) {
            param.put("applier", applier.get("id"));
        }
        int row = evt.getRow();
        DynamicObject entry = this.getModel().getEntryRowEntity("yrpg_ebgt_authenticity", row);

        // "parentParam" carries the clicked row's index and entity; when an existing row is
        // returned, the result must include "row" so closedCallBack can write into that same
        // position.
        Map<String, Object> rowEntry = new HashMap<>();
        rowEntry.put("row", row);
        rowEntry.put("entry", entry);
        param.put("parentParam", rowEntry);

        MobileBillShowParameter billShowParameter = new MobileBillShowParameter();
        billShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        billShowParameter.setFormId("yrpg_ebgt_application_app");
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "yrpg_ebgt_application_app"));
        billShowParameter.setCustomParams(param);
        billShowParameter.setHasRight(true);
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The return data is expected to be a map with a Boolean "isNewEntry", a
        // DynamicObjectCollection "entry" and, for edits, an int "row"; a null return data changes
        // nothing.
        super.closedCallBack(event);
        if ("yrpg_ebgt_application_app".equals(event.getActionId())) {
            if (event.getReturnData() != null) {
                Map<String, Object> returnMap = (Map<String, Object>) event.getReturnData();
                Boolean isNewEntry = (Boolean) returnMap.get("isNewEntry");
                if (isNewEntry) {
                    DynamicObjectCollection returnData = (DynamicObjectCollection) returnMap.get("entry");
                    // The "newentry" operation appends one blank row per returned row; the rows
                    // are filled afterwards by index.
                    for (int i = 0; i < returnData.size(); i++) {
                        this.getView().invokeOperation("newentry");
                    }
                    DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
                    // Index of the first appended row; for example, with 3 existing rows and 2
                    // returned, the entry grows to 5 and rows 3 and 4 are filled.
                    int i = entry.size() - returnData.size();
                    for (DynamicObject returnDatum : returnData) {
                        DynamicObject entryNew = entry.get(i);
                        // The same twenty fields are copied in all three copy blocks of this
                        // method, so a new field must be added to each of them.
                        entryNew.set("yrpg_ebgt_realcostelem1", returnDatum.get("yrpg_ebgt_realcostelem1"));
                        entryNew.set("yrpg_commerce_course", returnDatum.get("yrpg_commerce_course"));
                        entryNew.set("yrpg_ebgt_person", returnDatum.get("yrpg_ebgt_person"));
                        entryNew.set("yrpg_ebgt_realexpamount", returnDatum.get("yrpg_ebgt_realexpamount"));
                        entryNew.set("yrpg_ebgt_srealexpamount", returnDatum.get("yrpg_ebgt_srealexpamount"));
                        entryNew.set("yrpg_ebgt_realhappendate", returnDatum.get("yrpg_ebgt_realhappendate"));
                        entryNew.set("yrpg_ebgt_busiperiod", returnDatum.get("yrpg_ebgt_busiperiod"));
                        entryNew.set("yrpg_ebgt_bxonway", returnDatum.get("yrpg_ebgt_bxonway"));
                        entryNew.set("yrpg_ebgt_realfinamount", returnDatum.get("yrpg_ebgt_realfinamount"));
                        entryNew.set("yrpg_ebgt_remainamount", returnDatum.get("yrpg_ebgt_remainamount"));
                        entryNew.set("yrpg_flbgtorg", returnDatum.get("yrpg_flbgtorg"));
                        entryNew.set("yrpg_lineremark", returnDatum.get("yrpg_lineremark"));
                        entryNew.set("yrpg_billstatusfield", returnDatum.get("yrpg_billstatusfield"));
                        entryNew.set("yrpg_ebgt_invoiceno", returnDatum.get("yrpg_ebgt_invoiceno"));
                        entryNew.set("yrpg_attachmentfield", returnDatum.get("yrpg_attachmentfield"));
                        entryNew.set("yrpg_clientdzw", returnDatum.get("yrpg_clientdzw"));
                        entryNew.set("yrpg_clientdw", returnDatum.get("yrpg_clientdw"));
                        entryNew.set("yrpg_ebgt_realclient", returnDatum.get("yrpg_ebgt_realclient"));
                        entryNew.set("yrpg_ebgt_planline", returnDatum.get("yrpg_ebgt_planline"));
                        entryNew.set("yrpg_ebgt_planid", returnDatum.get("yrpg_ebgt_planid"));
                        String planline = returnDatum.getString("yrpg_ebgt_planline");
                        String planid = returnDatum.getString("yrpg_ebgt_planid");
                        // setJhhdamount recomputes every association row over the whole entry, so
                        // calling it for any linked row refreshes all the sums.
                        if (planid != null && planline != null) {
                            this.setJhhdamount();
                        }
                        i++;
                    }
                } else {
                    // Edit branch: the first returned row overwrites the clicked row, and any
                    // further returned rows are appended after the last row.
                    int returnRow = (int) returnMap.get("row");
                    DynamicObject currentEntry = this.getModel().getEntryRowEntity("yrpg_ebgt_authenticity", returnRow);
                    DynamicObjectCollection entryReturn = (DynamicObjectCollection) returnMap.get("entry");
                    // An empty returned collection leaves the clicked row unchanged.
                    if (entryReturn.size() > 0) {
                        currentEntry.set("yrpg_ebgt_realcostelem1", entryReturn.get(0).get("yrpg_ebgt_realcostelem1"));
                        currentEntry.set("yrpg_commerce_course", entryReturn.get(0).get("yrpg_commerce_course"));
                        currentEntry.set("yrpg_ebgt_person", entryReturn.get(0).get("yrpg_ebgt_person"));
                        currentEntry.set("yrpg_ebgt_realexpamount", entryReturn.get(0).get("yrpg_ebgt_realexpamount"));
                        currentEntry.set("yrpg_ebgt_srealexpamount", entryReturn.get(0).get("yrpg_ebgt_srealexpamount"));
                        currentEntry.set("yrpg_ebgt_realhappendate", entryReturn.get(0).get("yrpg_ebgt_realhappendate"));
                        currentEntry.set("yrpg_ebgt_busiperiod", entryReturn.get(0).get("yrpg_ebgt_busiperiod"));
                        currentEntry.set("yrpg_ebgt_bxonway", entryReturn.get(0).get("yrpg_ebgt_bxonway"));
                        currentEntry.set("yrpg_ebgt_realfinamount", entryReturn.get(0).get("yrpg_ebgt_realfinamount"));
                        currentEntry.set("yrpg_ebgt_remainamount", entryReturn.get(0).get("yrpg_ebgt_remainamount"));
                        currentEntry.set("yrpg_flbgtorg", entryReturn.get(0).get("yrpg_flbgtorg"));
                        currentEntry.set("yrpg_lineremark", entryReturn.get(0).get("yrpg_lineremark"));
                        currentEntry.set("yrpg_billstatusfield", entryReturn.get(0).get("yrpg_billstatusfield"));
                        currentEntry.set("yrpg_ebgt_invoiceno", entryReturn.get(0).get("yrpg_ebgt_invoiceno"));
                        currentEntry.set("yrpg_attachmentfield", entryReturn.get(0).get("yrpg_attachmentfield"));
                        currentEntry.set("yrpg_clientdzw", entryReturn.get(0).get("yrpg_clientdzw"));
                        currentEntry.set("yrpg_clientdw", entryReturn.get(0).get("yrpg_clientdw"));
                        currentEntry.set("yrpg_ebgt_realclient", entryReturn.get(0).get("yrpg_ebgt_realclient"));
                        currentEntry.set("yrpg_ebgt_planline", entryReturn.get(0).get("yrpg_ebgt_planline"));
                        currentEntry.set("yrpg_ebgt_planid", entryReturn.get(0).get("yrpg_ebgt_planid"));
                        String planline1 = entryReturn.get(0).getString("yrpg_ebgt_planline");
                        String planid1 = entryReturn.get(0).getString("yrpg_ebgt_planid");
                        DynamicObjectCollection returnData = (DynamicObjectCollection) returnMap.get("entry");
                        // Starts at index 1 because index 0 already went into the clicked row; for
                        // example, 3 returned rows give one overwritten row and two appended rows,
                        // each filled as the last row right after its "newentry".
                        for (int j = 1; j < returnData.size(); j++) {
                            this.getView().invokeOperation("newentry");
                            DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
                            DynamicObject returnDatum = returnData.get(j);
                            DynamicObject entryNew = entry.get(entry.size() - 1);
                            entryNew.set("yrpg_ebgt_realcostelem1", returnDatum.get("yrpg_ebgt_realcostelem1"));
                            entryNew.set("yrpg_commerce_course", returnDatum.get("yrpg_commerce_course"));
                            entryNew.set("yrpg_ebgt_person", returnDatum.get("yrpg_ebgt_person"));
                            entryNew.set("yrpg_ebgt_realexpamount", returnDatum.get("yrpg_ebgt_realexpamount"));
                            entryNew.set("yrpg_ebgt_srealexpamount", returnDatum.get("yrpg_ebgt_srealexpamount"));
                            entryNew.set("yrpg_ebgt_realhappendate", returnDatum.get("yrpg_ebgt_realhappendate"));
                            entryNew.set("yrpg_ebgt_busiperiod", returnDatum.get("yrpg_ebgt_busiperiod"));
                            entryNew.set("yrpg_ebgt_bxonway", returnDatum.get("yrpg_ebgt_bxonway"));
                            entryNew.set("yrpg_ebgt_realfinamount", returnDatum.get("yrpg_ebgt_realfinamount"));
                            entryNew.set("yrpg_ebgt_remainamount", returnDatum.get("yrpg_ebgt_remainamount"));
                            entryNew.set("yrpg_flbgtorg", returnDatum.get("yrpg_flbgtorg"));
                            entryNew.set("yrpg_lineremark", returnDatum.get("yrpg_lineremark"));
                            entryNew.set("yrpg_billstatusfield", returnDatum.get("yrpg_billstatusfield"));
                            entryNew.set("yrpg_ebgt_invoiceno", returnDatum.get("yrpg_ebgt_invoiceno"));
                            entryNew.set("yrpg_attachmentfield", returnDatum.get("yrpg_attachmentfield"));
                            entryNew.set("yrpg_clientdzw", returnDatum.get("yrpg_clientdzw"));
                            entryNew.set("yrpg_clientdw", returnDatum.get("yrpg_clientdw"));
                            entryNew.set("yrpg_ebgt_realclient", returnDatum.get("yrpg_ebgt_realclient"));
                            entryNew.set("yrpg_ebgt_planline", returnDatum.get("yrpg_ebgt_planline"));
                            entryNew.set("yrpg_ebgt_planid", returnDatum.get("yrpg_ebgt_planid"));
                            // Only rows appended in the edit branch get "yrpg_mxsfgljh" set to
                            // true; rows added through the new-entry branch do not.
                            entryNew.set("yrpg_mxsfgljh", true);
                            String planline = returnDatum.getString("yrpg_ebgt_planline");
                            String planid = returnDatum.getString("yrpg_ebgt_planid");
                            if (planid != null && planline != null) {
                                this.setJhhdamount();
                            }
                        }
                        // Recomputes the sums for the overwritten row, after any appended rows
                        // have been processed.
                        if (planid1 != null && planline1 != null) {
                            this.setJhhdamount();
                        }
                    }
                    this.getView().updateView("yrpg_ebgt_authenticity");
                }
                this.getView().updateView("yrpg_ebgt_authenticity");
                // The row count after the changes decides which layout is shown below.
                int accountEntrySize = this.getModel().getEntryRowCount("yrpg_ebgt_authenticity");

                IFormView view = this.getView();
                EbgtKeyVisibleControl control = new EbgtKeyVisibleControl(view);

                this.doneVisible();
                // With no rows left, the entry and "yrpg_adjustdetails" are hidden, while the save
                // and submit buttons stay visible.
                if (accountEntrySize == 0) {
                    view.setVisible(false, "yrpg_adjustdetails");
                    view.setVisible(false, "yrpg_ebgt_authenticity");
                    DynamicObject yrpg_ebgt_saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
                    // In both layouts the add button stays hidden for sale team "01" and is shown
                    // for any other team.
                    if (yrpg_ebgt_saleteam != null && "01".equals(yrpg_ebgt_saleteam.getString("number"))) {
                        view.setVisible(false, "btn_expense_add");
                    } else {
                        view.setVisible(true, "btn_expense_add");
                    }
                    view.setVisible(true, "btn_save");
                    view.setVisible(true, "btn_submit");
                } else {
                    // These visibility changes go through EbgtKeyVisibleControl and are followed
                    // by its refreshView call at the end of the method.
                    control.setFalse("label_expense_done");
                    control.setTrue("btn_save", "btn_submit");
                    view.setVisible(true, "yrpg_ebgt_authenticity");
                    DynamicObject yrpg_ebgt_saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
                    if (yrpg_ebgt_saleteam != null && "01".equals(yrpg_ebgt_saleteam.getString("number"))) {
                        this.getView().setVisible(false, "btn_expense_add");
                    } else {
                        view.setVisible(true, "btn_expense_add");
                    }
                    CardEntry cardEntry = (CardEntry) view.getControl("yrpg_ebgt_authenticity");
                    // Rows added or edited here start without delete icons, which matches the
                    // doneVisible call above.
                    for (int j = 0; j < accountEntrySize; j++) {
                        cardEntry.setChildVisible(false, j, "image_expense_delete");
                    }
                }
                control.refreshView();
            }
        }
    }

    /**
     * Normal mode: the delete label is shown and the done label hidden; deleteVisible sets the
     * opposite, so exactly one of the two labels is visible after either call.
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
        super.afterCreateNewData(e);
        this.hideImage();
        DynamicObject yrpg_ebgt_saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
        if (yrpg_ebgt_saleteam != null && "01".equals(yrpg_ebgt_saleteam.getString("number"))) {
            this.getView().setVisible(false, "btn_expense_add");
        }
        this.setOfficeByDefault();
    }

    /**
     * Derives the office through a chain of lookups: the applier's number finds an enabled
     * bos_user, each of that user's main-job departments is matched by name to a bos_adminorg, and
     * that admin org's number finds a bos_org whose id is stored. Any lookup that returns null
     * leaves the office unchanged.
     */
    private void setOfficeByDefault() {
        DynamicObject applier = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_applier");
        if (applier != null) {
            QFilter qFilter = new QFilter("number", "=", applier.getString("number"));
            QFilter enableQFilter = new QFilter("enable", "=", true);
            QFilter isPartJobQFilter = new QFilter("entryentity.ispartjob", "=", false);
            DynamicObject userDynamicObjects = BusinessDataServiceHelper.loadSingle("bos_user", "entryentity.dpt,entryentity.ispartjob", new QFilter[]{qFilter, isPartJobQFilter, enableQFilter});
            if (userDynamicObjects != null) {
                DynamicObjectCollection entryentity = userDynamicObjects.getDynamicObjectCollection("entryentity");
                if (entryentity != null) {
                    // The loop does not stop at the first match, so when several main-job
                    // departments resolve, the last one wins; for example, with two such
                    // departments the office ends as the second one's organization.
                    for (DynamicObject entryentityDynamicObject : entryentity) {
                        DynamicObject dpt = entryentityDynamicObject.getDynamicObject("dpt");
                        // The part-time flag is checked again on each loaded row, so only main-job
                        // rows are used.
                        if (dpt != null && !entryentityDynamicObject.getBoolean("ispartjob")) {
                            QFilter partNameQFilter = new QFilter("name", "=", dpt.getString("name"));
                            DynamicObject adminOrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_adminorg", "number,name", new QFilter[]{partNameQFilter});
                            if (adminOrgDynamicObject != null) {
                                // The organization is matched by the admin org's number rather
                                // than by its name.
                                DynamicObject OrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name", new QFilter[]{new QFilter("number", "=", adminOrgDynamicObject.get("number").toString())});
                                if (OrgDynamicObject != null) {
                                    this.getView().getModel().setValue("yrpg_ebgt_dtoffice", OrgDynamicObject.getLong("id"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Generates as many ids as there are rows in one call and gives row i the id ids[i] only when
     * its primary key is 0; ids for rows that already have a key go unused.
     */
    protected void setAndGetSelectedRowEntryId() {
        DynamicObjectCollection expenceEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("yrpg_ebgt_authenticity");
        long[] ids = ORM.create().genLongIds(this.getView().getEntityId(), expenceEntry.size());
        for (int i = 0; i < expenceEntry.size(); i++) {
            DynamicObject entryEntity = expenceEntry.get(i);
            Long entryId = (Long) entryEntity.getPkValue();
            // Compares the boxed key with 0L, so a null key is not treated as unsaved.
            if (Objects.equals(entryId, 0L)) {
                entryEntity.set("id", ids[i]);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Each time data binds, sale team "01" only hides the add button and keeps the stored
        // office; any other team recomputes the office from the department.
        super.afterBindData(e);
        this.hideImage();
        DynamicObject yrpg_ebgt_saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
        if (yrpg_ebgt_saleteam != null && "01".equals(yrpg_ebgt_saleteam.getString("number"))) {
            this.getView().setVisible(false, "btn_expense_add");
        } else {
            this.setOfficeByDefault();
        }
    }

    /**
     * Always leaves delete mode, but hides the per-row delete icons only when the entry grid
     * reports at least one selected row; with no selection the icons stay as they are.
     */
    private void hideImage() {
        this.doneVisible();
        EntryGrid grid = (EntryGrid) this.getView().getControl("yrpg_ebgt_authenticity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length > 0) {
            CardEntry metaEntry = (CardEntry) grid;
            DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            for (int i = 0; i < entry.size(); i++) {
                metaEntry.setChildVisible(false, i, "image_expense_delete");
            }
        }
    }

    /**
     * For every association row, sums "yrpg_ebgt_realexpamount" and "yrpg_ebgt_srealexpamount"
     * over the entry rows with the same plan id and plan line. For example, two matching rows with
     * amounts 100 and 50 and other-company amounts 10 and 0 give 150 and 10. The work grows with
     * association rows times entry rows.
     */
    private void setJhhdamount() {
        //获取费用确认真实发生
        DynamicObjectCollection enticity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
        //获取抛转费用
        DynamicObjectCollection mxassEntry = this.getModel().getEntryEntity("yrpg_plan_mxassociation");

        for (DynamicObject mxass : mxassEntry) {
            String planId1 = mxass.getString("yrpg_expplanid");
            String planLine1 = mxass.getString("yrpg_expplanentryid");
            BigDecimal sumValue = BigDecimal.ZERO;
            BigDecimal sumValue1 = BigDecimal.ZERO;
            // 根据条件获取年计划费用确认 真实撮合摊销额
            for (DynamicObject city : enticity) {
                String planId = city.getString("yrpg_ebgt_planid");
                String planLine = city.getString("yrpg_ebgt_planline");
                // Rows missing either the plan id or the plan line never count toward any sum.
                if (planId != null && planLine != null && planId.equals(planId1) && planLine.equals(planLine1)) {
                    // 开始撮合摊销额累加
                    sumValue = sumValue.add(city.getBigDecimal("yrpg_ebgt_realexpamount"));
                    // 开始他司撮合摊销额累加
                    sumValue1 = sumValue1.add(city.getBigDecimal("yrpg_ebgt_srealexpamount"));
                }
            }
            // Both totals are always overwritten, so an association row with no matching entry
            // rows is reset to zero.
            mxass.set("yrpg_apport_amount", sumValue);
            mxass.set("yrpg_apport_samount", sumValue1);
        }
        // Refreshes the whole view, not just the association entry, so the recomputed totals
        // become visible.
        getView().updateView();
    }
}
