/*
 * Writes imported invoice lines into the "yrpg_ebgt_authenticity" entry grid of a mobile form.
 * process takes the ExpenseEntryBOs from the InvoiceContext, drops those whose total is
 * effectively zero and sorts the rest by happen date. For each BO it reuses the row whose id
 * equals the BO's entry id, or appends a new row, and then calls the inherited
 * genExpenseItemEntry. createExpenseItemEntry fills one row's fields. It takes the cost department
 * from the parent model when the row has none, and takes the reimbursement cost department from
 * the selected item. The isOrgOffset flag decides whether the tax fields get zeros or the
 * invoice's own tax values.
 */
package yrpg.slm.ebgt.plugin.mob.dependents;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.ObjectUtils;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.CreateEntryService;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.CreateExpenseItemEntryServiceImpl;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.ErCommonUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.ExpenseEntryBO;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceContext;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.ItemFrom;

public class CreateExpenseItemEntryForMobServiceImpl extends CreateEntryService {
    private static final Log log = LogFactory.getLog(CreateExpenseItemEntryServiceImpl.class);
    public static final String EXPENSE_ITEM_ENTRY = "expenseentryentity";
    /**
     * Parent form model, read only for its costdept, which becomes the default for rows that have
     * no cost department.
     */
    private IDataModel pDataModel;

