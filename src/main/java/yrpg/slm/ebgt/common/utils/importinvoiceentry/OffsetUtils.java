/*
 * Sums invoice tax amounts, aggregates input-tax figures for expense rows, recalculates one row's
 * tax and net amounts, and classifies how selected invoices map to expense items. The two sum
 * helpers filter "invoiceitementry" rows by invoice head id. getExpenseItemsOffsetInfoMap totals
 * matching "yrpg_ebgt_authenticity" rows. calculateOffset writes a row's values between beginInit
 * and endInit, then refreshes the view. getItemInvoiceRelation tries the one-to-one, one-to-N and
 * N-to-one checks in that order. Each check reads an invoice-to-item-id map from InvoiceUtils2,
 * picked by the automapinvoice flag and by whether a view is present.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import org.apache.commons.lang.StringUtils;

import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.BillExpenseInfoFildKeyType;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.ItemInvoiceRelationEnum;

/**
 * Holds no state: every member is static and works only through the model and view passed in.
 */
public class OffsetUtils {

    // 汇总指定发票头下所有发票明细的税额
    public static BigDecimal invoiceTaxAmount(final IDataModel dataModel, final Long invoiceHeadId) {
        // Rows whose invoiceheadentryid equals the given id are summed, compared with
        // Objects.equals. When no row matches, reduce yields an empty Optional and the result is
        // ZERO.
        return dataModel.getEntryEntity("invoiceitementry")
                .stream().filter(invoiceItemEntry -> Objects.equals(invoiceHeadId, invoiceItemEntry.getLong("invoiceheadentryid")))
                .map(invoiceItemEntry -> invoiceItemEntry.getBigDecimal("yrpg_invoiceitemtaxamout"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
    }

    // 汇总指定发票头下可抵扣发票明细的税额
    public static BigDecimal invoiceOffsetAmount(final IDataModel dataModel, final Long invoiceHeadId) {


        // Same summing as invoiceTaxAmount, except the filtered stream first goes through
        // InvoiceOffsetUtils.getOffsetInvoiceItem. Only the rows that stream returns are added,
        // and an empty stream gives ZERO.
        return InvoiceOffsetUtils.getOffsetInvoiceItem(dataModel.getEntryEntity("invoiceitementry")
                        .stream().filter(invoiceItemEntry -> Objects.equals(invoiceHeadId, invoiceItemEntry.getLong("invoiceheadentryid"))))
                .map(invoiceItemEntry -> invoiceItemEntry.getBigDecimal("yrpg_invoiceitemtaxamout"))
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
    }

    /**
     * @Description 获取该费用项的计算所需字段信息
     */
    public static Map<String, Object> getExpenseItemsOffsetInfoMap(IDataModel model, Set<Long> expenseItemIds, BillExpenseInfoFildKeyType type) {


        // A null or empty id set returns a map without the "offset", "deductibletax" and
        // "iteminoutamount" keys, so callers get null for each of them.
        if (expenseItemIds == null || expenseItemIds.isEmpty()) {
            return new HashMap<>();
        }
        Map<String, Object> offsetMap = new HashMap<>();
        boolean offset = false;
        BigDecimal deductibleTax = BigDecimal.ZERO;
        BigDecimal itemInOutAmount = BigDecimal.ZERO;
        DynamicObjectCollection tripEntry = model.getEntryEntity("yrpg_ebgt_authenticity");
        // A row counts when its own primary key or its splitline value parsed as a Long is in the
        // set, so split rows are counted under their parent's id. Example: ids {5}, row pk 5 with
        // tax 3 and row pk 8 with splitline "5" and tax 2 give a deductibletax of 5.
        for (int tripIndex = 0; tripIndex < tripEntry.size(); tripIndex++) {
            DynamicObject expenseItem = tripEntry.get(tripIndex);
            Long pkValue = (Long) expenseItem.getPkValue();
            String splitline = expenseItem.getString("splitline");
            // A non-blank splitline that is not numeric makes Long.parseLong throw
            // NumberFormatException.
            Long splitlineId = StringUtils.isEmpty(splitline) ? null : Long.parseLong(splitline);
            if (expenseItemIds.contains(pkValue) || expenseItemIds.contains(splitlineId)) {
                // The flag is OR-ed across the matched rows, so it is true if any matched row is
                // marked offset.
                offset = expenseItem.getBoolean("offset") || offset;
                deductibleTax = deductibleTax.add(expenseItem.getBigDecimal("deductibletax"));
                itemInOutAmount = itemInOutAmount.add(expenseItem.getBigDecimal("iteminoutamount"));
            }
        }
        offsetMap.put("offset", offset);
        offsetMap.put("deductibletax", deductibleTax);
        offsetMap.put("iteminoutamount", itemInOutAmount);
        return offsetMap;
    }

    /**
     * 根据费用金额与税率计算进项税及不含税金额
     */
    public static void calculateOffset(int rowIndex, boolean needRecalculate, IDataModel dataModel, IFormView view) {

        // 费用金额
        BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("yrpg_ebgt_realexattot", rowIndex);
        // 税率为百分比 需要除以100
        BigDecimal expenseTaxrate = (BigDecimal) dataModel.getValue("taxrate", rowIndex);
        // Converts the percent to a fraction at scale 4, for example 13 to 0.1300 and 6.5 to
        // 0.0650.
        expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
        // 币别精度
        DynamicObject expenseCurrencyDO = (DynamicObject) dataModel.getValue("entrycurrency", rowIndex);

        // The currency's amount precision is the scale of the recalculated tax. Example: amount
        // 1130, airport fee 0 and rate 13 give 1130×0.13/1.13 = 130.00 at precision 2, leaving a
        // net amount of 1000.00.
        int precision = expenseCurrencyDO.getInt("amtprecision");

        // 是否需要重算进项税
        BigDecimal taxAmount;
        // 需要重算则按公式计算，否则取已有的税额
        if (needRecalculate) {
            // 要剔除机建费
            BigDecimal airportConstructionAmount = (BigDecimal) dataModel.getValue("airportconstructionfee", rowIndex);

            // (费用报销金额-机建费)*进项税率/(1+进项税率)
            taxAmount = expenseAmount.subtract(airportConstructionAmount).multiply(expenseTaxrate)
                    .divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);

        } else {
            // Without recalculation, the tax already stored on the row is reused, so the net
            // amount becomes the expense amount minus that stored tax.
            taxAmount = (BigDecimal) dataModel.getValue("yrpg_taxamount", rowIndex);
        }
        // 不含税金额，（费用金额-进项税）；
        BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);

        // Every setValue until endInit runs in the model's init mode. That is why the affected
        // fields are refreshed on the view explicitly at the end.
        dataModel.beginInit();
        String itemFrom = (String) dataModel.getValue("itemfrom", rowIndex);
        // Counts as true only when the entity has an automapinvoice property and its value is
        // Boolean.TRUE, so entities without that field never take the locked path.
        Boolean automapinvoice = dataModel.getProperty("automapinvoice") != null && Boolean.TRUE.equals(dataModel.getValue("automapinvoice"));
        //自动匹配发票，并且来源是发票云
        boolean isFromInCloud = StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue());
        // Editing is locked only when all three hold: auto-matching is on, the row came from the
        // invoice cloud, and ErCommonUtils says the cost company does not allow editing tax and
        // rate.
        boolean notAllowEdit = automapinvoice && isFromInCloud && !ErCommonUtils.isAllowEditTaxAndTaxrate(ErCommonUtils.getPk(dataModel.getValue("yrpg_costcompany")));
        if (!notAllowEdit) {
            dataModel.setValue("yrpg_taxamount", taxAmount, rowIndex);
            dataModel.setValue("approvetax", taxAmount, rowIndex);
            dataModel.setValue("orientryamount", noTaxAmount, rowIndex);
            // Deductible tax equals the computed tax only on rows flagged offset; other rows get
            // zero.
            if ((Boolean) dataModel.getValue("offset", rowIndex)) {
                dataModel.setValue("deductibletax", taxAmount, rowIndex);
            } else {
                dataModel.setValue("deductibletax", BigDecimal.ZERO, rowIndex);
            }
            if (dataModel.getDataEntity(true).getDynamicObjectCollection("yrpg_ebgt_authenticity").getDynamicObjectType().getProperties().get("iteminoutamount") != null) {
            }
        }
        // 不允许修改税额时，按原税额重算不含税金额
        else {
            // On the locked path, the stored tax is kept and only the net amount is rewritten as
            // expense minus that tax. approvetax and deductibletax stay unchanged.
            BigDecimal oldtaxAmount = (BigDecimal) dataModel.getValue("yrpg_taxamount", rowIndex);
            BigDecimal newTaxAmount = expenseAmount.subtract(oldtaxAmount);
            dataModel.setValue("orientryamount", newTaxAmount, rowIndex);
        }
        // 录入导入的单据单独处理
        if (StringUtils.equals(itemFrom, ItemFrom.EntryImport.getValue())) {
            // Entry-import rows always get the computed tax and net amount, even when the locked
            // branch ran above.
            dataModel.setValue("yrpg_taxamount", taxAmount, rowIndex);
            dataModel.setValue("orientryamount", noTaxAmount, rowIndex);
            // Deductible tax is rewritten here only for offset rows with a positive rate.
            // Otherwise the value written earlier stays.
            if ((Boolean) dataModel.getValue("offset", rowIndex) && expenseTaxrate.compareTo(BigDecimal.ZERO) > 0) {
                dataModel.setValue("deductibletax", taxAmount, rowIndex);
                // The field is looked up on the form's main entity type; the value is written only
                // when the property exists there.
                if (dataModel.getDataEntityType().getProperties().get("iteminoutamount") != null) {
                    dataModel.setValue("iteminoutamount", BigDecimal.ZERO, rowIndex);
                }
            }
        }
        dataModel.endInit();
        // Refreshes the written fields for this row, because the values were set while init mode
        // was active.
        view.updateView("taxamount", rowIndex);
        view.updateView("orientryamount", rowIndex);
        view.updateView("approvetax", rowIndex);
        view.updateView("deductibletax", rowIndex);
        view.updateView("iteminoutamount", rowIndex);
    }

    // 判断费用与发票的对应关系 1对1 1对N N对1 N对N
    public static ItemInvoiceRelationEnum getItemInvoiceRelation(IFormView view, IDataModel model, Set<Long> invoiceHeadIds) {

        // Checks run in order and the first match wins. Anything else, including an empty invoice
        // set, is reported as N-to-N.
        if (itemIsOne2One(view, model, invoiceHeadIds)) {
            return ItemInvoiceRelationEnum.IsOneForOne;
        }
        if (itemIsOne2N(view, model, invoiceHeadIds)) {
            return ItemInvoiceRelationEnum.IsOneForN;
        }
        if (itemIsN2One(view, model, invoiceHeadIds)) {
            return ItemInvoiceRelationEnum.IsNForOne;
        } else {
            return ItemInvoiceRelationEnum.IsNForN;
        }
    }


    /**
     * True only when exactly one invoice maps to more than one item and InvoiceUtils finds that
     * invoice as the only one linked to those items.
     */
    public static boolean itemIsN2One(IFormView view, IDataModel model, Set<Long> invoiceHeadIds) {
        DynamicObject dataEntity = model.getDataEntity(true);
        if (invoiceHeadIds.size() != 1) {
            return false;
        }
        Long invoiceEntryId = invoiceHeadIds.stream().findFirst().get();
        Boolean autoInvoice = false;
        if (model.getProperty("automapinvoice") != null) {
            autoInvoice = (Boolean) model.getValue("automapinvoice");
        }
        Map mapItemMapping;
        // The auto-match cache is used only when a view exists; otherwise the non-auto cache is
        // read, even with a null view.
        if (autoInvoice && view != null) {
            mapItemMapping = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
        } else {
            mapItemMapping = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
        }
        // The map is keyed by invoice head id and holds a raw Set of item ids, so this cast is
        // unchecked.
        Set<Long> itemIds = ((Set) mapItemMapping.get(invoiceEntryId));
        if (itemIds != null && itemIds.size() <= 1) {
            return false;
        }
        Set<Long> invoiceIds = InvoiceUtils.getInvoiceIdsOfItems(dataEntity, itemIds);
        // Example: invoice 7 mapped to items {1,2}, both linked only to invoice 7, gives true. If
        // item 2 is also linked to invoice 9, the set has two ids and the result is false.
        return invoiceIds.size() == 1 && invoiceIds.contains(invoiceEntryId);
    }

    /**
     * True only when more than one invoice is given and the union of their mapped item ids comes
     * to exactly one item.
     */
    public static boolean itemIsOne2N(IFormView view, IDataModel model, Set<Long> invoiceHeadIds) {
        if (invoiceHeadIds.size() > 1) {
            Set<Long> itemIds = new HashSet<>();
            Boolean autoInvoice = false;
            if (model.getProperty("automapinvoice") != null) {
                autoInvoice = (Boolean) model.getValue("automapinvoice");
            }
            for (Long invoiceEntryId : invoiceHeadIds) {
                if (autoInvoice && view != null) {
                    Map autoMap = InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo");
                    Set<Long> nonAuto = ((Set) autoMap.get(invoiceEntryId));
                    if (nonAuto != null) {
                        itemIds.addAll(nonAuto);
                    }
                } else {
                    Map nOnAutoMap = InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
                    Set<Long> nonAuto = ((Set) nOnAutoMap.get(invoiceEntryId));
                    if (nonAuto != null) {
                        itemIds.addAll(nonAuto);
                    }
                }
            }
            // Drops 0 and null so placeholder ids don't count. Example: invoices {7,9} mapped to
            // {1} and {1,0} unite to {0,1}, leave {1}, and give true.
            itemIds.remove(0L);
            itemIds.remove(null);
            if (itemIds.size() == 1) {
                return true;
            }

            return false;
        }
        return false;
    }

    public static boolean itemIsOne2One(IFormView view, IDataModel model, Set<Long> invoiceHeadIds) {

        boolean isOne2One = false;

        // 选一张发票的时候 才有可能是1对1
        if (invoiceHeadIds.size() == 1) {
            Long invoiceEntryId = invoiceHeadIds.stream().findFirst().get();
            Boolean autoInvoice = false;
            if (model.getProperty("automapinvoice") != null) {
                autoInvoice = (Boolean) model.getValue("automapinvoice");
            }
            // 找到该发票对应的费用
            Map mapItemMapping = (autoInvoice && view != null) ? InvoiceUtils2.autoMapItemMappingInfoCache(view, model, "autoMapItemMappingInfo")
                    : InvoiceUtils2.nonAutoMapItemMappingInfoCache(view, model, "nonAutoMapItemMappingInfo");
            Set<Long> itemIds = ((Set) mapItemMapping.get(invoiceEntryId));
            // A missing mapping or one with zero or several items leaves the result false.
            if (itemIds != null && itemIds.size() == 1) {
                isOne2One = true;
            }
        }
        return isOne2One;
    }


}
