/*
 * Runs before invoices are imported into a public reimbursement bill, deleting expense rows whose
 * amount is null or zero and whose source is not the invoice cloud, and records one info message
 * per deleted row under this class's name.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import org.apache.commons.lang3.StringUtils;

/**
 * 对公报销单导入发票前的处理：删除报销金额为0且不是发票云导入的明细行
 */
public class PubReimburseBeforeImportInvoiceServiceImpl extends BeforeImportInvoiceService {

    private static final String EXPENSE_ITEM_ENTRY = "yrpg_ebgt_authenticity";

    public PubReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext, IFormView view) {
        super(invoiceContext);
        this.view = view;
    }

    @Override
    public void process() {
        IDataModel dataModel = view.getModel();
        // Bills without this entry skip the step and add no result entry.
        if (dataModel.getProperty(EXPENSE_ITEM_ENTRY) == null) {
            return;
        }
        InvoiceProcessResult ipr = new InvoiceProcessResult();
        ipr.setServiceName(this.getClass().getName());
        invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);
        // Walking from the last row down keeps the indexes of unvisited rows valid after each
        // deletion; with rows 0 to 3 and rows 1 and 3 at zero, row 3 and then row 1 are removed.
        for (int rowIndex = dataModel.getEntryRowCount(EXPENSE_ITEM_ENTRY) - 1; rowIndex >= 0; rowIndex--) {
            // When the model has no itemfrom property the source is an empty string, so only the
            // amount decides.
            String itemfrom = dataModel.getProperty("itemfrom") == null ? "" : (String) dataModel.getValue("itemfrom", rowIndex);
            BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("yrpg_ebgt_realexattot", rowIndex);
            if (!StringUtils.equals(itemfrom, ItemFrom.InvoiceCloud.getValue())
                    && (expenseAmount == null || expenseAmount.signum() == 0)) {
                ipr.getProcessResult().add(new InvoiceProcessMessage("明细行 " + rowIndex + " 报销金额为0，删除该明细行。", "info"));
                dataModel.deleteEntryRow(EXPENSE_ITEM_ENTRY, rowIndex);
            }
        }
    }
}
