/*
 * Holds state shared by the incremental invoice services: the form data model, a trip-item flag
 * that starts false and an invoice currency id that is zero until set. Subclasses read these
 * through the getters, so the setters must run before processing starts.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import kd.bos.entity.datamodel.IDataModel;

public abstract class IncrementalServiceI extends AbstractInvoiceService {
    private IDataModel model;
    private boolean isTripItem = false;
    private long invoiceCurrencyId;

    public IncrementalServiceI(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }


    public boolean isTripItem() {
        return isTripItem;
    }

    public void setTripItem(boolean tripItem) {
        isTripItem = tripItem;
    }


    public long getInvoiceCurrencyId() {
        return invoiceCurrencyId;
    }

    public void setInvoiceCurrencyId(long invoiceCurrencyId) {
        this.invoiceCurrencyId = invoiceCurrencyId;
    }

    public IDataModel getModel() {
        return model;
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }
}
