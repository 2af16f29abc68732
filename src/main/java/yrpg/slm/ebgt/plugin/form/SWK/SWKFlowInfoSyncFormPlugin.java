/*
 * Form plugin that keeps the flow entry yrpg_bfinfoentity11 in step with the flow records chosen
 * in each invoice row's yrpg_bfinfos1 field, and highlights related flow rows. Editing
 * yrpg_bfinfos1 or deleting an invoice row rebuilds the flow entry through syncFlow from the union
 * of all invoice rows' selections. Clicking an invoice row or an authenticity row selects the
 * flow-entry rows whose yrpg_flowid matches the flow ids reached from the clicked rows. After
 * submit or unsubmit the flow entry is redrawn so values saved during those operations appear.
 */
package yrpg.slm.ebgt.plugin.form.SWK;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * 点击入境单时保关流水信息需要更新
 */
public class SWKFlowInfoSyncFormPlugin extends AbstractFormPlugin implements Plugin, RowClickEventListener {
    /**
     * 注册事件侦听器。
     *
     * @param e 事件处理程序。
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("yrpg_bfinfos1");
        // Both grids send their row clicks to entryRowClick through this plugin's
        // RowClickEventListener implementation.
        EntryGrid invoiceEntryGrid = (EntryGrid) this.getView().getControl("invoiceentry");
        invoiceEntryGrid.addRowClickListener(this);
        EntryGrid authEntryGrid = (EntryGrid) this.getView().getControl("yrpg_ebgt_authenticity");
        authEntryGrid.addRowClickListener(this);
    }

    /**
     * 属性值更改后将保关流水信息更新
     *
     * @param e 更改属性值 e。
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (StringUtils.equals("yrpg_bfinfos1", name)) {
            //更新保关流水信息
            updateFlowEntryAfterSelect(e);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("invoiceentry", entryGrid.getKey())) {
            //关联对应的保关流水信息行
            relatedInvoiceEntryInvisable();
        }
        // The two checks are independent, but a grid has a single key, so at most one branch runs
        // per click.
        if (StringUtils.equals("yrpg_ebgt_authenticity", entryGrid.getKey())){
            //根据选中的证明关联对应的保关流水
            relatedAuthEntryInvisable();
        }
    }

    /**
     * 当在入境单分录中删除行时由平台调用。
     *
     * @param e 行删除事件的事件对象。
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        //同步保关流水信息分录
        if (StringUtils.equals("invoiceentry", e.getEntryProp().getName())) {
            DynamicObjectCollection invoice = this.getModel().getEntryEntity("invoiceentry");
            // Rebuilding from all remaining invoice rows means flows referenced only by the
            // deleted row drop out of the flow entry.
            Set<DynamicObject> invoiceSet = invoice.stream().filter(x -> x.getDynamicObjectCollection("yrpg_bfinfos1").size() > 0).collect(Collectors.toSet());
            Set<DynamicObject> flowSet = new HashSet<>();
            for (DynamicObject obj : invoiceSet) {
                DynamicObjectCollection yrpg_bfinfos1 = obj.getDynamicObjectCollection("yrpg_bfinfos1");
                for (DynamicObject dynamicObject : yrpg_bfinfos1) {
                    DynamicObject baseData = (DynamicObject) dynamicObject.get("fbasedataid");
                    flowSet.add(baseData);
                }
            }
            DynamicObjectCollection invoiceFlow = this.getModel().getEntryEntity("yrpg_bfinfoentity11");
            syncFlow(invoiceFlow, flowSet);
        }
    }

    /**
     * 提交、撤销提交后刷新保关流水信息
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(opKey, "submit") || StringUtils.equals(opKey, "unsubmit")){
            // Reloads the grid from the model so the flow entry display matches the data after the
            // operation.
            this.getView().updateView("yrpg_bfinfoentity11");
        }
    }

    /**
     * 更新流水信息
     * @param e 属性改变事件 e。
     */
    private void updateFlowEntryAfterSelect(PropertyChangedArgs e) {
        try {
            // The edited field sits on the current invoice row, so this index picks the row whose
            // stored, old selection must be left out.
            int rowSelected = this.getModel().getEntryCurrentRowIndex("invoiceentry");
            DynamicObjectCollection invoiceFlow = this.getModel().getEntryEntity("yrpg_bfinfoentity11");
            // A clone is used so the current row can be removed without touching the model.
            // Example: rows hold {A}, {B}, {C} and row 1 changes from {B} to {D}; the clone
            // without row 1 gives {A, C}, and adding the new value below gives {A, C, D}.
            DynamicObjectCollection invoice = (DynamicObjectCollection) this.getModel().getEntryEntity("invoiceentry").clone();
            invoice.remove(rowSelected);
            Set<DynamicObject> invoiceSet = invoice.stream().filter(x -> x.getDynamicObjectCollection("yrpg_bfinfos1").size() > 0).collect(Collectors.toSet());
            Set<DynamicObject> flowSet = new HashSet<>();
            for (DynamicObject obj : invoiceSet) {
                DynamicObjectCollection yrpg_bfinfos1 = obj.getDynamicObjectCollection("yrpg_bfinfos1");
                for (DynamicObject dynamicObject : yrpg_bfinfos1) {
                    DynamicObject baseData = (DynamicObject) dynamicObject.get("fbasedataid");
                    flowSet.add(baseData);
                }
            }
            // Only the first ChangeData entry is read; with no changes the flow entry is rebuilt
            // from the other rows alone.
            if (e.getChangeSet().length>0) {
                ChangeData[] changeSet = e.getChangeSet();
                if (changeSet.length>0) {
                    DynamicObjectCollection newValue = (DynamicObjectCollection) changeSet[0].getNewValue();
                    for (DynamicObject dynamicObject : newValue) {
                        DynamicObject baseData = (DynamicObject) dynamicObject.get("fbasedataid");
                        flowSet.add(baseData);
                    }
                }
            }
            // 同步保关流水信息
            syncFlow(invoiceFlow, flowSet);
            // Re-applies the highlight so the rebuilt flow entry again shows the rows tied to the
            // selected invoice rows.
            relatedInvoiceEntryInvisable();
        } catch (KDException ex) {
            // Platform errors are shown as a notification instead of leaving the event handler.
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * 根据选中的入境单行选中其关联的保关流水信息行，无选中行或无关联流水时清除保关流水信息的选中状态
     */
    private void relatedInvoiceEntryInvisable() {
        try {

            EntryGrid bfinfoEntryGrid = getView().getControl("yrpg_bfinfoentity11");
            EntryGrid invoiceEntryGrid = getView().getControl("invoiceentry");
            int[] selectRows = invoiceEntryGrid.getSelectRows();
            if (selectRows.length == 0){
                bfinfoEntryGrid.selectRows(-1);
                return;
            }
            // The selection is cleared before matching, so a highlight from an earlier click does
            // not survive when nothing matches or an exception interrupts later steps.
            bfinfoEntryGrid.selectRows(-1);
            DynamicObjectCollection invoiceCollection = getModel().getEntryEntity("invoiceentry");
            if (invoiceCollection.isEmpty()) {
                return;
            }
            Set<Long> flowSet = new HashSet<>();
            for (int selectRow : selectRows) {
                // Selected grid indexes are used directly as positions in the model entry; a null
                // row is skipped.
                DynamicObject rowData = this.getModel().getEntryEntity("invoiceentry").get(selectRow);
                if (rowData==null){
                    continue;
                }
                DynamicObjectCollection bfinfoCollection = rowData.getDynamicObjectCollection("yrpg_bfinfos1");
                if (bfinfoCollection == null) {
                    continue;
                }
                for (DynamicObject bfinfo : bfinfoCollection) {
                    Object fbasedataid = bfinfo.get("fbasedataid");
                    // Only a loaded base-data object yields an id; any other value is skipped.
                    if (fbasedataid instanceof DynamicObject) {
                        Long flowId = ((DynamicObject) fbasedataid).getLong("id");
                        if (flowId != null) {
                            flowSet.add(flowId);
                        }
                    }
                }
            }
            Set<Integer> rowSeqSet = new HashSet<>();
            DynamicObjectCollection flowEntryCollection = this.getModel().getEntryEntity("yrpg_bfinfoentity11");
            for (DynamicObject dynamicObject : flowEntryCollection) {
                DynamicObject flowObj = dynamicObject.getDynamicObject("yrpg_flowid");
                if (flowObj == null) {
                    continue;
                }
                Long flowId = flowObj.getLong("id");
                if (flowSet.contains(flowId)) {
                    // seq is 1-based while grid row indexes are 0-based, so seq 3 maps to row 2.
                    rowSeqSet.add(dynamicObject.getInt("seq") - 1);
                }
            }
            if (rowSeqSet.isEmpty()) {
                bfinfoEntryGrid.selectRows(-1);
                return;
            }
            int[] newArray = rowSeqSet.stream().mapToInt(Integer::intValue).toArray();
            // The first array element becomes the focused row; HashSet order means it is not
            // necessarily the lowest index.
            bfinfoEntryGrid.selectRows(newArray, newArray[0]);
        } catch (KDException exception) {
            this.getView().showErrorNotification(exception.getMessage());
        }
    }


    /**
     * 选定行以为证明，将其关联的入境单，以及入境单关联的流水信息 设置为选中状态
     *
     */
    private void relatedAuthEntryInvisable() {
        try {

            EntryGrid bfinfoEntryGrid = getControl("yrpg_bfinfoentity11");
            EntryGrid authEntryGrid = getControl("yrpg_ebgt_authenticity");
            int[] selectRows = authEntryGrid.getSelectRows();
            // With no authenticity row selected the flow selection is cleared; otherwise it is
            // replaced or cleared once matching finishes.
            if (selectRows.length == 0){
                bfinfoEntryGrid.selectRows(-1);
            }else {
                List<DynamicObject> selectAuths = new ArrayList<>();
                for (int selectRow : selectRows) {
                    DynamicObject rowData = this.getModel().getEntryEntity("yrpg_ebgt_authenticity").get(selectRow);
                    if (rowData==null){
                        continue;
                    }
                    selectAuths.add(rowData);
                }
                Set<Long> flowSet = new HashSet<>();
                selectAuths.forEach(selectAuth -> {
                    // The authenticity row id links to invoice row ids through
                    // yrpg_realaffiliations: each row whose yrpg_exryid equals it contributes its
                    // yrpg_invoid.
                    Long authid = selectAuth.getLong("id");
                    List<Long> invoiceIds = new ArrayList<>();
                    // Passing true asks for the bill together with its entry data, which the loops
                    // below read.
                    DynamicObject dataEntity = getModel().getDataEntity(true);
                    DynamicObjectCollection yrpgRealaffiliations = dataEntity.getDynamicObjectCollection("yrpg_realaffiliations");
                    for (DynamicObject yrpgRealaffiliation : yrpgRealaffiliations) {
                        if (authid == yrpgRealaffiliation.getLong("yrpg_exryid")) {
                            invoiceIds.add(yrpgRealaffiliation.getLong("yrpg_invoid"));
                        }
                    }
                    DynamicObjectCollection invoiceentry = dataEntity.getDynamicObjectCollection("invoiceentry");
                    for (DynamicObject invoiceentity : invoiceentry) {
                        // Invoice rows are matched by their entry row id, not by grid position.
                        if (!invoiceIds.contains(invoiceentity.getLong("id"))) {
                            continue;
                        }
                        DynamicObjectCollection bfinfoCollection = invoiceentity.getDynamicObjectCollection("yrpg_bfinfos1");
                        for (DynamicObject bfinfo : bfinfoCollection) {
                            Object fbasedataid = bfinfo.get("fbasedataid");
                            Long flowId = ((DynamicObject) fbasedataid).getLong("id");
                            flowSet.add(flowId);
                        }
                    }
                });
                Set<Integer> rowSeqSet = new HashSet<>();
                DynamicObjectCollection flowEntryCollection = this.getModel().getEntryEntity("yrpg_bfinfoentity11");
                for (DynamicObject dynamicObject : flowEntryCollection) {
                    DynamicObject flowObj = dynamicObject.getDynamicObject("yrpg_flowid");
                    if (flowObj == null) {
                        continue;
                    }
                    Long flowId = flowObj.getLong("id");
                    if(flowSet.contains(flowId)){
                        // Same 1-based seq to 0-based row index conversion as the invoice path.
                        rowSeqSet.add(dynamicObject.getInt("seq")-1);
                    }
                }
                if (rowSeqSet.isEmpty()){
                    bfinfoEntryGrid.selectRows(-1);
                }else {
                    int[] newArray = rowSeqSet.stream().mapToInt(Integer::intValue).toArray();
                    bfinfoEntryGrid.selectRows(newArray, newArray[0]);
                }
            }
        } catch (KDException exception) {
            this.getView().showErrorNotification(exception.getMessage());
        }
    }

    /**
     * 同步保关流水信息类型分录
     * @param invoiceFlow 保关流水信息类型实体分录
     * @param flowSet 通过保关流水信息单据体得到的所有已经存在的流水号
     */
    private void syncFlow(DynamicObjectCollection invoiceFlow, Set<DynamicObject> flowSet) {
        // Clearing the collection and pushing it to the entry cache empties the entry, so the rows
        // added below start at index 0.
        invoiceFlow.clear();
        this.getModel().updateEntryCache(invoiceFlow);
        int rowIndex = 0;
        for (DynamicObject dynamicObject : flowSet) {
            // Each flownewentry operation is expected to append one empty row, which rowIndex then
            // addresses.
            this.getView().invokeOperation("flownewentry");
            // Rows are filled in HashSet iteration order, so the flow entry has no defined sort
            // order.
            this.getModel().getEntryRowEntity("yrpg_bfinfoentity11", rowIndex).set("yrpg_flowid", dynamicObject);
            rowIndex++;
        }
        // Redraws the grid once after all rows are filled.
        this.getView().updateView("yrpg_bfinfoentity11");
    }

}
