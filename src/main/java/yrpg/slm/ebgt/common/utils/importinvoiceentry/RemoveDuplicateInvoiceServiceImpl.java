/*
 * Drops invoices already on the page, and repeats within the current batch, from the invoice
 * context. It replaces the context list with the kept invoices in their original order and logs
 * one info message per dropped invoice.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 去除重复发票：当前页面已有的发票、本次重复选择的发票不再导入
 */
public class RemoveDuplicateInvoiceServiceImpl extends RemoveInvoiceService {
    private static final Log log = LogFactory.getLog(RemoveDuplicateInvoiceServiceImpl.class);

    private IDataModel dataModel;

    public RemoveDuplicateInvoiceServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
    }

    @Override
    public void process() {
        InvoiceProcessResult ipr = new InvoiceProcessResult();
        ipr.setServiceName(this.getClass().getName());
        invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);
        // Copying into a HashSet lets add act as both lookup and insert; a null list from the
        // context counts as no existing invoices.
        Set<String> existSerialNos = invoiceContext.getCurrentPageInvoiceSerialNos() == null ? new HashSet<>()
                : new HashSet<>(invoiceContext.getCurrentPageInvoiceSerialNos());
        List<InvoiceVO> invoiceVOs = new ArrayList<>();
        for (InvoiceVO invoiceVO : invoiceContext.getInvoiceVOs()) {
            // add returns false for a serial number already seen, so the first occurrence wins:
            // for serials [A, B, A] with A on the page, only B is kept. Null serial numbers are
            // deduplicated too, so only the first passes.
            if (existSerialNos.add(invoiceVO.getSerialNo())) {
                invoiceVOs.add(invoiceVO);
            } else {
                String info = "发票 " + invoiceVO.getInvoiceNo() + " 已导入，不再重复导入。";
                log.info(info);
                ipr.getProcessResult().add(new InvoiceProcessMessage(info, "info"));
            }
        }
        invoiceContext.setInvoiceVOs(invoiceVOs);
    }
}