    /**
     * dataModel, curSelectedItem and isOrgOffset are inherited fields; this overload leaves the
     * last two as CreateEntryService sets them.
     */
    public CreateExpenseItemEntryForMobServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, IDataModel pDataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
        this.pDataModel = pDataModel;
    }

    /**
     * isOrgOffset is taken from the context's invoice config, so it follows the configured
     * organisation setting.
     */
    public CreateExpenseItemEntryForMobServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, IDataModel pDataModel, DynamicObject curSelectedItem) {
        this(invoiceContext, dataModel, pDataModel);
        this.curSelectedItem = curSelectedItem;
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
    }

    /**
     * Same as the overload above, but the caller passes isOrgOffset instead of it being read from
     * the config.
     */
    @Deprecated
    public CreateExpenseItemEntryForMobServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, IDataModel pDataModel, DynamicObject curSelectedItem, boolean isOrgOffset) {
        this(invoiceContext, dataModel, pDataModel);
        this.curSelectedItem = curSelectedItem;
        this.isOrgOffset = isOrgOffset;
    }

    @Override
    public void process() {
        final List<ExpenseEntryBO> expenseEntryBOs = invoiceContext.getExpenseEntryBOs();
        // An empty list only logs and touches no rows. Otherwise a BO is kept only if the absolute
        // value of its total is above 0.000001, so a total of -0.01 is kept and 0.0000005 is
        // dropped.
        if (expenseEntryBOs.size() <= 0) {
            // 未导入任何有效发票
            log.info("未导入任何有效发票");
        } else {
            // 总金额为0的子单据不导入
            List<ExpenseEntryBO> expenseEntryExcludeZeroBOs = expenseEntryBOs.stream()
                    .filter(entry -> entry.getTotalAmount().abs().compareTo(BigDecimal.valueOf(0.000001)) > 0)
                    .collect(Collectors.toList());
            // Existing rows are indexed by id, so a BO whose entry id is already in the grid
            // overwrites that row instead of adding a duplicate.
            DynamicObjectCollection expenseEntry = dataModel.getDataEntity(true).getDynamicObjectCollection("yrpg_ebgt_authenticity");
            Map<Long, Integer> rowIndexByEntryId = new HashMap<>(expenseEntry.size());
            for (int i = 0; i < expenseEntry.size(); i++) {
                rowIndexByEntryId.put(expenseEntry.get(i).getLong("id"), i);
            }
            //发票行分录按照开票日期从早到晚排列
            expenseEntryExcludeZeroBOs.sort((entry1, entry2) -> ObjectUtils.defaultIfNull(entry1.getHappenDate(),
                    ErCommonUtils.getDateFromLocalDate(LocalDate.now())).compareTo(ObjectUtils.defaultIfNull(entry2.getHappenDate(),
                    ErCommonUtils.getDateFromLocalDate(LocalDate.now()))));
            // The BOs are now in ascending happen-date order, with a null date counted as today,
            // so new rows are appended earliest first; rows matched by id keep their position.
            int rowIndex;
            for (ExpenseEntryBO expenseEntryBO : expenseEntryExcludeZeroBOs) {
                // 子单据逐条导入
                if (rowIndexByEntryId.containsKey(expenseEntryBO.getEntryId())) {
                    rowIndex = rowIndexByEntryId.get(expenseEntryBO.getEntryId());
                } else {
                    // A BO with no matching row gets a new row at the end, and its index is
                    // returned.
                    rowIndex = dataModel.createNewEntryRow("yrpg_ebgt_authenticity");
                }
                // -1 is passed as the parent index; createExpenseItemEntry only logs it.
                genExpenseItemEntry(invoiceContext, expenseEntryBO, rowIndex, -1);
            }
        }
    }

    @Override
    protected void createExpenseItemEntry(ExpenseEntryBO expenseEntryBO, int rowIndex, int parentIndex) {
        log.info("【发票导入】CreateExpenseItemEntryForMobServiceImpl 费用明细信息: " + expenseEntryBO + "， rowIndex：" + rowIndex + ", parentIndex：" + parentIndex);
        // rowIndex must point at an existing row. Setting the id on the entity lets a later import
        // find this row through the id lookup in process.
        DynamicObject expenseEntryDO = dataModel.getEntryEntity("yrpg_ebgt_authenticity").get(rowIndex);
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
        // 根据选中的明细复制
        if (curSelectedItem != null) {
            // Only when a row was selected, its reimbursement cost department is copied into the
            // new row.
            copyItem(rowIndex, expenseEntryBO);
        }
        // 币种
        dataModel.setValue("entrycurrency", expenseEntryBO.getEntryCurrencyId(), rowIndex);
        // 金额
        dataModel.setValue("expenseamount", expenseEntryBO.getTotalAmount(), rowIndex);
        // 审批金额
        dataModel.setValue("expeapproveamount", expenseEntryBO.getTotalAmount(), rowIndex);
        // 机场建设费
        dataModel.setValue("airportconstructionfee", expenseEntryBO.getAirportConstructionFee(), rowIndex);
        // 费用承担部门 如果分录没有值就取主表的值
        DynamicObject entrycostdeptDO = (DynamicObject) dataModel.getValue("entrycostdept", rowIndex);
        // The parent's cost department is used only when the row has none, so a department already
        // set on the row, or one set while filling it, is kept.
        if (entrycostdeptDO == null) {
            dataModel.setValue("entrycostdept", ErCommonUtils.getPk(pDataModel.getValue("costdept")), rowIndex);
        }
        // Without org offset, the tax rate and tax are zero and the org amount is the full total.
        // With org offset, the rate is stored as a percentage (0.13 becomes 13), the tax amount
        // comes from the BO, and the org amount is the amount without tax.
        if (!isOrgOffset) {
            //税率
            dataModel.setValue("taxrate1", BigDecimal.ZERO, rowIndex);
            //(外部)税额
            dataModel.setValue("yrpg_taxamount", BigDecimal.ZERO, rowIndex);
            // 报销组织金额 = 金额
            dataModel.setValue("orientryamount", expenseEntryBO.getTotalAmount(), rowIndex);
        } else {
            //税率
            dataModel.setValue("taxrate1", expenseEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100)), rowIndex);
            //(外部)税额
            dataModel.setValue("yrpg_taxamount", expenseEntryBO.getTaxAmount(), rowIndex);
            // 报销组织金额 = 不含税金额
            dataModel.setValue("orientryamount", expenseEntryBO.getNotIncludeTaxAmount(), rowIndex);
        }
        // 是否专用发票
        dataModel.setValue("is_special_invoice", expenseEntryBO.getIsSpecialInvoice(), rowIndex);
        // 商品和服务税收分类编码
        dataModel.setValue("taxclasscode", expenseEntryBO.getTaxClassCodeId(), rowIndex);
        //发票链接
        dataModel.setValue("yrpg_invoicelink", InvoiceUtils.getLimitedInvoiceCode(expenseEntryBO.getInvoiceCodeUnion()), rowIndex);
        // 发票号码
        dataModel.setValue("yrpg_ebgt_invoiceno", InvoiceUtils.getLimitedInvoiceNo(expenseEntryBO.getInvoiceNoUnion()), rowIndex);
        // 商品名称
        IDataEntityProperty goodsNameProp = dataModel.getProperty("expensegoodsname");
        // The goods name is written only when the form's metadata has that field.
        if (goodsNameProp != null) {
            dataModel.setValue("expensegoodsname", expenseEntryBO.getGoodName(), rowIndex);
        }


        // Offset is true only when the invoice is offset and org offset is on.
        boolean isOffset = expenseEntryBO.getIsOffset() && isOrgOffset;
        // 先静默设为相反值，再正式赋值以触发值变更
        dataModel.beginInit();
        dataModel.setValue("offset", !isOffset, rowIndex);
        dataModel.endInit();
        //是否已抵扣
        dataModel.setValue("offset", isOffset, rowIndex);
        // The deductible tax is set after the offset flag, so any change handling on offset runs
        // before this value is written.
        dataModel.setValue("deductibletax", expenseEntryBO.getOffsetAmount(), rowIndex);
        // 行备注
        dataModel.setValue("yrpg_lineremark", expenseEntryBO.getRemark(), rowIndex);
    }

    /**
     * Copies the primary key of the selected row's yrpg_ebgt_reentrycostdep into the target row.
     */
    private void copyItem(int rowIndex, ExpenseEntryBO expenseEntryBO) {
        dataModel.setValue("yrpg_ebgt_reentrycostdep", ErCommonUtils.getPk(curSelectedItem.get("yrpg_ebgt_reentrycostdep")), rowIndex);
    }

}
