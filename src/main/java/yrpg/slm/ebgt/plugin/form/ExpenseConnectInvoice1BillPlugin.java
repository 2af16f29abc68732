/*
 * Keeps the summary entry yrpg_mxnoasso_report in step with the detail entry
 * yrpg_ebgt_authenticity. Detail rows and summary rows are matched on application id plus
 * application line id. For each key, the summary's tax-inclusive total and amount columns hold the
 * sums of the matching detail rows. Sums are recomputed when a detail amount changes, after a
 * detail row is deleted, and for every detail row after the fzh operation. setWBamount recomputes
 * one key and column pair, while afterDeleteRow makes its own pass over all summary rows.
 */
package yrpg.slm.ebgt.plugin.form;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.StringUtil;
import kd.sdk.plugin.Plugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用关联发票界面插件
 *
 */
public class ExpenseConnectInvoice1BillPlugin extends AbstractBillPlugIn implements Plugin {
    private static final Log log = LogFactory.getLog(ExpenseConnectInvoice1BillPlugin.class);
    private static String[] payerTypeArray;

    /**
     * These hold clones of an entry taken just before a row is deleted from it and are kept for
     * the life of this plugin instance.
     */
    private DynamicObjectCollection authenticity = null;
    private DynamicObjectCollection invoiceentrys = null;
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain", "advcontoolbarap");
    }
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        if ("yrpg_ebgt_authenticity".equals(e.getEntryProp().getName())) {
            // The clone is taken here because the row is already gone by the time afterDeleteRow
            // runs.
            this.authenticity = (DynamicObjectCollection) this.getModel().getEntryEntity("yrpg_ebgt_authenticity").clone();
        }
        if ("invoiceentry".equals(e.getEntryProp().getName())) {
            this.invoiceentrys = (DynamicObjectCollection) this.getModel().getEntryEntity("invoiceentry").clone();
        }
    }
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        //删除行后按申请单号和行号重新汇总清单中的价税合计和金额
        if ("yrpg_ebgt_authenticity".equals(e.getEntryProp().getName())) {
            DynamicObjectCollection enticity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            DynamicObjectCollection mxassEntry = this.getModel().getEntryEntity("yrpg_mxnoasso_report");
            for (DynamicObject mxass : mxassEntry) {
                String planId1 = mxass.getString("yrpg_applicationid");
                String planLine1 = mxass.getString("yrpg_applicationentryid");
                BigDecimal sumValue = BigDecimal.ZERO;
                BigDecimal sumValue1 = BigDecimal.ZERO;
                // Each summary row is rebuilt from zero. If detail rows of 100 and 50 remain for
                // its key, it becomes 150; if none remain, it is reset to zero. The other paths
                // never reach that zero case, because they run only for keys still present in the
                // detail entry.
                for (DynamicObject city : enticity) {
                    String planId = city.getString("yrpg_applicationid2");
                    String planLine = city.getString("yrpg_applicationentryid2");
                    // Both ids must match, so the same application id with a different line feeds
                    // a separate summary row.
                    if (planId.equals(planId1) && planLine.equals(planLine1)) {
                        sumValue = sumValue.add(city.getBigDecimal("yrpg_ebgt_realexattot"));
                        sumValue1 = sumValue1.add(city.getBigDecimal("yrpg_ebgt_realexpamount"));
                    }
                }
                mxass.set("yrpg_wbapport_wbamoun", sumValue);
                mxass.set("yrpg_wbapport_amoun", sumValue1);
            }
            // A full view refresh is used here so that both rewritten summary columns are shown.
            this.getView().updateView();
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        if (StringUtils.equals("fzh", formOperate.getOperateKey())) {
            //遍历分录，按申请单号和行号汇总金额并更新到清单
            DynamicObjectCollection enticity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            // Each detail row triggers a full recomputation of its key, so a key shared by three
            // rows is summed three times with the same result.
            for (DynamicObject entry : enticity) {
                String wbLine = entry.getString("yrpg_applicationentryid2");
                String wbId = entry.getString("yrpg_applicationid2");
                if (StringUtil.isNotEmpty(wbLine) && StringUtil.isNotEmpty(wbId)) {
                    setWBamount(wbLine, wbId, "yrpg_ebgt_realexattot", "yrpg_wbapport_wbamoun");
                    setWBamount(wbLine, wbId, "yrpg_ebgt_realexpamount", "yrpg_wbapport_amoun");
                }
            }
        }
    }

    /**
     * 汇总分录中申请单号和行号相同的金额，更新到清单对应行
     */
    private void setWBamount(String planLine, String planId, String formFiledKey, String filedKey) {
        // formFiledKey names the detail column summed and filedKey the summary column written:
        // yrpg_ebgt_realexattot feeds yrpg_wbapport_wbamoun, and yrpg_ebgt_realexpamount feeds
        // yrpg_wbapport_amoun. A blank id or line writes nothing.
        if (StringUtil.isNotEmpty(planLine) && StringUtil.isNotEmpty(planId)) {
            DynamicObjectCollection enticity = this.getModel().getEntryEntity("yrpg_ebgt_authenticity");
            DynamicObjectCollection mxassEntry = this.getModel().getEntryEntity("yrpg_mxnoasso_report");
            BigDecimal sumValue = BigDecimal.ZERO;
            for (DynamicObject entry : enticity) {
                String planId1 = entry.getString("yrpg_applicationid2");
                String planLine1 = entry.getString("yrpg_applicationentryid2");
                if (planId.equals(planId1) && planLine.equals(planLine1)) {
                    sumValue = sumValue.add(entry.getBigDecimal(formFiledKey));
                }
            }
            //将汇总值写入清单中匹配的行
            for (DynamicObject mxass : mxassEntry) {
                String planId1 = mxass.getString("yrpg_applicationid");
                String planLine1 = mxass.getString("yrpg_applicationentryid");
                if (planId.equals(planId1) && planLine.equals(planLine1)) {
                    // Every summary row with this key gets the same sum, so duplicate summary rows
                    // stay equal.
                    mxass.set(filedKey, sumValue);
                }
            }

            // Only the summary entry is refreshed here, unlike the full refresh after a delete.
            this.getView().updateView("yrpg_mxnoasso_report");
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first change in the set is handled, so a batch change over several rows updates
        // the summary for the first row only.
        ChangeData changeData = (e.getChangeSet())[0];
        int rowIndex = changeData.getRowIndex();
        switch (fieldKey) {
            case "yrpg_ebgt_realexattot": { // 税价合计
                //通过行号获取相等的数值放到对应需要调整的数值进行金额合计
                DynamicObject saleTeam = (DynamicObject) this.getModel().getValue("yrpg_ebgt_saleteam");
                //找到对应的计划编号相加判断一样的，放到反查单据对应的那一列
                if (saleTeam != null) {
                    // The tax-inclusive total is summarised only when a sales team is set; the
                    // amount case below has no such condition.
                    String wbline = this.getModel().getValue("yrpg_applicationentryid2", rowIndex).toString();
                    String wbid = this.getModel().getValue("yrpg_applicationid2", rowIndex).toString();
                    if (StringUtil.isNotEmpty(wbline) && StringUtil.isNotEmpty(wbid)) {
                        setWBamount(wbline, wbid, "yrpg_ebgt_realexattot", "yrpg_wbapport_wbamoun");
                    }
                }
                break;
            }
            case "yrpg_ebgt_realexpamount": { // 金额合计
                //找到对应的计划编号相加判断一样的，放到反查单据对应的那一列
                String wbline = this.getModel().getValue("yrpg_applicationentryid2", rowIndex).toString();
                String wbid = this.getModel().getValue("yrpg_applicationid2", rowIndex).toString();
                if (StringUtil.isNotEmpty(wbline) && StringUtil.isNotEmpty(wbid)) {
                    setWBamount(wbline, wbid, "yrpg_ebgt_realexpamount", "yrpg_wbapport_amoun");
                }

                break;
            }

        }
    }

}
