/*
 * Mobile variant of the incremental merge service; it rebuilds an ExpenseEntryBO from an existing
 * entry row. The constructor chooses trip or expense mode from whether the form model has
 * "yrpg_ebgt_authenticity". Expense rows go to the superclass conversion, while trip rows are read
 * field by field here, checking optional fields against the row type first. The parent page's
 * model is used to decide whether the row's linked invoices are offset, and getItemOffset supplies
 * the expense item's offset flag.
 */
package yrpg.slm.ebgt.plugin.mob.dependents;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.plugin.support.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.ExpenseEntryBO;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.IncrementalMergeExpenseOrTripItemInvoiceServiceImp;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceContext;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceOffsetUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceUtils;

public class IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp extends IncrementalMergeExpenseOrTripItemInvoiceServiceImp {

    public IncrementalMergeExpenseOrTripItemInvoiceForMobServiceImp(InvoiceContext invoiceContext, int index, int parentIndex) {
        // The model is taken from the context's view, and the invoice currency comes from the
        // context's config.
        super(invoiceContext, invoiceContext.getView().getModel());
        this.invoiceContext = invoiceContext;
        this.setInvoiceCurrencyId(invoiceContext.getInvoiceConfig().getInvoiceCurrencyId());
        // Trip mode is off only when the model has yrpg_ebgt_authenticity; it is on both when
        // tripentry exists and when neither field exists.
        if (this.getModel().getProperty("yrpg_ebgt_authenticity") != null) {
            this.setTripItem(false);
        } else if (this.getModel().getProperty("tripentry") != null) {
            this.setTripItem(true);
        } else
            this.setTripItem(true);
    }

    @Override
    public ExpenseEntryBO changeVOToBO(DynamicObject oldItem) {
        // Expense rows use the superclass conversion unchanged.
        if (!isTripItem()) {
            return super.changeVOToBO(oldItem);
        }
        ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();
        // "enpenseid" is used as the entry id and later as the key for the linked-invoice lookup.
        expenseEntryBO.setEntryId(oldItem.getLong("enpenseid"));
        expenseEntryBO.setInvoiceType(oldItem.getString("invoicetypeitem"));
        expenseEntryBO.setIsOffset(oldItem.getBoolean("offset"));
        // In this branch isTripItem() is true, so "isvactax" is the field that is read.
        expenseEntryBO.setIsSpecialInvoice(oldItem.getBoolean(isTripItem() ? "isvactax" : "is_special_invoice"));
        expenseEntryBO.setOffsetAmount(oldItem.getBigDecimal("deductibletax"));
        expenseEntryBO.setItemInOutAmount(oldItem.getBigDecimal("iteminoutamount"));
        // When the row type has no happendate field, the current time is used instead.
        if (oldItem.getDynamicObjectType().getProperty("happendate") != null)
            expenseEntryBO.setHappenDate(oldItem.getDate("happendate"));
        else expenseEntryBO.setHappenDate(new Date());
        // The total comes from expenseamount, or else orientryamount; if the row has neither
        // field, the total is left unset.
        if (oldItem.getDynamicObjectType().getProperty("expenseamount") != null)
            expenseEntryBO.setTotalAmount(oldItem.getBigDecimal("expenseamount"));
        else if (oldItem.getDynamicObjectType().getProperty("orientryamount") != null)
            expenseEntryBO.setTotalAmount(oldItem.getBigDecimal("orientryamount"));
        expenseEntryBO.setAirportConstructionFee(oldItem.getBigDecimal("airportconstructionfee"));
        //税率按百分比存储，转为小数
        expenseEntryBO.setTaxRate(oldItem.getBigDecimal("taxrate").divide(BigDecimal.valueOf(100)));
        expenseEntryBO.setTaxAmount(oldItem.getBigDecimal("taxamount"));
        DynamicObject taxClassCode = oldItem.getDynamicObject("taxclasscode");
        if (taxClassCode != null) {
            // The primary key is cast to Long, so the tax class code must have a Long key.
            expenseEntryBO.setTaxClassCodeId((Long) taxClassCode.getPkValue());
        }
        expenseEntryBO.setInvoiceCodeUnion(oldItem.getString("invoicelink"));
        expenseEntryBO.setInvoiceNoUnion(oldItem.getString("invoiceno_entry"));
        if (oldItem.getDynamicObjectType().getProperty("expensegoodsname") != null)
            expenseEntryBO.setGoodName(oldItem.getString("expensegoodsname"));
        // comment takes priority over remark; if the row has neither field, the remark stays
        // unset.
        if (oldItem.getDynamicObjectType().getProperty("comment") != null)
            expenseEntryBO.setRemark(oldItem.getString("comment"));
        else if (oldItem.getDynamicObjectType().getProperty("remark") != null)
            expenseEntryBO.setRemark(oldItem.getString("remark"));
        if (oldItem.getDynamicObjectType().getProperty("expenseitem") != null) {
            DynamicObject item = oldItem.getDynamicObject("expenseitem");
            // The item id and seat grades are set only when the item's type has an attribute
            // property.
            if (item != null && item.getDynamicObjectType().getProperty("attribute") != null) {
                expenseEntryBO.setExpenseItemId((Long) item.getPkValue());
                //获取费用项目属性
                String attribute = item.getString("attribute");
                // Collects the distinct names of the seat-grade base data linked to the row.
                DynamicObjectCollection seatGradeDC = oldItem.getDynamicObjectCollection("mulseatgrade");
                Set<String> seat = seatGradeDC.stream()
                        .map(seatGrade -> seatGrade.getDynamicObject("fbasedataid").getString("name"))
                        .collect(Collectors.toSet());
                //按费用项目属性记录本次涉及的舱位等级
                Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);
                // Only attributes "2" and "4" are recorded, keyed by the attribute; any other
                // attribute gives an empty map.
                if (StringUtils.equals(attribute, "2")) {
                    seatGrades.put("2", seat);
                } else if (StringUtils.equals(attribute, "4")) {
                    seatGrades.put("4", seat);
                }
                expenseEntryBO.setSeatGrades(seatGrades);
            }
        }
        // The linked invoices are looked up in the parent form's entity, so this needs the parent
        // page's model, not this view's model.
        String parentPageId = invoiceContext.getView().getFormShowParameter().getParentPageId();
        IDataModel parentDdataModel = invoiceContext.getView().getViewNoPlugin(parentPageId).getModel();
        DynamicObject parentObj = parentDdataModel.getDataEntity(true);
        Set<Long> seat = InvoiceUtils.mapInvoiceSet(parentObj, oldItem.getLong("enpenseid"));
        // Stays null when the row has no linked invoices, which keeps "unknown" apart from false.
        Boolean isInvoiceOffset = null;
        if (!CollectionUtils.isEmpty(seat)) {
            isInvoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(parentDdataModel, seat);
        }
        expenseEntryBO.setInvoiceIsOffset(isInvoiceOffset);
        DynamicObject expenseItem = oldItem.getDynamicObjectType().getProperty("expenseitem") != null
                ? oldItem.getDynamicObject("expenseitem") : null;
        // With no item the flag is false; with an item whose getItemOffset returns null, the flag
        // is left unset.
        if (expenseItem != null) {
            Boolean expenseItemOffset = getItemOffset(expenseItem);
            if (expenseItemOffset != null) {
                expenseEntryBO.setExpenseItemIsOffset(expenseItemOffset);
            }
        } else {
            expenseEntryBO.setExpenseItemIsOffset(false);
        }
        return expenseEntryBO;

    }
}
