/*
 * Base for single invoice-processing steps. It keeps the InvoiceContext it is given and refuses
 * add, so a subclass cannot hold child steps.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

/**
 * <p>发票处理基类</p>
 *
 */
public  abstract class AbstractInvoiceService implements IInvoiceService{

	protected  InvoiceContext invoiceContext;
	
	
	public AbstractInvoiceService(InvoiceContext invoiceContext) {
		super();
		this.invoiceContext = invoiceContext;
	}


	@Override
	public void add(IInvoiceService uploadInvoiceService) {
		throw new UnsupportedOperationException();

	}

}
