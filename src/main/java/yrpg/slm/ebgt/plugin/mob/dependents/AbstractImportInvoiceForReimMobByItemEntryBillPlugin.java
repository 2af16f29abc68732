/*
 * Mobile reimbursement form plugin that connects two import buttons to the invoice import flow it
 * inherits. A click on either button first goes through the inherited click handling, and then its
 * key is passed to importInvoiceMob. The merge service used for the import is a
 * MergeInvoicesInOneServiceImpl. It is bound to the selected expense entry id and to this form's
 * model.
 */
package yrpg.slm.ebgt.plugin.mob.dependents;

import java.util.EventObject;

import kd.bos.form.control.Control;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.AbstractImportInvoiceForReimByItemEntryBillPlugin;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceContext;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceMobClientInterface;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.MergeInvoiceService;

/**
 * 报销单移动端插件 核心逻辑由 AbstractImportInvoiceForReimByItemEntryBillPlugin 进行实现
 *
 * @see AbstractImportInvoiceForReimByItemEntryBillPlugin
 */

public abstract class AbstractImportInvoiceForReimMobByItemEntryBillPlugin
        extends AbstractImportInvoiceForReimByItemEntryBillPlugin
        implements InvoiceMobClientInterface {

    /**
     * Listens only to these two button keys, and click below checks the same two keys, so the two
     * lists must stay in step.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{
                "importinvoiceallforone",
                "importinvoicemergebyitem"});
    }

    @Override
    public MergeInvoiceService getMergeInvoiceService(InvoiceContext invoiceContext) {
        getClickKey();
        MergeInvoicesInOneServiceImpl mergeInvoiceService;
        // The inherited getOrSetSelectedExpenseEntryId supplies the entry id that the merge
        // service works against.
        long selectedItemId = getOrSetSelectedExpenseEntryId();
        mergeInvoiceService = new MergeInvoicesInOneServiceImpl(invoiceContext, selectedItemId, getModel());
        return mergeInvoiceService;
    }

    @Override
    public void click(EventObject evt) {
        // The inherited click handling runs for every control before the mobile import starts.
        super.click(evt);
        Object source = evt.getSource();
        // A source that is not a Control is ignored, because only a control's key can identify the
        // button.
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            if (StringUtils.equals(key, "importinvoiceallforone")
                    || StringUtils.equals(key, "importinvoicemergebyitem")) {
                // The pressed key is passed through so that importInvoiceMob can tell which of the
                // two imports was asked for.
                importInvoiceMob(key);
            }
        }
    }
}
