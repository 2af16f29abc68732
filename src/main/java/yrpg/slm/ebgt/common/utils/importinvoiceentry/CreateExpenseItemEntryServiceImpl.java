/*
 * Pipeline step that turns the merged expense-entry BOs in the invoice context into rows of the
 * yrpg_ebgt_authenticity entry on the form model. process keeps only BOs with a non-zero total,
 * creates one new row for each, and passes the row index to the inherited genExpenseItemEntry.
 * createExpenseItemEntry fills one row from one BO. The isOrgOffset flag decides whether tax is
 * split out of the amounts.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 按合并后的费用明细BO生成报销单的费用明细分录
 */
public class CreateExpenseItemEntryServiceImpl extends CreateEntryService {
    private static final Log log = LogFactory.getLog(CreateExpenseItemEntryServiceImpl.class);

    public static final String EXPENSE_ITEM_ENTRY = "yrpg_ebgt_authenticity";

    /**
     * dataModel and isOrgOffset are inherited fields and must be set here before process runs.
     */
    public CreateExpenseItemEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, boolean isOrgOffset) {
        super(invoiceContext);
        this.dataModel = dataModel;
        this.isOrgOffset = isOrgOffset;
    }

    @Override
    public void process() {
        // 总金额为0的明细不导入
        List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs().stream()
                .filter(entry -> entry.getTotalAmount() != null && entry.getTotalAmount().signum() != 0)
                .collect(Collectors.toList());
        // When nothing remains, no row is created and the model is left unchanged.
        if (expenseEntryBOs.isEmpty()) {
            log.info("未导入任何有效发票");
            return;
        }
        for (ExpenseEntryBO expenseEntryBO : expenseEntryBOs) {
            int rowIndex = dataModel.createNewEntryRow(EXPENSE_ITEM_ENTRY);
            // -1 is passed as the parent row index, so no parent row is given.
            genExpenseItemEntry(invoiceContext, expenseEntryBO, rowIndex, -1);
        }
    }

    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        // The id is written directly on the row's DynamicObject, so the new row takes the BO's
        // entry id as its key. The other fields are set through setValue.
        DynamicObject expenseEntryDO = dataModel.getEntryEntity(EXPENSE_ITEM_ENTRY).get(rowIndex);
        // 发票子单据id
        expenseEntryDO.set("id", expenseEntryBO.getEntryId());
        // 导入来源
        dataModel.setValue("itemfrom", ItemFrom.InvoiceCloud.getValue(), rowIndex);
        // 发票类型
        dataModel.setValue("invoicetypeitem", expenseEntryBO.getInvoiceType(), rowIndex);
        // 日期
        dataModel.setValue("happendate", expenseEntryBO.getHappenDate(), rowIndex);
        // 费用项目
        dataModel.setValue("expenseitem", expenseEntryBO.getExpenseItemId(), rowIndex);
        // 币种
        dataModel.setValue("entrycurrency", expenseEntryBO.getEntryCurrencyId(), rowIndex);
        // 金额
        dataModel.setValue("expenseamount", expenseEntryBO.getTotalAmount(), rowIndex);
        // 报销金额
        dataModel.setValue("yrpg_ebgt_realexattot", expenseEntryBO.getTotalAmount(), rowIndex);
        // The amount, reimbursed amount and current amount all start as the invoice total.
        dataModel.setValue("currexpenseamount", expenseEntryBO.getTotalAmount(), rowIndex);
        // Example with isOrgOffset set: a 113.00 total with rate 0.13 and tax 13.00 stores the
        // rate as 13.00, the tax as 13.00 and the org amount as the BO's tax-exclusive amount,
        // 100.00. Without isOrgOffset, the rate and tax are 0 and the org amount is the full
        // 113.00.
        if (isOrgOffset) {
            // 税率、税额，报销组织金额 = 不含税金额
            dataModel.setValue("taxrate1", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)), rowIndex);
            dataModel.setValue("yrpg_taxamount", expenseEntryBO.getTaxAmount(), rowIndex);
            dataModel.setValue("orientryamount", expenseEntryBO.getNotIncludeTaxAmount(), rowIndex);
        } else {
            dataModel.setValue("taxrate1", BigDecimal.ZERO, rowIndex);
            dataModel.setValue("yrpg_taxamount", BigDecimal.ZERO, rowIndex);
            dataModel.setValue("orientryamount", expenseEntryBO.getTotalAmount(), rowIndex);
        }
        // 发票号码
        dataModel.setValue("yrpg_ebgt_invoiceno", InvoiceUtils.getLimitedInvoiceNo(expenseEntryBO.getInvoiceNoUnion()), rowIndex);
        // 是否已抵扣、可抵扣税额
        dataModel.setValue("offset", expenseEntryBO.getIsOffset() && isOrgOffset, rowIndex);
        // The deductible tax is copied from the BO whatever isOrgOffset is.
        dataModel.setValue("deductibletax", expenseEntryBO.getOffsetAmount(), rowIndex);
    }
}
