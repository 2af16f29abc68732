/*
 * Backs the mobile form of a reimbursement bill. When a bill is created or its sale team changes,
 * the expense-bearing office is filled from the applicant's user record. Clicking the add button
 * or a card row opens the floating child form "yrpg_reimbursement_app_yw". When that form closes,
 * closedCallBack merges what it returns: expense rows, relation rows, invoice rows and
 * invoice-item rows. It then recomputes the linked apportion amounts, the invoice labels and the
 * totals. The delete icons on each card row are shown or hidden together with the delete/done
 * button pair, and afterBindData, closedCallBack and save put the icons back to hidden.
 */
package yrpg.slm.ebgt.plugin.form.mob;

import dm.jdbc.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Serves as the click listener for the buttons and as the row-click listener for the expense card
 * entry; registerListener wires both, so the click and entryRowClick methods only run after that
 * registration.
 */
public class EbgtReimbursementMobBillPlugin extends AbstractMobBillPlugIn implements Plugin, ClickListener, RowClickEventListener {
    private static final Log log = LogFactory.getLog(EbgtReimbursementMobBillPlugin.class);


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Every new bill starts with an empty expense card entry, whatever the new data carried,
        // before the office is defaulted.
        DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
        entry.clear();
        //按费用申请人默认其费用承担部门
        setOfficeByDefault();
    }

    //根据费用申请人的费用承担部门默认
    private void setOfficeByDefault() {
        // Reads the applicant from the model; with no applicant the method returns and the office
        // keeps its current value.
        DynamicObject applier = (DynamicObject) this.getView().getModel().getValue("yrpg_ebgt_applier");
        if (applier != null) {
            QFilter qFilter = new QFilter("number", "=", applier.getString("number"));
            QFilter enableQFilter = new QFilter("enable", "=", true);
            QFilter isPartJobQFilter = new QFilter("entryentity.ispartjob", "=", false);
            // Looks up one enabled user with the applicant's number and a non-part-time department
            // row, loading only the department and part-time fields of the user's entry rows.
            DynamicObject userDynamicObjects = BusinessDataServiceHelper.loadSingle("bos_user", "entryentity.dpt,entryentity.ispartjob", new QFilter[]{qFilter, isPartJobQFilter, enableQFilter});
            if (userDynamicObjects != null) {
                DynamicObjectCollection entryentity = userDynamicObjects.getDynamicObjectCollection("entryentity");
                if (entryentity != null) {
                    // Each qualifying row overwrites the office, so when several non-part-time
                    // departments exist the last one in the entry wins.
                    for(DynamicObject entryentityDynamicObject : entryentity){
                        DynamicObject dpt = entryentityDynamicObject.getDynamicObject("dpt");
                        // The part-time flag is checked again for each row, so part-time
                        // department rows are never used here even when they come back in the
                        // loaded entry.
                        if(dpt != null && !entryentityDynamicObject.getBoolean("ispartjob")){
                            // The administrative org is matched by the department's name, not by
                            // its id, so two orgs sharing a name both match this filter.
                            QFilter partNameQFilter = new QFilter("name", "=", dpt.getString("name"));
                            DynamicObject adminOrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_adminorg", "number,name", new QFilter[]{partNameQFilter});
                            if(adminOrgDynamicObject != null){
                                //转换组织，将行政组织对应转换为组织
                                DynamicObject OrgDynamicObject = BusinessDataServiceHelper.loadSingle("bos_org", "id,number,name", new QFilter[] { new QFilter("number", "=", adminOrgDynamicObject.get("number").toString()) });
                                if(OrgDynamicObject != null) {
                                    // Writing through the model raises a property change for
                                    // yrpg_ebgt_office, which propertyChanged below ignores
                                    // because it only reacts to the cost company and the sale
                                    // team.
                                    this.getView().getModel().setValue("yrpg_ebgt_office", OrgDynamicObject.getLong("id"));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The totals label and the receive amount are recomputed from the bound rows each time
        // data is bound, so a reopened bill shows current sums.
        this.setSumEntryAmount();
        this.setSumEntryAmountToSk();
        CardEntry metaEntry = (CardEntry)this.getControl("yrpg_ebgt_authenticity");
        DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
        int i = 0;
        // Hides the delete icon on the card rows so the form opens in browse mode, matching the
        // done-hidden and delete-shown buttons set next.
        while (i<=entry.size()){
            metaEntry.setChildVisible(false,i,"yrpg_deleteimage");
            i++;
        }
        this.getView().setVisible(false, "yrpg_expense_done");
        this.getView().setVisible(true, "yrpg_expense_delete");
    }

    @Override
    public void registerListener(EventObject e) {
        // The add button is looked up by key and only wired when the control exists on this form.
        Button button = (Button)this.getControl("yrpg_expenseadd");
        if (button != null){
            button.addClickListener(this);
        }
        this.addItemClickListeners(new String[]{"yrpg_cardentryexpense"});
        CardEntry metaEntry = (CardEntry)this.getControl("yrpg_ebgt_authenticity");
        // Row clicks on the expense card entry are routed to entryRowClick, which opens the same
        // child form for editing.
        metaEntry.addRowClickListener(this);
        // The delete and done buttons toggle the card between edit mode, with delete icons shown,
        // and browse mode; both are handled in click.
        this.addClickListeners(new String[]{"yrpg_expense_delete", "yrpg_expense_done"});
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the control key; each of the three branches below is independent and only
        // one key matches per click.
        Control source = (Control)evt.getSource();
        if (StringUtils.equals("yrpg_expenseadd", source.getKey())) {
            Map<String, Object> param = new HashMap();
            Map<String, Object> rowEntry = new HashMap();
            // For a new expense the parent parameters carry a null row and a null entry, unlike
            // entryRowClick, which passes the clicked row index and row object.
            rowEntry.put("row", null);
            rowEntry.put("entry", null);
            // Sends this page's id, the sale team and the provincial org as custom parameters, as
            // the child form receives them.
            String parentPageId = this.getView().getPageId();
            DynamicObject saleTeam = (DynamicObject)this.getModel().getValue("yrpg_ebgt_saleteam");
            DynamicObject org = (DynamicObject)this.getModel().getValue("yrpg_provorg");
            param.put("saleTeam", saleTeam);
            param.put("org", org);
            param.put("parentParam", rowEntry);
            param.put("parentPageId", parentPageId);
            MobileBillShowParameter billShowParameter = new MobileBillShowParameter();
            billShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            billShowParameter.setFormId("yrpg_reimbursement_app_yw");
            billShowParameter.setCustomParams(param);
            // The callback action id equals the child form id, which is what closedCallBack checks
            // before merging any returned data.
            billShowParameter.setCloseCallBack(new CloseCallBack(this, "yrpg_reimbursement_app_yw"));
            this.getView().showForm(billShowParameter);
        }
        if (StringUtils.equals("yrpg_expense_delete", source.getKey())) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            // Edit mode is only entered when rows exist; with an empty entry the buttons stay
            // unchanged and a tip notification is shown.
            if (entry.size() != 0){
                this.getView().setVisible(true, "yrpg_expense_done");
                this.getView().setVisible(false, "yrpg_expense_delete");
                CardEntry metaEntry = (CardEntry)this.getControl("yrpg_ebgt_authenticity");
                int i = 0;
                while (i<=entry.size()){
                    metaEntry.setChildVisible(true,i,"yrpg_deleteimage");
                    i++;
                }
            }else {
                this.getView().showTipNotification("当前无分录信息");
            }
        }
        if (StringUtils.equals("yrpg_expense_done", source.getKey())) {
            // The done button hides the delete icons again and swaps the buttons back to browse
            // mode.
            CardEntry metaEntry = (CardEntry)this.getControl("yrpg_ebgt_authenticity");
            DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            int i = 0;
            while (i<=entry.size()){
                metaEntry.setChildVisible(false,i,"yrpg_deleteimage");
                i++;
            }
            this.getView().setVisible(false, "yrpg_expense_done");
            this.getView().setVisible(true, "yrpg_expense_delete");
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Builds the same parameters as the add button, but with the clicked row's index, its row
        // object and the whole entry collection, so the child form can edit this row.
        int row = evt.getRow();
        DynamicObject entry = this.getModel().getEntryRowEntity("yrpg_ebgt_authenticity", row);
        DynamicObjectCollection entryCollection = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
        Map<String, Object> param = new HashMap();
        Map<String, Object> rowEntry = new HashMap();
        rowEntry.put("row", row);
        rowEntry.put("entry", entry);
        rowEntry.put("totalEntry", entryCollection);
        // Passes true when the bill is linked to a plan or to a reimbursement; both checkbox
        // values are unboxed, so each must be non-null here.
        rowEntry.put("isassociate_plan", (Boolean)this.getModel().getValue("yrpg_associate_plan") || (Boolean)this.getModel().getValue("yrpg_associate_bx"));
        String parentPageId = this.getView().getPageId();
        DynamicObject saleTeam = (DynamicObject)this.getModel().getValue("yrpg_ebgt_saleteam");
        DynamicObject org = (DynamicObject)this.getModel().getValue("yrpg_provorg");
        param.put("saleTeam", saleTeam);
        param.put("org", org);
        param.put("parentParam", rowEntry);
        param.put("parentPageId", parentPageId);
        MobileBillShowParameter billShowParameter = new MobileBillShowParameter();
        billShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        billShowParameter.setFormId("yrpg_reimbursement_app_yw");
        billShowParameter.setCustomParams(param);
        billShowParameter.setCloseCallBack(new CloseCallBack(this, "yrpg_reimbursement_app_yw"));
        // The child form closes into closedCallBack, where the returned row index decides whether
        // this row is updated in place or replaced.
        this.getView().showForm(billShowParameter);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // On a cost company change, the cost department is cleared on every expense row, set
        // directly on the row objects rather than through model.setValue.
        if (StringUtil.equals("yrpg_costcompany", name)) {
            DynamicObjectCollection rows = getModel().getEntryEntity("yrpg_ebgt_authenticity");
            for (DynamicObject row : rows) {
                row.set("yrpg_ebgt_reentrycostdep", null);
            }

        }
        //费用承担部门根据申请人是否维护责任归属部门，未维护则不能选择
        if (StringUtils.equals("yrpg_ebgt_saleteam", name)) {
            // The team number stays null when the sale team is cleared; "01".equals(null) is
            // false, so a cleared team falls through to the default-department branch.
            String saleTeamNumber = null;
            DynamicObject yrpg_ebgt_saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
            if (yrpg_ebgt_saleteam != null) {
                saleTeamNumber = yrpg_ebgt_saleteam.getString("number");
            }
            if ("01".equals(saleTeamNumber)) {
                DynamicObject planner = (DynamicObject)this.getView().getModel().getValue("yrpg_ebgt_applier");
                if (planner != null) {
                    QFilter qFilter = new QFilter("number", "=", planner.getString("number"));
                    QFilter enableQFilter = new QFilter("enable", "=", true);
                    // For team "01" the office comes from the applicant's management org, read
                    // from the enabled user with the applicant's number.
                    DynamicObject userDynamicObjects = BusinessDataServiceHelper.loadSingle("bos_user", "managementorg", new QFilter[]{qFilter, enableQFilter});
                    // Stops the change with a business error when no enabled user matches, or,
                    // below, when the user's management org is empty.
                    if (userDynamicObjects == null) {
                        throw new KDBizException("请先维护该申请人的人员基础资料");
                    }
                    DynamicObject dpt = userDynamicObjects.getDynamicObject("managementorg");
                    if (dpt == null) {
                        throw new KDBizException("请先维护该申请人的人员基础资料中管理组织字段");
                    }
                    // Stores only the management org's id; if the applicant is empty, nothing is
                    // written in this branch.
                    this.getView().getModel().setValue("yrpg_ebgt_office", dpt.getLong("id"));
                }
            } else {
                //置入申请人的默认部门
                setOfficeByDefault();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Only data returned by the expense child form is handled; closing it without return data
        // leaves the bill unchanged.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), "yrpg_reimbursement_app_yw") && closedCallBackEvent.getReturnData() != null) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            // The row count is taken before any rows are appended, and new rows are filled
            // starting at this index; with 3 existing rows and 2 returned, indexes 3 and 4 are
            // filled.
            int row = entry.size();
            Map<String, Object> returnData = (Map)closedCallBackEvent.getReturnData();
            // The isNewEntry and isRaw flags from the child form choose between appending rows,
            // updating the clicked row in place, or deleting and replacing it.
            Boolean isNewEntry = (Boolean)returnData.get("isNewEntry");
            Boolean isRawEntry = (Boolean)returnData.get("isRaw");
            //返回集合包含invoiceentry和invoiceitementry
            if (StringUtils.equals(returnData.get("row").toString(), "false")) {
                int i = 0;
                DynamicObjectCollection yrpgRealaffiliationsRetrun = (DynamicObjectCollection)returnData.get("yrpgRealaffiliations");
                DynamicObjectCollection relationnowEntry = this.getModel().getEntryEntity("yrpg_realaffiliations");
                // The relation entry's size is taken before appending, so the returned relations
                // fill the rows added by the operation calls below, in order.
                int rowRelation = relationnowEntry.size();
                while (i<yrpgRealaffiliationsRetrun.size()){
                    // Each newentry_relation call is expected to append one row at the end of
                    // yrpg_realaffiliations; the fill loop below indexes on that.
                    this.getView().invokeOperation("newentry_relation");
                    i++;
                }
                DynamicObjectCollection yrpg_realaffiliations = this.getModel().getEntryEntity("yrpg_realaffiliations");
                Iterator realAffiliationsRetrun = yrpgRealaffiliationsRetrun.iterator();
                while(realAffiliationsRetrun.hasNext()){
                    DynamicObject item = (DynamicObject) realAffiliationsRetrun.next();
                    DynamicObject entryNew = yrpg_realaffiliations.get(rowRelation);
                    entryNew.set("yrpg_exryid",item.get("yrpg_exryid"));
                    entryNew.set("yrpg_invoid",item.get("yrpg_invoid"));
                    rowRelation++;
                }
                DynamicObjectCollection entryReturn = (DynamicObjectCollection)returnData.get("entry");
                int lineRow = 0;
                while (lineRow < entryReturn.size()) {
                    // One newentry call per returned expense row; the rows then exist in the model
                    // and are filled from index row onward.
                    this.getView().invokeOperation("newentry");
                    lineRow++;
                }
                DynamicObjectCollection nowEntry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
                Iterator returnEntryIterator = entryReturn.iterator();

                while(returnEntryIterator.hasNext()) {
                    DynamicObject item = (DynamicObject) returnEntryIterator.next();
                    DynamicObject entryNew = nowEntry.get(row);
                    // Unlike addNewEntry, this copy also sets id but does not copy the client,
                    // plan or application link fields.
                    entryNew.set("id", item.get("id"));
                    entryNew.set("yrpg_ebgt_reentrycostdep", item.get("yrpg_ebgt_reentrycostdep"));
                    entryNew.set("yrpg_ebgt_person", item.get("yrpg_ebgt_person"));
                    entryNew.set("yrpg_ebgt_realcostelem1", item.get("yrpg_ebgt_realcostelem1"));
                    entryNew.set("yrpg_costcenter", item.get("yrpg_costcenter"));
                    entryNew.set("yrpg_commerce_course", item.get("yrpg_commerce_course"));
                    entryNew.set("yrpg_ebgt_busiperiod", item.get("yrpg_ebgt_busiperiod"));
                    entryNew.set("yrpg_ebgt_realexattot", item.get("yrpg_ebgt_realexattot"));
                    entryNew.set("yrpg_ebgt_realexpamount", item.get("yrpg_ebgt_realexpamount"));
                    entryNew.set("yrpg_ebgt_realfinamount", item.get("yrpg_ebgt_realfinamount"));
                    entryNew.set("yrpg_lineremark", item.get("yrpg_lineremark"));
                    entryNew.set("yrpg_ebgt_nowrittenof", item.get("yrpg_ebgt_nowrittenof"));
                    entryNew.set("yrpg_ebgt_invoiceno", item.get("yrpg_ebgt_invoiceno"));
                    entryNew.set("yrpg_mxsfgljh", item.get("yrpg_mxsfgljh"));
                    entryNew.set("yrpg_sfglwb", item.get("yrpg_sfglwb"));
                    entryNew.set("yrpg_attachmentfield", item.get("yrpg_attachmentfield"));
                    entryNew.set("yrpg_ebgt_expprj", item.get("yrpg_ebgt_expprj"));
                    entryNew.set("taxrate1", item.get("taxrate1"));
                    ++row;
                }
                //更新分录
                this.getView().updateView("yrpg_ebgt_authenticity");

            } else {
                DynamicObjectCollection entryReturn;
                int lineRow;
                if (isNewEntry) {
                    entryReturn = (DynamicObjectCollection) returnData.get("entry");
                    lineRow = entryReturn.size();
                    DynamicObject rawObj = null;
                    // When isRaw is set, the first returned item is the edited original row, so
                    // one fewer row is appended: with 3 items, the clicked row is overwritten from
                    // item 0 and two rows are added for items 1 and 2.
                    if (isRawEntry) {
                        lineRow--;
                        rawObj = entryReturn.get(0);
                        if (!StringUtils.equals(returnData.get("row").toString(), "false")) {
                            // The row index is cast to Integer, so in this branch the child form
                            // must return an Integer row value.
                            int returnRow = (Integer) returnData.get("row");
                            DynamicObject currentEntry = this.getModel().getEntryRowEntity("yrpg_ebgt_authenticity", returnRow);
                            this.updateRawEntry(currentEntry, rawObj);
                            // Removing the original item keeps the fill loop from copying it again
                            // into an appended row.
                            entryReturn.remove(0);
                        }
                    }

                    int newRow = 0;
                    while (newRow < lineRow) {
                        this.getView().invokeOperation("newentry");
                        newRow++;
                    }

                    DynamicObjectCollection nowEntry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
                    Iterator entryReturnIterator = entryReturn.iterator();

                    while (entryReturnIterator.hasNext()) {
                        DynamicObject item = (DynamicObject) entryReturnIterator.next();
                        // Appended rows are filled from the old row count upward, in the order the
                        // child form returned them.
                        DynamicObject entryNew = nowEntry.get(row);
                        this.addNewEntry(entryNew, item);
                        ++row;
                    }

                    this.getView().updateView("yrpg_ebgt_authenticity");
                } else {
                    // Without new entries, only a returned row index leads to a change; the
                    // clicked row is either overwritten or replaced.
                    if (!StringUtils.equals(returnData.get("row").toString(), "false")) {
                        int returnRow = (Integer) returnData.get("row");
                        if (isRawEntry) {
                            DynamicObject currentEntry = this.getModel().getEntryRowEntity("yrpg_ebgt_authenticity", returnRow);
                            entryReturn = (DynamicObjectCollection) returnData.get("entry");
                            this.updateRawEntry(currentEntry, entryReturn.get(0));
                        } else {
                            // Deleting the row raises the model's after-delete-row event, which
                            // recomputes the totals through afterDeleteRow.
                            this.getModel().deleteEntryRow("yrpg_ebgt_authenticity", returnRow);
                            entryReturn = (DynamicObjectCollection) returnData.get("entry");
                            if (entryReturn.size() > 0) {
                                this.getView().invokeOperation("newentry");
                                DynamicObjectCollection nowEntry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
                                // Here row is the count before the delete; the delete drops it by
                                // one and newentry adds one back, so row - 1 is the last index.
                                // With 4 rows and row 1 edited: 3 rows after the delete, 4 after
                                // newentry, and index 3 is filled, so the replacement moves to the
                                // end.
                                DynamicObject entryNew = nowEntry.get(row - 1);
                                this.addNewEntry(entryNew, entryReturn.get(0));
                            }
                        }

                        this.getView().updateView("yrpg_ebgt_authenticity");
                    }
                }

                //费用绑定返回后重新对合规报销单费用项目源关联实体编号进行按行号赋值
                if (isNewEntry || !isRawEntry) {
                    lineRow = 0;
                    DynamicObjectCollection entryNewCollection = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
                    Iterator entryNewIterator = entryNewCollection.iterator();
                    while (entryNewIterator.hasNext()) {
                        DynamicObject newEntry = (DynamicObject) entryNewIterator.next();
                        newEntry.set("yrpg_sourceentryid", lineRow);
                        ++lineRow;
                    }
                }
            }
            // Both invoice collections are used without a null check, so the child form must
            // always return them; their rows are appended, never merged, so each return adds to
            // the existing invoice rows.
            DynamicObjectCollection invoiceentry = (DynamicObjectCollection)returnData.get("invoiceentry");
            DynamicObjectCollection invoiceitementry = (DynamicObjectCollection)returnData.get("invoiceitementry");
            if (invoiceitementry.size() > 0) {
                DynamicObjectCollection invoicitemeentryOld = this.getModel().getEntryEntity("invoiceitementry");
                Iterator invoiceItemIterator = invoiceitementry.iterator();
                while (invoiceItemIterator.hasNext()) {
                    DynamicObject returninvoiceitem = (DynamicObject) invoiceItemIterator.next();
                    DynamicObject dynamicObject = invoicitemeentryOld.addNew();
                    // Each invoice-item property is copied only when the returned row declares it,
                    // so items of differing shapes can be appended without failing.
                    if (returninvoiceitem.containsProperty("goodscode")) {
                        dynamicObject.set("goodscode", returninvoiceitem.get("goodscode"));
                    }
                    if (returninvoiceitem.containsProperty("yrpg_goodsname")) {
                        dynamicObject.set("yrpg_goodsname", returninvoiceitem.get("yrpg_goodsname"));
                    }
                    if (returninvoiceitem.containsProperty("yrpg_goodname")) {
                        dynamicObject.set("yrpg_goodname", returninvoiceitem.get("yrpg_goodname"));
                    }
                    if (returninvoiceitem.containsProperty("invoiceheadentryid")) {
                        dynamicObject.set("invoiceheadentryid", returninvoiceitem.get("invoiceheadentryid"));
                    }
                    if (returninvoiceitem.containsProperty("yrpg_invoiceitemserialno")) {
                        dynamicObject.set("yrpg_invoiceitemserialno", returninvoiceitem.get("yrpg_invoiceitemserialno"));
                    }
                }
            }
            if (invoiceentry.size() > 0) {
                DynamicObjectCollection invoiceentryOld = this.getModel().getEntryEntity("invoiceentry");
                Iterator invoiceIterator = invoiceentry.iterator();

                while (invoiceIterator.hasNext()) {
                    DynamicObject returninvoice = (DynamicObject) invoiceIterator.next();
                    DynamicObject dynamicObject = invoiceentryOld.addNew();
                    // Every listed invoice field is copied as-is, including the id of the returned
                    // invoice row.
                    Object invoicegoodsname = returninvoice.get("invoicegoodsname");
                    dynamicObject.set("id", returninvoice.get("id"));
                    dynamicObject.set("yrpg_entry_serialno", returninvoice.get("yrpg_entry_serialno"));
                    dynamicObject.set("invoicetype", returninvoice.get("invoicetype"));
                    dynamicObject.set("invoicecode", returninvoice.get("invoicecode"));
                    dynamicObject.set("invoicedate", returninvoice.get("invoicedate"));
                    dynamicObject.set("yrpg_yxptcostelem", returninvoice.get("yrpg_yxptcostelem"));
                    dynamicObject.set("yrpg_ebgt_expprj1", returninvoice.get("yrpg_ebgt_expprj1"));
                    dynamicObject.set("invoicegoodsname", invoicegoodsname);
                    dynamicObject.set("totalamount", returninvoice.get("totalamount"));
                    dynamicObject.set("yrpg_totalamount1", returninvoice.get("yrpg_totalamount1"));
                    dynamicObject.set("makeoutcompname", returninvoice.get("makeoutcompname"));
                    dynamicObject.set("yrpg_taxrate", returninvoice.get("yrpg_taxrate"));
                    dynamicObject.set("alltaxrate", returninvoice.get("alltaxrate"));
                    dynamicObject.set("taxrate_invoice", returninvoice.get("taxrate_invoice"));
                    dynamicObject.set("taxamount_invoice", returninvoice.get("taxamount_invoice"));
                    dynamicObject.set("invoicenotaxamount", returninvoice.get("invoicenotaxamount"));
                    dynamicObject.set("validatemessage", returninvoice.get("validatemessage"));
                    dynamicObject.set("flighttrainnums", returninvoice.get("flighttrainnums"));
                    dynamicObject.set("invoicecurrency", returninvoice.get("invoicecurrency"));
                    dynamicObject.set("invoiceno", returninvoice.get("invoiceno"));
                    dynamicObject.set("buyertaxno", returninvoice.get("buyertaxno"));
                    dynamicObject.set("salertaxno_h", returninvoice.get("salertaxno_h"));
                    dynamicObject.set("invoicefrom", returninvoice.get("invoicefrom"));
                    dynamicObject.set("buyerorgname", returninvoice.get("buyerorgname"));
                    dynamicObject.set("buyerorgname", returninvoice.get("buyerorgname"));
                }
            }

            // For each expense row linked to an application line, the apportion amounts in the
            // report entry are recomputed twice: once for the tax-inclusive total and once for the
            // expense amount. Rows sharing a line repeat the same sum.
            DynamicObjectCollection yrpgEbgtAuthenticity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            Iterator authenticityIterator = yrpgEbgtAuthenticity.iterator();

            while (authenticityIterator.hasNext()) {
                DynamicObject retrunRow = (DynamicObject) authenticityIterator.next();
                String wbLine = retrunRow.getString("yrpg_applicationentryid2");
                String wbId = retrunRow.getString("yrpg_applicationid2");
                if (kd.bos.openapi.common.util.StringUtil.isNotEmpty(wbLine) && kd.bos.openapi.common.util.StringUtil.isNotEmpty(wbId)) {
                    this.setWBamount(wbLine, wbId, "yrpg_ebgt_realexattot", "yrpg_wbapport_wbamoun");
                    this.setWBamount(wbLine, wbId, "yrpg_ebgt_realexpamount", "yrpg_wbapport_amoun");
                }
            }

            // For each plan-association row, sums the tax-inclusive total and the expense amount
            // of the expense rows with the same plan id and plan line; with no match, both fields
            // become zero.
            DynamicObjectCollection mxassEntry = this.getModel().getEntryEntity("yrpg_plan_mxassociation");
            Iterator mxassIterator = mxassEntry.iterator();

            while (mxassIterator.hasNext()) {
                DynamicObject mxass = (DynamicObject) mxassIterator.next();
                String planId1 = mxass.getString("yrpg_ebgt_planid1");
                String planLine1 = mxass.getString("yrpg_ebgt_planline1");
                BigDecimal sumValue = BigDecimal.ZERO;
                BigDecimal sumValue1 = BigDecimal.ZERO;
                Iterator rowIterator = yrpgEbgtAuthenticity.iterator();

                while (rowIterator.hasNext()) {
                    DynamicObject retrunRow = (DynamicObject) rowIterator.next();
                    String planId = retrunRow.getString("yrpg_ebgt_planid");
                    String planLine = retrunRow.getString("yrpg_ebgt_planline");
                    if (planId.equals(planId1) && planLine.equals(planLine1)) {
                        sumValue = sumValue.add(retrunRow.getBigDecimal("yrpg_ebgt_realexattot"));
                        sumValue1 = sumValue1.add(retrunRow.getBigDecimal("yrpg_ebgt_realexpamount"));
                    }
                }

                mxass.set("yrpg_apport_jhhdamount", sumValue);
                mxass.set("yrpg_apport_amount", sumValue1);
            }

            // Labels and totals are refreshed only after all entries are merged, so they reflect
            // the final rows.
            this.putInvoiceCountAndAmount();
            this.getView().updateView("yrpg_invoiceentry");
            this.setSumEntryAmount();
            this.setSumEntryAmountToSk();
            DynamicObjectCollection endEntry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            CardEntry metaEntry = (CardEntry)this.getControl("yrpg_ebgt_authenticity");
            int i = 0;

            // Only the delete icons are hidden here; the delete/done button pair keeps whatever
            // state it had before the child form opened.
            while(i <= endEntry.size()) {
                metaEntry.setChildVisible(false, i, "yrpg_deleteimage");
                ++i;
            }

        }
    }

    /**
     * Overwrites twenty business fields of an existing row from the returned item, but not its id,
     * plan or application link fields, so the row keeps its identity and links.
     */
    private void updateRawEntry(DynamicObject currentEntry, DynamicObject entryReturn) {
        currentEntry.set("yrpg_ebgt_reentrycostdep", entryReturn.get("yrpg_ebgt_reentrycostdep"));
        currentEntry.set("yrpg_ebgt_person", entryReturn.get("yrpg_ebgt_person"));
        currentEntry.set("yrpg_ebgt_realcostelem1", entryReturn.get("yrpg_ebgt_realcostelem1"));
        currentEntry.set("yrpg_costcenter", entryReturn.get("yrpg_costcenter"));
        currentEntry.set("yrpg_commerce_course", entryReturn.get("yrpg_commerce_course"));
        currentEntry.set("yrpg_ebgt_busiperiod", entryReturn.get("yrpg_ebgt_busiperiod"));
        currentEntry.set("yrpg_ebgt_realexattot", entryReturn.get("yrpg_ebgt_realexattot"));
        currentEntry.set("yrpg_ebgt_realexpamount", entryReturn.get("yrpg_ebgt_realexpamount"));
        currentEntry.set("yrpg_ebgt_realfinamount", entryReturn.get("yrpg_ebgt_realfinamount"));
        currentEntry.set("yrpg_lineremark", entryReturn.get("yrpg_lineremark"));
        currentEntry.set("yrpg_ebgt_nowrittenof", entryReturn.get("yrpg_ebgt_nowrittenof"));
        currentEntry.set("yrpg_ebgt_invoiceno", entryReturn.get("yrpg_ebgt_invoiceno"));
        currentEntry.set("yrpg_mxsfgljh", entryReturn.get("yrpg_mxsfgljh"));
        currentEntry.set("yrpg_sfglwb", entryReturn.get("yrpg_sfglwb"));
        currentEntry.set("yrpg_attachmentfield", entryReturn.get("yrpg_attachmentfield"));
        currentEntry.set("yrpg_ebgt_expprj", entryReturn.get("yrpg_ebgt_expprj"));
        currentEntry.set("taxrate1", entryReturn.get("taxrate1"));
        currentEntry.set("yrpg_clientdzw", entryReturn.get("yrpg_clientdzw"));
        currentEntry.set("yrpg_clientdw", entryReturn.get("yrpg_clientdw"));
        currentEntry.set("yrpg_ebgt_realclient", entryReturn.get("yrpg_ebgt_realclient"));
    }

    /**
     * Fills a freshly appended row with the same fields as updateRawEntry plus the plan and
     * application links, which the apportion sums in closedCallBack match on; the id is not
     * copied.
     */
    private void addNewEntry(DynamicObject entryNew, DynamicObject item) {
        entryNew.set("yrpg_ebgt_reentrycostdep", item.get("yrpg_ebgt_reentrycostdep"));
        entryNew.set("yrpg_ebgt_person", item.get("yrpg_ebgt_person"));
        entryNew.set("yrpg_ebgt_realcostelem1", item.get("yrpg_ebgt_realcostelem1"));
        entryNew.set("yrpg_costcenter", item.get("yrpg_costcenter"));
        entryNew.set("yrpg_commerce_course", item.get("yrpg_commerce_course"));
        entryNew.set("yrpg_ebgt_busiperiod", item.get("yrpg_ebgt_busiperiod"));
        entryNew.set("yrpg_ebgt_realexattot", item.get("yrpg_ebgt_realexattot"));
        entryNew.set("yrpg_ebgt_realexpamount", item.get("yrpg_ebgt_realexpamount"));
        entryNew.set("yrpg_ebgt_realfinamount", item.get("yrpg_ebgt_realfinamount"));
        entryNew.set("yrpg_lineremark", item.get("yrpg_lineremark"));
        entryNew.set("yrpg_ebgt_nowrittenof", item.get("yrpg_ebgt_nowrittenof"));
        entryNew.set("yrpg_ebgt_invoiceno", item.get("yrpg_ebgt_invoiceno"));
        entryNew.set("yrpg_mxsfgljh", item.get("yrpg_mxsfgljh"));
        entryNew.set("yrpg_sfglwb", item.get("yrpg_sfglwb"));
        entryNew.set("yrpg_attachmentfield", item.get("yrpg_attachmentfield"));
        entryNew.set("yrpg_ebgt_expprj", item.get("yrpg_ebgt_expprj"));
        entryNew.set("taxrate1", item.get("taxrate1"));
        entryNew.set("yrpg_clientdzw", item.get("yrpg_clientdzw"));
        entryNew.set("yrpg_clientdw", item.get("yrpg_clientdw"));
        entryNew.set("yrpg_ebgt_realclient", item.get("yrpg_ebgt_realclient"));
        entryNew.set("yrpg_ebgt_planid", item.get("yrpg_ebgt_planid"));
        entryNew.set("yrpg_ebgt_planline", item.get("yrpg_ebgt_planline"));
        entryNew.set("yrpg_applicationid2", item.get("yrpg_applicationid2"));
        entryNew.set("yrpg_applicationentryid2", item.get("yrpg_applicationentryid2"));
    }

    /**
     * Sums one amount field over the expense rows matching an application id and line, then writes
     * that sum into every report row with the same pair. Two matching rows of 100 and 50 write
     * 150. It returns without change if either key is empty.
     */
    private void setWBamount(String planLine, String planId, String formFiledKey, String filedKey) {
        if (kd.bos.openapi.common.util.StringUtil.isNotEmpty(planLine) && kd.bos.openapi.common.util.StringUtil.isNotEmpty(planId)) {
            DynamicObjectCollection enticity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            DynamicObjectCollection mxassEntry = this.getModel().getEntryEntity("yrpg_mxnoasso_report");
            BigDecimal sumValue = BigDecimal.ZERO;
            Iterator rowIterator = enticity.iterator();

            DynamicObject entry;
            String planId1;
            String planLine1;
            while(rowIterator.hasNext()) {
                entry = (DynamicObject)rowIterator.next();
                planId1 = entry.getString("yrpg_applicationid2");
                planLine1 = entry.getString("yrpg_applicationentryid2");
                // Both keys are non-empty by the guard above, so rows with null link values simply
                // do not match.
                if (planId.equals(planId1) && planLine.equals(planLine1)) {
                    sumValue = sumValue.add(entry.getBigDecimal(formFiledKey));
                }
            }

            rowIterator = mxassEntry.iterator();

            while(rowIterator.hasNext()) {
                entry = (DynamicObject)rowIterator.next();
                planId1 = entry.getString("yrpg_applicationid");
                planLine1 = entry.getString("yrpg_applicationentryid");
                if (planId.equals(planId1) && planLine.equals(planLine1)) {
                    entry.set(filedKey, sumValue);
                }
            }

        }
    }

    private void putInvoiceCountAndAmount() {
        // The invoice total is summed from totalamount over every invoice row, with an empty entry
        // giving zero.
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObjectCollection invoiceEntryDOs = this.getModel().getEntryEntity("invoiceentry");
        Iterator invoiceIterator = invoiceEntryDOs.iterator();

        while(invoiceIterator.hasNext()) {
            DynamicObject invoiceEntryDO = (DynamicObject)invoiceIterator.next();
            amount = amount.add(invoiceEntryDO.getBigDecimal("totalamount"));
        }

        // Trailing zeros are stripped for display: 120.50 shows as "120.5" and 100.00 as "100". A
        // zero total is forced to "0.00".
        String amountstr = amount.stripTrailingZeros().toPlainString();
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            amountstr = "0.00";
        }

        Label countLab = (Label)this.getView().getControl("yrpg_lbl_invoicecount");
        Label amountLab = (Label)this.getView().getControl("yrpg_labelapamountt");
        int size = invoiceEntryDOs.size();
        // The count label shows the number of invoice rows, including rows appended by earlier
        // returns from the child form.
        countLab.setText(String.valueOf(size));
        amountLab.setText("￥ " + amountstr);
    }
    /**
     * Shows the sum of the tax-inclusive totals of the expense rows, rounded half-up to two
     * places: 12.345 shows as "￥12.35", and an empty entry as "￥0.00".
     */
    private void setSumEntryAmount(){
        BigDecimal sum = BigDecimal.ZERO;
        DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
        Iterator entryIterator = entry.iterator();

        while(entryIterator.hasNext()) {
            DynamicObject item = (DynamicObject)entryIterator.next();
            sum = sum.add(item.getBigDecimal("yrpg_ebgt_realexattot"));
        }
        Label lable = (Label)this.getControl("yrpg_entrysumamount");
        lable.setText("￥" + sum.setScale(2, RoundingMode.HALF_UP));
    }
    private void setSumEntryAmountToSk(){

        DynamicObjectCollection entrySk =  this.getModel().getEntryEntity("yrpg_accountentry");
        BigDecimal sum = BigDecimal.ZERO;
        // The receive amount is written only when the account entry has exactly one row; with none
        // or several rows it is left untouched.
        if (entrySk.size() == 1) {
            DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            Iterator entryIterator = entry.iterator();

            while(entryIterator.hasNext()) {
                DynamicObject item = (DynamicObject)entryIterator.next();
                sum = sum.add(item.getBigDecimal("yrpg_ebgt_realexpamount"));
            }
            // The sum of the expense amounts goes into the first account row; propertyChanged
            // ignores this field, so no further handling follows.
            this.getView().getModel().setValue("orireceiveamount",sum,0);
        }

    }



    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Any removed expense row, including one deleted in closedCallBack, changes the totals, so
        // both are recomputed here.
        super.afterDeleteRow(e);
        this.setSumEntryAmount();
        this.setSumEntryAmountToSk();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // After a save, the card returns to browse mode: the delete icons are hidden and the
        // delete button shows instead of done.
        if ("save".equals(afterDoOperationEventArgs.getOperateKey())){
            CardEntry metaEntry = (CardEntry)this.getControl("yrpg_ebgt_authenticity");
            DynamicObjectCollection entry = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            int i = 0;
            while (i<=entry.size()){
                metaEntry.setChildVisible(false,i,"yrpg_deleteimage");
                i++;
            }
            this.getView().setVisible(false, "yrpg_expense_done");
            this.getView().setVisible(true, "yrpg_expense_delete");

        }
    }
}
