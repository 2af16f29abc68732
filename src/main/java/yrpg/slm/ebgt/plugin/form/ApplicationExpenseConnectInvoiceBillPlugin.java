/*
 * Keeps the amount totals on the plan association entry (yrpg_plan_mxassociation) in step with the
 * authenticity entry (yrpg_ebgt_authenticity). For each pair of plan id and plan line, the two
 * authenticity amount columns are summed into yrpg_apport_amount and yrpg_apport_samount on the
 * matching association rows. Three events start a recount: deleting an authenticity row recounts
 * every association row, the "fzh" operation recounts the key of each authenticity row, and
 * editing either amount recounts the edited row's key. setJhhdamount does the shared summing. It
 * reads both entries from the model on each call, so it always works on their current rows.
 */
package yrpg.slm.ebgt.plugin.form;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.StringUtil;
import kd.sdk.plugin.Plugin;

import org.apache.commons.lang3.StringUtils;

public class ApplicationExpenseConnectInvoiceBillPlugin extends AbstractBillPlugIn implements Plugin {
    private static final Log log = LogFactory.getLog(ApplicationExpenseConnectInvoiceBillPlugin.class);
    private static String[] payerTypeArray = null;
    private DynamicObjectCollection authenticity = null;
    private DynamicObjectCollection invoiceentrys = null;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain", "advcontoolbarap");
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // The name of the entry that lost a row decides whether totals are rebuilt, so deletes in
        // other entries leave the association amounts alone.
        String billentry = e.getEntryProp().getName();

        if ("yrpg_ebgt_authenticity".equals(billentry)) {
            DynamicObjectCollection enticity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            DynamicObjectCollection mxassEntry = this.getModel().getEntryEntity("yrpg_plan_mxassociation");

            for (DynamicObject mxass : mxassEntry) {
                String mxPlanId = mxass.getString("yrpg_expplanid");
                String mxPlanLine = mxass.getString("yrpg_expplanentryid");
                BigDecimal sumValue = BigDecimal.ZERO;
                BigDecimal sumSValue = BigDecimal.ZERO;
                for (DynamicObject city : enticity) {
                    String planId = city.getString("yrpg_ebgt_planid");
                    String planLine = city.getString("yrpg_ebgt_planline");
                    if (planId.equals(mxPlanId) && planLine.equals(mxPlanLine)) {
                        sumValue = sumValue.add(city.getBigDecimal("yrpg_ebgt_realexpamount"));
                        sumSValue = sumSValue.add(city.getBigDecimal("yrpg_ebgt_srealexpamount"));
                    }
                }


                // Values are written straight onto the row objects rather than through
                // model.setValue, which is why the view is refreshed afterwards.
                mxass.set("yrpg_apport_amount", sumValue);
                mxass.set("yrpg_apport_samount", sumSValue);
            }
            this.getView().updateView();
        }
    }

    /**
     * 点击按钮操作事件（直接操作，不经过面板）
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        // Only the operation key "fzh" triggers a recount. Other operations pass through
        // untouched.
        if (StringUtils.equals("fzh", formOperate.getOperateKey())) {
            DynamicObjectCollection enticity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            // Authenticity rows that share a key make the same sum be computed again. Each pass
            // writes the same totals, so the result does not change.
            for (DynamicObject entry : enticity) {
                String planLine = entry.getString("yrpg_ebgt_planline");
                String planId = entry.getString("yrpg_ebgt_planid");
                if (StringUtil.isNotEmpty(planLine) && StringUtil.isNotEmpty(planId)) {
                    this.setJhhdamount(planLine, planId, "yrpg_ebgt_realexpamount", "yrpg_apport_amount");
                    this.setJhhdamount(planLine, planId, "yrpg_ebgt_srealexpamount", "yrpg_apport_samount");
                }
            }
        }
    }

    /**
     * formFiledKey names the authenticity column to sum, and filedKey names the association column
     * that receives the total. The sum covers every authenticity row matching both planId and
     * planLine. Example: with rows (P,1,30), (P,1,20) and (P,2,5), key (P,1) gives 50. If no
     * association row matches, nothing is written.
     */
    private void setJhhdamount(String planLine, String planId, String formFiledKey, String filedKey) {
        if (StringUtil.isNotEmpty(planLine) && StringUtil.isNotEmpty(planId)) {
            DynamicObjectCollection enticity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            DynamicObjectCollection mxassEntry = this.getModel().getEntryEntity("yrpg_plan_mxassociation");

            BigDecimal sumValue = BigDecimal.ZERO;
            for (DynamicObject entry : enticity) {
                String entryPlanId = entry.getString("yrpg_ebgt_planid");
                String entryPlanLine = entry.getString("yrpg_ebgt_planline");
                if (planId.equals(entryPlanId) && planLine.equals(entryPlanLine)) {
                    sumValue = sumValue.add(entry.getBigDecimal(formFiledKey));
                }
            }
            // 回写计划明细关联分录的汇总金额
            for (DynamicObject mxass : mxassEntry) {
                String mxPlanId = mxass.getString("yrpg_expplanid");
                String mxPlanLine = mxass.getString("yrpg_expplanentryid");
                if (planId.equals(mxPlanId) && planLine.equals(mxPlanLine)) {
                    mxass.set(filedKey, sumValue);
                }
            }
            // Only the association entry is redrawn, not the whole form.
            this.getView().updateView("yrpg_plan_mxassociation");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first change in the change set is read, so the plan key comes from that row.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        IDataModel model = this.getModel();

        switch (fieldKey) {
            case "yrpg_ebgt_realexpamount":
            case "yrpg_ebgt_srealexpamount":
                String planLine = model.getValue("yrpg_ebgt_planline", rowIndex).toString();
                String planId = model.getValue("yrpg_ebgt_planid", rowIndex).toString();
                if (StringUtil.isNotEmpty(planLine) && StringUtil.isNotEmpty(planId)) {
                    // Both columns are recounted whichever amount changed, so the two association
                    // totals always come from the same rows.
                    this.setJhhdamount(planLine, planId, "yrpg_ebgt_realexpamount", "yrpg_apport_amount");
                    this.setJhhdamount(planLine, planId, "yrpg_ebgt_srealexpamount", "yrpg_apport_samount");
                }
                break;


        }
    }
}
