/*
 * Gives extension methods a narrowed view of an InvoiceContext. The list getters return the result
 * of ObjectUtils.clone on the context's lists rather than the lists themselves. The config getter
 * falls back to the original config when cloning yields nothing. View methods delegate straight to
 * the context's form view.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.List;

import org.apache.commons.lang.ObjectUtils;

/**
 * 提供给扩展方法使用的
 */
public class InvoiceContextProxy {
    /**
     * Holds a reference only, so every call reads the context's current state.
     */
    private InvoiceContext invoiceContext;

    public InvoiceContextProxy(InvoiceContext invoiceContext) {
        this.invoiceContext = invoiceContext;
    }

    public List<InvoiceVO> getInvoiceVos() {

        // For a Cloneable list such as the default ArrayList, this gives a shallow copy: its
        // elements are the same objects the context holds.
        List<InvoiceVO> invoiceVOs = (List<InvoiceVO>) ObjectUtils.clone(invoiceContext.getInvoiceVOs());
        return invoiceVOs;
    }

    public List<ExpenseEntryBO> getExpenseEntryBOs() {
        return (List<ExpenseEntryBO>) ObjectUtils.clone(invoiceContext.getExpenseEntryBOs());
    }

    public List<InvoiceEntryBO> getInvoiceEntryBOs() {
        return (List<InvoiceEntryBO>) ObjectUtils.clone(invoiceContext.getInvoiceEntryBOs());
    }

    public InvoiceConfig getInvoiceCloudConfig() {
        InvoiceConfig config = invoiceContext.getInvoiceConfig();
        // ObjectUtils.clone returns null for an object that is not Cloneable, and the line below
        // then hands back the context's own config.
        InvoiceConfig copy = (InvoiceConfig) ObjectUtils.clone(config);
        return copy != null ? copy : config;
    }

    /**
     * Requires the context's view to be set, since every view method here dereferences it.
     */
    public String getEntityId() {
        return invoiceContext.getView().getEntityId();
    }

    public void updateView() {
        invoiceContext.getView().updateView();
    }

    public void updateView(String key) {
        invoiceContext.getView().updateView(key);
    }

    public void updateView(String key, int index) {
        invoiceContext.getView().updateView(key, index);
    }

    public void updateView(String key, int index, int parentIndex) {
        invoiceContext.getView().updateView(key, index, parentIndex);
    }

    public void showErrorNotification(String msg) {
        invoiceContext.getView().showErrorNotification(msg);
    }

    public void showTipNotification(String msg) {
        invoiceContext.getView().showTipNotification(msg);
    }
}
