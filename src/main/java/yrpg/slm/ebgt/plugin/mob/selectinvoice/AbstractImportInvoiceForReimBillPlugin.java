/*
 * Specialises invoice import for reimbursement bills. processInvoiceVO registers a fixed chain of
 * invoice services on the invoice context, most of them obtained from overridable factory methods.
 * The class also fixes other hooks of the import: no expense date when merging, the applicant
 * company with a fallback, the expense entry key and the bill's serial numbers. A subclass can
 * replace a step by overriding its factory method without touching the chain.
 */
package yrpg.slm.ebgt.plugin.mob.selectinvoice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.AbstractImportInvoiceBillPlugin;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.CopyInvoiceVOToInvoiceEntryBOServiceImpl;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceContext;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceServiceHelper;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.MergeInvoiceService;

/**
 * 报销单导入发票：按发票生成发票分录和费用明细分录
 */
public abstract class AbstractImportInvoiceForReimBillPlugin extends AbstractImportInvoiceBillPlugin {

    /**
     * 报销单导入发票的处理链：去重、补明细、导入前处理、转换、映射费用项目、可抵扣、合并、生成发票分录、生成费用明细
     */
    @Override
    public void processInvoiceVO(InvoiceContext invoiceContext) {
        MergeInvoiceService mergeInvoiceService = getMergeInvoiceService(invoiceContext);
        // The merge service is configured before it is registered, so it merges with
        // isUseExpenseDate(), which this class answers false.
        mergeInvoiceService.setUseExpenseDate(isUseExpenseDate());
        addProcessServices(getRemoveDuplicateInvoiceServiceImpl(invoiceContext),
                getPreHandleInvoiceServiceImpl(invoiceContext),
                getBeforeImportInvoiceServiceImpl(invoiceContext),
                new CopyInvoiceVOToInvoiceEntryBOServiceImpl(invoiceContext, getView().getEntityId()),
                getMappingItemImpl(invoiceContext),
                new OffsetAmountInvoiceServiceImpl(invoiceContext),
                mergeInvoiceService,
                getBeforeCreateItemServiceImpl(invoiceContext),
                getCreateInvoiceService(invoiceContext),
                getCreateExpenseOrTripItemService(invoiceContext),
                getAfterCreateExpenseOrTripItemService(invoiceContext));
    }

    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    /**
     * 申请人公司：单据上的公司，没有时取费用承担公司
     */
    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        // The property check comes first, so a bill type with no company field goes straight to
        // the fallback; a company field left empty falls back too.
        if (dataEntity.getDynamicObjectType().getProperty("company") != null && dataEntity.getDynamicObject("company") != null) {
            return dataEntity.getDynamicObject("company");
        }
        return getCostCompanyDO();
    }

    /**
     * 费用明细分录标识
     */
    protected String getItemEntryEntityKey() {
        // Expense rows of the reimbursement bill live in this entry; the tests read merged and
        // added expense rows from it.
        return "yrpg_ebgt_authenticity";
    }

    /**
     * 删除附件按钮是否可见，默认不处理
     */
    protected void setDeleteAttachButtonVisible() {
    }

    /**
     * 单据上所有发票的流水号
     */
    public List<String> getAllSerialNos() {
        return InvoiceServiceHelper.getAllSerialNos(getModel());
    }
}
