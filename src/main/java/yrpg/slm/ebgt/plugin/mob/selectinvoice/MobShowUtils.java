/*
 * Decides whether the mobile reimbursement form shows its add-invoice button.
 */
package yrpg.slm.ebgt.plugin.mob.selectinvoice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;

public class MobShowUtils {

    /**
     * 报销单手机单据  单据可编辑且费用承担公司启用发票云时显示添加发票按钮
     *
     * @param model 单据模型
     * @param view  单据view
     */
    public static void updateInvoiceCloudEnable(IDataModel model, IFormView view) {
        DynamicObject newCostCompanyDO = (DynamicObject) model.getValue("yrpg_costcompany");
        String billStatus = (String) model.getValue("billstatus");
        // A blank status is treated as A, so a bill with no status yet counts as editable; only A
        // and D pass the check.
        billStatus = StringUtils.defaultIfBlank(billStatus, "A");
        List<String> allowEditStatusList = Arrays.asList("A", "D");
        if (newCostCompanyDO != null && allowEditStatusList.contains(billStatus)) {
            // 合格才进行下面的处理
            boolean invoiceIsEnabled = KingdeeInvoiceCloudConfig.isEnabled((Long) newCostCompanyDO.getPkValue());
            // The button and divider are only ever made visible here, never hidden, so when any
            // condition fails they keep whatever visibility they already had.
            if (invoiceIsEnabled) {
                view.setVisible(true, "btn_add_invoice", "dividelabel1");
            }
        }
    }


}
