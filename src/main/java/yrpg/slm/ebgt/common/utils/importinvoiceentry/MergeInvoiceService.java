/*
 * Abstract base for invoice services that merge invoice items: it holds a data model and an
 * expense-date flag for subclasses, plus two helpers that work on grouped item entries and on the
 * invoice heads in the shared invoice context. The earliest-date helper picks a date for a merged
 * group. The link-detail helper marks heads whose items point to exactly one expense item.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;

public abstract class MergeInvoiceService extends AbstractInvoiceService {
    private IDataModel model;
    private boolean useExpenseDate;

    public MergeInvoiceService(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }
    public IDataModel getModel() {
        return this.model;
    }
    public void setModel(IDataModel model) {
        this.model = model;
    }
    public boolean getUseExpenseDate() {
        return useExpenseDate;
    }
    public void setUseExpenseDate(boolean useExpenseDate) {
        this.useExpenseDate = useExpenseDate;
    }

    /**
     * Starts from the first item's head date, then scans every item, including the first, keeping
     * the smallest non-null date. For example, dates of the 5th, null and the 3rd give the 3rd. An
     * empty list, or one where every date is null, falls back to the current time, so the result
     * is never null.
     */
    protected Date getEarliestDate(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        Date invoiceDate = null;
        if (!groupedInvoiceItemEntryBOs.isEmpty()) {
            invoiceDate = groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceDate();
            Iterator iterator = groupedInvoiceItemEntryBOs.iterator();
            while (iterator.hasNext()) {
                InvoiceItemEntryBO invoiceItemEntryBO = (InvoiceItemEntryBO) iterator.next();
                Date invoiceDateTemp = invoiceItemEntryBO.getInvoiceEntryBO().getInvoiceDate();
                if (invoiceDate == null) {
                    invoiceDate = invoiceDateTemp;
                } else if (invoiceDateTemp != null && invoiceDateTemp.compareTo(invoiceDate) < 0) {
                    invoiceDate = invoiceDateTemp;
                }
            }
        }
        if (invoiceDate == null) {
            invoiceDate = new Date();
        }
        return invoiceDate;
    }

    /**
     * Sets the linkage flag only on heads with exactly one item whose expense item id is non-null.
     * Heads with no items, several items or a null id keep whatever flag they already had, because
     * this method never sets it to false.
     */
    protected void updateLinkDetail() {
        List<InvoiceEntryBO> invoiceEntryBOs = this.invoiceContext.getInvoiceEntryBOs();
        invoiceEntryBOs.forEach(invoiceEntry -> {
            List<InvoiceItemEntryBO> invoiceItemEntry = invoiceEntry.getInvoiceItemEntryBOs();
            List<Long> expenseItemIdList = invoiceItemEntry.stream().map((invoiceItem) -> {
                return invoiceItem.getExpenseItemId();
            }).collect(Collectors.toList());
            if (!expenseItemIdList.isEmpty()) {
                if (expenseItemIdList.size() == 1) {
                    if (expenseItemIdList.get(0) != null) {
                        invoiceEntry.setLinkageDetail(true);
                    }
                }
            }
        });
    }

    /**
     * Always returns false; the matching setter stores nothing.
     */
    @Deprecated
    public boolean isImportNonDeductionTaxAmount() {
        return false;
    }

    @Deprecated
    public void setImportNonDeductionTaxAmount(boolean isImportNonDeductionTaxAmount) {
    }
}
