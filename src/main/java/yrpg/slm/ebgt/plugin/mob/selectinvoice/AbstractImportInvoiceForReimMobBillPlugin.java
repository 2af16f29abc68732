/*
 * Mobile base for invoice import that shows the invoice attachment panel only when invoice cloud
 * is enabled for the cost company.
 */
package yrpg.slm.ebgt.plugin.mob.selectinvoice;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.ErCommonUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceMobClientInterface;
import yrpg.slm.ebgt.common.utils.invoice.KingdeeInvoiceCloudConfig;

/**
 *   审核发票云，审批配置控制是否导入发票
 **/
public abstract class AbstractImportInvoiceForReimMobBillPlugin extends AbstractImportInvoiceForReimBillPlugin implements InvoiceMobClientInterface {

    @Override
    protected void setDeleteAttachButtonVisible() {
        // With no cost company the id is null, and the panel is hidden without querying the
        // invoice cloud setting.
        Long costCompanyId = ErCommonUtils.getPk(getCostCompanyDO());
        boolean invoiceIsEnabled = costCompanyId == null ? false : KingdeeInvoiceCloudConfig.isEnabled(costCompanyId.longValue());
        // 审核发票云开关是否打开
        this.getView().setVisible(invoiceIsEnabled, "invoiceattachpanel");
    }

}
