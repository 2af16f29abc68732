/*
 * Preprocessing step that gives every invoice in the context at least one detail line, so later
 * steps that walk the items always have one to map.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.ArrayList;
import java.util.List;

/**
 * 发票预处理：没有明细的发票，按发票表头补一行明细
 */
public class PreHandleInvoiceServiceImpl extends PreHandleInvoiceService {

    public PreHandleInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    @Override
    public void process() {
        for (InvoiceVO invoiceVO : invoiceContext.getInvoiceVOs()) {
            // Null and empty item lists are treated alike: both get a new list holding one line
            // copied from the header amount, tax amount and tax rate; invoices that already have
            // lines are left as they are.
            if (invoiceVO.getItems() == null || invoiceVO.getItems().isEmpty()) {
                InvoiceItemVO item = new InvoiceItemVO();
                item.setDetailAmount(invoiceVO.getAmount());
                item.setTaxAmount(invoiceVO.getTaxAmount());
                item.setTaxRate(invoiceVO.getTaxRate());
                List<InvoiceItemVO> items = new ArrayList<>();
                items.add(item);
                invoiceVO.setItems(items);
            }
        }
    }
}
