/*
 * Builds expense entries from imported invoices, one per invoice currency, each carrying every
 * invoice line of that currency. process groups the context's invoices by currency and derives a
 * grouping key (expense item and a shared tax rate). It passes each group to
 * genExpenseEntryBOByInvoiceItemBO, links the lines back to the new entry, appends it to the
 * context's expense list and finally calls updateLinkDetail. The builder fills dates, amounts,
 * tax, invoice numbers, route and seat grade data, using setOffset for deduction figures and
 * seatGrade for the seat grade map. Each constructor sets the model and the useExpenseDate flag
 * before process runs, and the builder reads both.
 */
package yrpg.slm.ebgt.plugin.mob.dependents;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.ExpenseEntryBO;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceContext;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceEntryBO;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceItemEntryBO;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceTypeEnum;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceTypeUtils;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.MergeInvoiceService;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.StdConfigConstant;
import yrpg.slm.ebgt.common.utils.invoice.ItemEnum;

/**
 * 多张票据对应一笔费用：按币别归并
 *
 */
public class MergeInvoicesInOneServiceImpl extends MergeInvoiceService {

    /**
     * Entry id given to each generated expense entry; 0 means a new id is generated per entry,
     * while any other value is reused, so every currency group then gets this same id.
     */
    private long expenseOrTripItemEntryId;

