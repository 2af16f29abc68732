/*
 * Links invoice rows to business flow rows on one form. When invoice rows are selected,
 * relatedEntryInvisable selects the flow-grid rows whose flow IDs appear in those invoices'
 * yrpg_bfinfos1 collections. After an invoice operation, changeFlowStatusAfterOperate writes the
 * given status into yrpg_isuse on every flow referenced by the invoices and saves those flows.
 * Both methods read the flow object from each yrpg_bfinfos1 entry's fbasedataid field.
 */
package yrpg.slm.ebgt.plugin.form.SWK;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SWKHelper {
    /**
     * @description 显示流程联动信息
     * iFormView 表单对象
     */
    public void relatedEntryInvisable(IFormView iFormView) {
        EntryGrid bfinfoEntryGrid = iFormView.getControl("yrpg_bfinfoentity11");
        EntryGrid invoiceEntryGrid = iFormView.getControl("invoiceentry");
        int[] selectRows = invoiceEntryGrid.getSelectRows();

        if (selectRows.length == 0) {
            bfinfoEntryGrid.selectRows(-1);
        } else {
            // Resetting the flow grid first means no stale selection survives, even when an empty
            // invoice entry ends the method on the next check.
            bfinfoEntryGrid.selectRows(-1);
            DynamicObjectCollection invoiceCollection = iFormView.getModel().getEntryEntity("invoiceentry");

            if (invoiceCollection.isEmpty()) return;
            // 保存独特流程ID，用于筛选
            Set<Long> flowSet = new HashSet<Long>();

            for (int selectRow : selectRows) {
                // The selected grid index is used directly as the position in the invoice entry
                // collection.
                DynamicObject rowData = iFormView.getModel().getEntryEntity("invoiceentry").get(selectRow);
                if (rowData != null) {
                    DynamicObjectCollection bfinfoCollection = rowData.getDynamicObjectCollection("yrpg_bfinfos1");
                    if (bfinfoCollection != null) {
                        for (DynamicObject bfinfo : bfinfoCollection) {
                            Object fbasedataid = bfinfo.get("fbasedataid");
                            // Entries whose fbasedataid is not a loaded object are skipped rather
                            // than failing.
                            if (fbasedataid instanceof DynamicObject) {
                                Long flowId = ((DynamicObject) fbasedataid).getLong("id");
                                if (flowId != null) {
                                    flowSet.add(flowId);
                                }
                            }
                        }
                    }
                }
            }

            Set<Integer> rowSeqSet = new HashSet<>();
            DynamicObjectCollection flowEntryCollection = iFormView.getModel().getEntryEntity("yrpg_bfinfoentity11");
            for (DynamicObject dynamicObject : flowEntryCollection) {
                DynamicObject flowObj = dynamicObject.getDynamicObject("yrpg_flowid");
                if (flowObj == null) {
                    continue;
                }
                Long flowId = flowObj.getLong("id");
                if (flowSet.contains(flowId)) {
                    // seq counts from 1 but grid rows count from 0, so a flow row with seq 3 is
                    // selected as row 2.
                    rowSeqSet.add(dynamicObject.getInt("seq") - 1);
                }
            }
            if (rowSeqSet.isEmpty()) {
                bfinfoEntryGrid.selectRows(-1);
            } else {
                int[] newArray = rowSeqSet.stream().mapToInt(Integer::intValue).toArray();
                // The focused row is whichever index the hash set yields first, which need not be
                // the lowest one.
                bfinfoEntryGrid.selectRows(newArray, newArray[0]);
            }
        }

    }

    /**
     * @description 发票操作实现后，改变联动流程状态
     * invoice 发票主单字段
     */
    public void changeFlowStatusAfterOperate(DynamicObjectCollection invoice, Boolean status) {
        // Only invoices with at least one linked flow are kept.
        Set<DynamicObject> invoiceSet = invoice.stream().filter(x -> x.getDynamicObjectCollection("yrpg_bfinfos1").size() > 0).collect(Collectors.toSet());
        Set<DynamicObject> flowSet = new HashSet<>();
        for (DynamicObject obj : invoiceSet) {
            DynamicObjectCollection yrpg_bfinfos1 = obj.getDynamicObjectCollection("yrpg_bfinfos1");
            for (DynamicObject dynamicObject : yrpg_bfinfos1) {
                DynamicObject baseData = (DynamicObject) dynamicObject.get("fbasedataid");
                baseData.set("yrpg_isuse", status);
                flowSet.add(baseData);
            }
        }
        // All changed flows are written in one save call.
        SaveServiceHelper.save(flowSet.toArray(new DynamicObject[0]));

    }


}
