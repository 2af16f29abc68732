/*
 * Cleans the daily reimbursement expense entry before invoice import. It deletes rows whose
 * reimbursed amount is null or effectively zero, except rows brought in by invoice cloud. Each
 * deletion is logged and recorded as an info message in a result that is put into the shared
 * invoice context under this class's name.
 */
package yrpg.slm.ebgt.plugin.mob.selectinvoice;

import java.math.BigDecimal;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceContext;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceProcessMessage;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceProcessResult;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.ItemFrom;

/**
 * 日常报销单导入发票前的处理类
 */
public class DailyReimburseBeforeImportInvoiceServiceImpl extends BeforeImportInvoiceService {
    private final static Log log = LogFactory.getLog(DailyReimburseBeforeImportInvoiceServiceImpl.class);


    private String EXPENSE_ITEM_ENTRY = "yrpg_ebgt_authenticity";

    private IDataModel dataModel;

    public DailyReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
    }

    /**
     * 删除报销金额为0且不是云控导入的明细行
     */
    @Override
    public void process() {
        InvoiceProcessResult ipr = new InvoiceProcessResult();
        // The result is registered before the loop, so it exists in the context even when no row
        // is deleted.
        invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);
        ipr.setServiceName(this.getClass().getName());
        // 查看所有明细行
        int expenseItemEntryCount = dataModel.getEntryRowCount(EXPENSE_ITEM_ENTRY);
        // 倒序遍历分录，删除行时不影响尚未遍历的行下标
        for (int rowIndex = expenseItemEntryCount - 1; rowIndex >= 0; rowIndex--) {
            String itemfrom = "";
            // itemfrom is read only if the model defines that property; otherwise it stays empty
            // for every row.
            if (dataModel.getProperty("itemfrom") != null) {
                itemfrom = (String) dataModel.getValue("itemfrom", rowIndex);
            }
            BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("yrpg_ebgt_realexattot", rowIndex);
            if (!StringUtils.equals(itemfrom, ItemFrom.InvoiceCloud.getValue())) {
                // 云控导入的在导入逻辑中删除，不是云控导入的在这里删除
                if (expenseAmount == null || expenseAmount.abs().compareTo(BigDecimal.valueOf(1E-8)) < 0) {
                    // Because rows are visited from the end, rowIndex here is still the row's
                    // original position when it is logged.
                    String deleteInfo = "明细行 " + rowIndex + " 报销金额为0，删除该明细行。";
                    log.info(deleteInfo);
                    ipr.getProcessResult().add(new InvoiceProcessMessage(deleteInfo, "info"));
                    dataModel.deleteEntryRow(EXPENSE_ITEM_ENTRY, rowIndex);
                }
            }
        }
    }
}
