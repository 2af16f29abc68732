/*
 * Fills the fee ratio (yrpg_ebgt_fee_radio) on entry rows when their second-level fee element
 * changes. The creation org and the sale team must be set first. Otherwise an error is shown and
 * the just-chosen fee element is cleared. The ratios come from one query over audited (billstatus
 * "C") yrpg_ebgt_budgetlocation bills that match the org number, the sale team number and the
 * changed fee element numbers. The result is mapped by fee number and written back row by row.
 */
package yrpg.slm.ebgt.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预算分解单据插件
 */
public class BudgetDecomposeBillPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "yrpg_ebgt_feeele2_num": {
                DynamicObject yrpgEbgtSaleteamNum = (DynamicObject) getModel().getValue("yrpg_ebgt_saleteam_num");
                DynamicObject org = (DynamicObject) getModel().getValue("org");
                // The org is checked before the sale team. Either break skips the ratio lookup
                // completely.
                if (org == null) {
                    getView().showErrorNotification("请先填写创建组织！");
                    getModel().setValue("yrpg_ebgt_feeele2_num", null);
                    break;
                }
                if (yrpgEbgtSaleteamNum == null) {
                    getView().showErrorNotification("请先填写销售队伍！");
                    getModel().setValue("yrpg_ebgt_feeele2_num", null);
                    break;
                }
                propertyChangedByFeeele2(e, org);
                break;
            }
            default:
                break;
        }
    }

    private void propertyChangedByFeeele2(PropertyChangedArgs e, DynamicObject org) {
        // The change set can hold several rows, for example from a batch fill. Each row carries
        // its own row index.
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject saleteam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam_num");
        String saleteamNumber = saleteam.getString("number");
        // 新增成本要素
        List<DynamicObject> fee2List = new ArrayList<>();
        for (ChangeData changeData : changeSet) {
            Object newValue = changeData.getNewValue();
            if (newValue != null) {
                DynamicObject fee2 = (DynamicObject) newValue;
                fee2List.add(fee2);
            }
        }
        // 取出编码
        List<String> numList = fee2List.stream().map(dy -> dy.getString("number")).collect(Collectors.toList());
        // One query covers all changed fee numbers, rather than one query per row.
        DynamicObjectCollection budgetlocationCollection = QueryServiceHelper.query("yrpg_ebgt_budgetlocation",
                "yrpg_entry.yrpg_ebgt_fee_radio feeradio,billno,yrpg_entry.yrpg_ebgt_feeele2_num.number fee2number",
                new QFilter("org.number", "=", org.getString("number"))
                        .and("yrpg_entry.yrpg_ebgt_feeele2_num.number", "in", numList)
                        .and("yrpg_ebgt_saleteam.number", "=", saleteamNumber)
                        .and("billstatus", "=", "C").toArray());
        HashMap<String, BigDecimal> map = new HashMap<>();
        // 以费用编码为键 费率为值的数据结构

        for (DynamicObject budgetlocation : budgetlocationCollection) {
            // If several audited bills give the same fee number, the row the query returns last
            // overwrites earlier ones.
            map.put(budgetlocation.getString("fee2number"), budgetlocation.getBigDecimal("feeradio"));
        }
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            Object newValue = changeData.getNewValue();
            if (newValue != null) {
                DynamicObject fee2 = (DynamicObject) newValue;
                // A fee number with no matching bill gives null from the map, which clears the
                // ratio. Example: fees A and B with only A→0.3 found, so row A gets 0.3 and row B
                // is emptied.
                this.getModel().setValue("yrpg_ebgt_fee_radio", map.get((fee2.getString("number"))), rowIndex);
            }
        }
    }
}