    /**
     * @param entityName 历史参数：entryId对应的实体标识，但是实际未使用
     */
    @Deprecated
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, String entityName, IDataModel model) {
        super(invoiceContext);
        // With the entity name ignored, the id is left at 0, so every expense entry built later
        // receives a freshly generated id.
        this.expenseOrTripItemEntryId = 0L;
        setModel(model);

        // Takes the expense-date switch from the invoice configuration, unlike the overloads that
        // receive it as an argument.
        setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
    }

    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, long expenseOrTripItemEntryId, IDataModel model) {
        super(invoiceContext);
        this.expenseOrTripItemEntryId = expenseOrTripItemEntryId;
        setModel(model);
        setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
    }

    /**
     * 是否启用配置参数 useExpenseDate（费用日期）
     *
     * @param entityName 历史参数：entryId对应的实体标识，但是实际未使用
     */
    @Deprecated
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, String entityName, IDataModel model, boolean useExpenseDate) {
        super(invoiceContext);
        this.expenseOrTripItemEntryId = 0L;
        setModel(model);

        // Uses the caller's flag instead of the configuration value, which matters only when the
        // configured expense date source is the bill head.
        setUseExpenseDate(useExpenseDate);
    }

    /**
     * 是否启用配置参数 useExpenseDate（费用日期）
     */
    @Deprecated
    public MergeInvoicesInOneServiceImpl(InvoiceContext invoiceContext, long expenseOrTripItemEntryId, IDataModel model,
                                         boolean useExpenseDate) {
        super(invoiceContext);
        this.expenseOrTripItemEntryId = expenseOrTripItemEntryId;
        setModel(model);

        setUseExpenseDate(useExpenseDate);
    }

    /**
     * Leaves the context untouched when there are no invoices; otherwise each currency group adds
     * exactly one expense entry, so two invoices in one currency and one in another give two
     * entries.
     */
    @Override
    public void process() {
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        if (invoiceEntryBOs.isEmpty()) {
            return;
        }

        // 分币别处理
        Map<Long, List<InvoiceEntryBO>> invoiceGroupByCurrency = invoiceEntryBOs.stream()
                .collect(Collectors.groupingBy(bo -> bo.getInvoiceCurrencyId()));

        DynamicObject selectItem = null;
        List<DynamicObject> selectItems = invoiceContext.getSelectItem();
        // Only the first selected row is consulted; its expense item, if any, overrides the items
        // carried by the invoice lines for every currency group.
        if (selectItems != null && selectItems.isEmpty() == false) {
            selectItem = selectItems.get(0);
        }
        // 同币别的按照归并处理
        for (Iterator<Entry<Long, List<InvoiceEntryBO>>> iterator = invoiceGroupByCurrency.entrySet().iterator(); iterator.hasNext(); ) {
            Entry<Long, List<InvoiceEntryBO>> sameCurrencyInvoiceEntry = iterator.next();
            List<InvoiceEntryBO> invoiceEntryList = sameCurrencyInvoiceEntry.getValue();

            // Flattens every line of every invoice in this currency into one list, so all of them
            // feed a single expense entry.
            List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryList.stream().map(
                    invoiceEntry -> invoiceEntry.getInvoiceItemEntryBOs()).flatMap(invoiceEntry -> invoiceEntry.stream()).collect(Collectors.toList());
            GroupKey groupKey = new GroupKey();

            // 发票明细按照合并依据组装GroupKey
            groupKey.setGoodCode(StringUtils.EMPTY);    // 合并逻辑不按照税收编码来合并，直接设置空值

            groupKey.setInvoiceType(StringUtils.EMPTY);     // 合并逻辑不按照发票类型合并，直接设置空值

            Long itemId = null;
            if (selectItem != null) {
                DynamicObject expenseitem = selectItem.getDynamicObject("yrpg_ebgt_expprj");
                if (expenseitem != null) {
                    itemId = (Long) expenseitem.getPkValue();
                }
            }

            if (itemId == null) {
                // Without a selected expense item, the first line's own expense item is used, and
                // 0 when that is null as well.
                groupKey.setItemId(ObjectUtils.defaultIfNull(invoiceItemEntryBOs.get(0).getExpenseItemId(), 0L));
            } else {
                groupKey.setItemId(ObjectUtils.defaultIfNull(itemId, 0L));
            }

            Set<BigDecimal> taxs = invoiceItemEntryBOs.stream().map(invoiceItem -> invoiceItem.getTaxRate())
                    .collect(Collectors.toSet());
            // A single distinct rate is kept; mixed rates fall back to zero, e.g. lines at 6% and
            // 6% give 6%, while 6% and 13% give 0.
            if (taxs.size() != 1) {
                groupKey.setTaxRate(BigDecimal.ZERO);
            } else {
                groupKey.setTaxRate(taxs.iterator().next());
            }
            // 发票明细转换为费用明细
            ExpenseEntryBO expenseEntryBO = genExpenseEntryBOByInvoiceItemBO(groupKey, invoiceItemEntryBOs);
            // 将发票明细同费用明细关联
            invoiceItemEntryBOs.forEach(invoiceItemBO -> {
                // Lines of invoices whose total amount is zero are not pointed at the entry,
                // although they still count in its sums and item list.
                if (invoiceItemBO.getInvoiceEntryBO().getTotalAmount().compareTo(BigDecimal.ZERO) != 0) {
                    invoiceItemBO.setExpenseEntryBO(expenseEntryBO);
                }
            });
            invoiceContext.getExpenseEntryBOs().add(expenseEntryBO);
        }

        // 更新明细关联关系
        updateLinkDetail();
    }

    private ExpenseEntryBO genExpenseEntryBOByInvoiceItemBO(GroupKey groupKey,
                                                            List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();

        long expenseEntryId;
        if (expenseOrTripItemEntryId == 0L) {
            // A new id is generated against the entity of the current view.
            expenseEntryId = ORM.create().genLongId(invoiceContext.getView().getEntityId());
        } else {
            expenseEntryId = expenseOrTripItemEntryId;
        }
        expenseEntryBO.setEntryId(expenseEntryId);
        expenseEntryBO.setExpenseItemId(groupKey.getItemId());
        // 费用日期取值逻辑：当配置了费用日期取值为单据日期时，取单据上的单据日期；否则，取发票明细的最早日期
        if (Objects.equals(invoiceContext.getInvoiceConfig().getExpenseDateValue(),
                StdConfigConstant.EXPENSE_DATE_VALUE_HEAD) && getUseExpenseDate()) {
            expenseEntryBO.setHappenDate((Date) getModel().getValue("bizdate"));
        } else {
            expenseEntryBO.setHappenDate(getEarliestDate(groupedInvoiceItemEntryBOs));
        }

        // Null airport construction fees count as zero; the sum runs over lines, taking the fee
        // from each line's invoice.
        BigDecimal airportConstructionFeeAmount = groupedInvoiceItemEntryBOs.stream()
                .map(itemBo -> org.apache.commons.lang3.ObjectUtils.defaultIfNull(itemBo
                        .getInvoiceEntryBO().getAirportConstructionFee(), BigDecimal.ZERO)).reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        expenseEntryBO.setAirportConstructionFee(airportConstructionFeeAmount);

        expenseEntryBO.setIsPriceAndTaxSeperated(true);
        expenseEntryBO.setInvoiceItemEntryVOs(groupedInvoiceItemEntryBOs);

        // The first non-blank goods code is used to look up the tax class code by its mergecode
        // field; with no matching record the id stays 0.
        Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodsCodeOP = groupedInvoiceItemEntryBOs.stream()
                .filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGoodsCode())).findFirst();
        String goodsCode = "";
        if (invoiceItemBOWithGoodsCodeOP.isPresent()) {
            goodsCode = invoiceItemBOWithGoodsCodeOP.get().getGoodsCode();
        }
        DynamicObject taxClassCodeDO = BusinessDataServiceHelper.loadSingleFromCache("er_taxclasscode", "id",
                new QFilter[]{new QFilter("mergecode", "=", goodsCode)});
        Long taxClassCodeId = 0L;
        if (taxClassCodeDO != null) {
            taxClassCodeId = (Long) taxClassCodeDO.getPkValue();
        }
        expenseEntryBO.setTaxClassCodeId(taxClassCodeId);

        // The goods name likewise comes from the first line that has one, or is left empty.
        Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodNameOP = groupedInvoiceItemEntryBOs.stream()
                .filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGootsName())).findFirst();
        if (invoiceItemBOWithGoodNameOP.isPresent()) {
            expenseEntryBO.setGoodName(invoiceItemBOWithGoodNameOP.get().getGootsName());
        } else {
            expenseEntryBO.setGoodName(StringUtils.EMPTY);
        }

        // 是否专票
        Set<String> set = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        // The entry counts as special only if every line's invoice type is in the special invoice
        // type set; one ordinary invoice makes the whole entry non-special.
        boolean isSpecialInvoice = groupedInvoiceItemEntryBOs.stream()
                .allMatch(invoiceItem -> set.contains(invoiceItem.getInvoiceEntryBO().getInvoiceType()));
        expenseEntryBO.setIsSpecialInvoice(isSpecialInvoice);

        // 发票号码拼接
        Set<String> invoiceNoList = groupedInvoiceItemEntryBOs.stream()
                .map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceNo()).collect(Collectors.toSet());
        Set<String> invoiceCodeList = groupedInvoiceItemEntryBOs.stream()
                .map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceCode()).collect(Collectors.toSet());

        expenseEntryBO.setInvoiceNoUnion(StringUtils.join(invoiceNoList, ","));
        expenseEntryBO.setInvoiceCodeUnion(StringUtils.join(invoiceCodeList, ","));
        expenseEntryBO.setTaxRate(groupKey.getTaxRate());
        BigDecimal taxAmount = groupedInvoiceItemEntryBOs.stream()
                .map(invoiceItem -> invoiceItem.getTaxAmount())
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        // When non-deductible tax is not imported, only deductible lines count, judged by
        // getIsOffset or getInvoiceCloudOffset depending on the credits setting; e.g. tax 10 on a
        // deductible line and 5 on another gives 10 instead of 15, and since 10 differs from 15
        // the rate is set to zero.
        if (invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmout() == false) {
            // 不导入不可抵扣税额时，税额只取可抵扣明细的税额合计
            Stream<InvoiceItemEntryBO> entryBOStream;
            if (invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
                entryBOStream = groupedInvoiceItemEntryBOs.stream()
                        .filter(v -> v.getIsOffset());
            } else {
                entryBOStream = groupedInvoiceItemEntryBOs.stream()
                        .filter(v -> v.getInvoiceCloudOffset());
            }
            BigDecimal reComputeTaxAmount = entryBOStream
                    .map(invoiceItem -> invoiceItem.getTaxAmount())
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
            if ((taxAmount.compareTo(reComputeTaxAmount) != 0) || (reComputeTaxAmount.compareTo(BigDecimal.ZERO) == 0)) {
                // 如果重算后的税额和重算前的税额不相等，或者重算后税额为0，均设置增值税税率为0
                expenseEntryBO.setTaxRate(BigDecimal.ZERO);
            }
            taxAmount = reComputeTaxAmount;
        }
        expenseEntryBO.setTaxAmount(taxAmount);

        // 是否进项税（是否可抵扣）
        setOffset(groupedInvoiceItemEntryBOs, expenseEntryBO);

        BigDecimal totalAmount = groupedInvoiceItemEntryBOs.stream()
                .map(invoiceItem -> invoiceItem.getTotalAmount())
                .reduce(BigDecimal::add)
                .orElse(BigDecimal.ZERO);
        expenseEntryBO.setTotalAmount(totalAmount);
        // Amount without tax is the line total minus the tax kept above, e.g. 106 total and 6 tax
        // give 100; when non-deductible tax is skipped this uses the reduced tax figure.
        BigDecimal reComputeTaxAmount = totalAmount.subtract(taxAmount);
        expenseEntryBO.setNotIncludeTaxAmount(reComputeTaxAmount);
        // 发票类型
        Set<String> invoiceTypeSet = groupedInvoiceItemEntryBOs.stream()
                .map(invoiceItemBO -> invoiceItemBO.getInvoiceEntryBO().getInvoiceType()).collect(Collectors.toSet());
        // The type is kept only when all lines share one invoice type; otherwise the NULL enum
        // value is stored.
        String invoiceType = InvoiceTypeEnum.NULL.getValue();
        if (invoiceTypeSet.size() == 1) {
            invoiceType = invoiceTypeSet.iterator().next();
        }
        expenseEntryBO.setInvoiceType(invoiceType);

        // 行程单相关信息
        List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream()
                .map(item -> item.getInvoiceEntryBO()).collect(Collectors.toList());
        // Passenger names are taken per line, so an invoice with several lines repeats its
        // passenger; they are stored only when some vehicle invoice qualifies below.
        List<String> passengers = invoiceEntryBOs.stream()
                .filter(invoice -> StringUtils.isNotBlank(invoice.getPassengerName()))
                .map(invoice -> invoice.getPassengerName()).collect(Collectors.toList());
        Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadVehicleInvoiceTypes();
        // Only vehicle invoices with start city, destination city and invoice date take part in
        // the route.
        List<InvoiceEntryBO> vehicleInvoiceEntryBOs =
                invoiceEntryBOs.stream()
                        .filter(invoice -> vehicleInvoiceTypes.contains(invoice.getInvoiceType())
                                && StringUtils.isNotBlank(invoice.getStartCity())
                                && StringUtils.isNotBlank(invoice.getDestCity()) && invoice.getInvoiceDate() != null)
                        .collect(Collectors.toList());
        // After sorting by date, the route starts at the earliest invoice's start city and ends at
        // the latest invoice's destination, with their invoice dates as the start and end dates.
        vehicleInvoiceEntryBOs.sort(Comparator.comparing(InvoiceEntryBO::getInvoiceDateForSort));
        if (!vehicleInvoiceEntryBOs.isEmpty()) {
            InvoiceEntryBO firstInvoice = vehicleInvoiceEntryBOs.get(0);
            InvoiceEntryBO lastInvoice = vehicleInvoiceEntryBOs.get(vehicleInvoiceEntryBOs.size() - 1);
            String startCity = firstInvoice.getStartCity();
            String destCity = lastInvoice.getDestCity();
            // A trailing city suffix (resource text 市) is cut, e.g. 广州市 becomes 广州; then the
            // special administrative region text is removed anywhere in the name.
            startCity = startCity.endsWith(
                    ResManager.loadKDString("市", "MergeInvoicesInOneServiceImpl_0", "fi-er-business", new Object[0])) ?
                    startCity.substring(0, startCity.length() - 1) : startCity;
            destCity = destCity.endsWith(
                    ResManager.loadKDString("市", "MergeInvoicesInOneServiceImpl_0", "fi-er-business", new Object[0])) ?
                    destCity.substring(0, destCity.length() - 1) : destCity;
            startCity = startCity.replace(ResManager.loadKDString("特别行政区", "MergeInvoicesInOneServiceImpl_1", "fi-er-business",
                    new Object[0]), "");
            destCity = destCity.replace(ResManager.loadKDString("特别行政区", "MergeInvoicesInOneServiceImpl_1", "fi-er-business",
                    new Object[0]), "");
            expenseEntryBO.setStartCity(startCity);
            expenseEntryBO.setEndCity(destCity);
            expenseEntryBO.setStartDate(firstInvoice.getInvoiceDate());
            expenseEntryBO.setEndDate(lastInvoice.getInvoiceDate());
            expenseEntryBO.setPassengers(passengers);
        }

        // 舱位等级
        seatGrade(expenseEntryBO, groupedInvoiceItemEntryBOs);
        // Every line in the group shares one currency, so the first line's invoice currency stands
        // for the entry.
        expenseEntryBO.setEntryCurrencyId(groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceCurrencyId());
        return expenseEntryBO;

    }

    /**
     * Writes the invoice deduction flag, the overall deduction flag, the offset amount and the
     * difference between tax and offset onto the entry.
     */
    private void setOffset(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs, ExpenseEntryBO expenseEntryBO) {
        Boolean isItemOffset = false;

        Boolean isInvoiceOffset;
        boolean invoicesCredits = invoiceContext.getInvoiceConfig().isInvoicesCredits();
        // The credits setting picks which flag marks a line as deductible, and the same choice is
        // reused when summing the offset amount below.
        if (invoicesCredits) {
            // 是否可抵扣：任一明细可抵扣，则发票可抵扣；否则，发票不可抵扣
            isInvoiceOffset = groupedInvoiceItemEntryBOs.stream()
                    .anyMatch(invoiceItem -> invoiceItem.getIsOffset());
        } else {
            isInvoiceOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getInvoiceCloudOffset());
        }

        // 费用项目是否可抵扣
        if (expenseEntryBO.getExpenseItemId() != null && expenseEntryBO.getExpenseItemId() != 0L) {
            ItemEnum item = groupedInvoiceItemEntryBOs.get(0).getItemEnum();

            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(expenseEntryBO.getExpenseItemId(),
                    item.getEntityName());
            isItemOffset = dynamicObject.getBoolean(item.getOffsetName());
        }

        // 设置发票可抵扣
        expenseEntryBO.setInvoiceIsOffset(isInvoiceOffset);

        // 费用本身可抵和费用项目对应的可抵扣标志
        boolean orgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
        // Deductible only when invoice, expense item and organisation all allow it.
        expenseEntryBO.setIsOffset(isInvoiceOffset && isItemOffset && orgOffset);

        // 设置抵扣税额：false，税额为零；true，抵扣税额为可抵扣明细税额之和
        if (expenseEntryBO.getIsOffset()) {
            // The entry's flag being true means some line passed the same filter, so the sum is
            // present; e.g. deductible lines with tax 6 and 3 give an offset of 9.
            Optional<BigDecimal> reduce = groupedInvoiceItemEntryBOs.stream()
                    .filter(invoiceItem -> invoicesCredits ?
                            invoiceItem.getIsOffset() : invoiceItem.getInvoiceCloudOffset())
                    .map(invoiceItem -> invoiceItem.getTaxAmount()).reduce(BigDecimal::add);
            if (reduce.isPresent()) {
                expenseEntryBO.setOffsetAmount(reduce.get());
            }
        } else {
            expenseEntryBO.setOffsetAmount(BigDecimal.ZERO);
        }

        // 费用收款进项金额为费用本身税额-费用抵扣金额
        expenseEntryBO.setItemInOutAmount(expenseEntryBO.getTaxAmount().subtract(expenseEntryBO.getOffsetAmount()));
    }

    // 舱位等级
    private void seatGrade(ExpenseEntryBO expenseEntryBO, List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        // Seat grades come from all invoices in the context, not only this group's lines, so every
        // currency group receives the same map.
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);
        // Blank or repeated seat grades collapse into one set per type; a type with no invoices
        // maps to an empty set rather than being absent.
        Set<String> airSeatGrade = invoiceEntryBOs.stream()
                .filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_10.getValue()))
                .map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
        seatGrades.put("2", airSeatGrade);
        Set<String> trainSeatGrade = invoiceEntryBOs.stream()
                .filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_9.getValue()))
                .map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
        seatGrades.put("4", trainSeatGrade);
        Set<String> shipSeatGrade = invoiceEntryBOs.stream()
                .filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_20.getValue()))
                .map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
        seatGrades.put("7", shipSeatGrade);
        expenseEntryBO.setSeatGrades(seatGrades);
    }

}
