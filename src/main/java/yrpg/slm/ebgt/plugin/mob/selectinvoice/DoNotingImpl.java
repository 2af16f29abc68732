/*
 * Pre-import step whose process does nothing, for bill types needing no preparation.
 */
package yrpg.slm.ebgt.plugin.mob.selectinvoice;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceContext;

public class DoNotingImpl extends BeforeImportInvoiceService {

	public DoNotingImpl(InvoiceContext invoiceContext) {
		super(invoiceContext);
	}

	@Override
	public void process() {

	}

}
