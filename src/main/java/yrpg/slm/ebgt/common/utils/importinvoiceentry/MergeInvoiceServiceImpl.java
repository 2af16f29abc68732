/*
 * Turns imported invoices into expense-entry rows. It groups invoices by type and loads cached
 * merge rules for those types plus the unknown type. Each rule either gives every invoice item its
 * own row, or groups items by a key built from the rule's enabled equality fields, optionally
 * passing each item through a rule script evaluated with Rhino. Each group becomes one
 * ExpenseEntryBO through genExpenseEntryBO, which sums amounts and derives tax rate, offset,
 * cities, dates and seat grades. process then hands the selected row's id to the first nonzero
 * row, fills missing ids and refreshes link details. curSelectedItem, df and the static script
 * factory are the state shared across these calls.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.ScriptException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import yrpg.slm.ebgt.common.utils.invoice.ItemEnum;

/**
 * 发票合并服务
 */
public class MergeInvoiceServiceImpl extends MergeInvoiceService {

    /**
     * Entity name used for every id generated here, both per row in genExpenseEntryBO and in the
     * batch in createEntryIds.
     */
    private String entityName;

    private static final Log log = LogFactory.getLog(MergeInvoiceServiceImpl.class);

    /**
     * First selected row of the form, or null. process gives its id to the first nonzero expense
     * row, so that row is updated rather than added.
     */
    private DynamicObject curSelectedItem = null;

    /**
     * 判重的字段的数据库字段名称： 【商品编码、商品名称、税率、税号、购方名称、销方名称、乘机人、费用项目、开票日期、开票日期（查重）、是否允许冲销、出发地、目的地、金额、座位等级、币别】
     */
    private final static List<String> equalFieldNames = Lists.newArrayList(
            "goodcodeequal"
            , "goodnameequal"
            , "taxrateequal"
            , "taxnumequal"
            , "buyernameequal"
            , "salernameequal"
            , "passengerequal"
            , "itemequal"
            , "invoicedateequal"
            , "invoicedatedetailequal"
            , "offsetequal"
            , "fromequal"
            , "toequal"
            , "amountequal"
            , "seatgradequal"
            , "currrencyequal"
    );

    /**
     * Static, so one factory serves every instance; each executeJs call makes and enters its own
     * Context from it.
     */
    private static final ErContextFactory contextFactory = new ErContextFactory();

    /**
     * Per-instance yyyy-MM-dd formatter used both for the script variable invoicedate and for the
     * invoicedateequal grouping key. SimpleDateFormat is not thread-safe, so an instance must not
     * run process from several threads at once.
     */
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

    // 如果传递了curSelectedItem，那么在保存对象的时候，就把此对象改为当前明细，否则新增明细
    public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem) {
        // Keeps only the first selected row; a null or empty selection leaves curSelectedItem
        // null. Sets no model and leaves the use-expense-date flag as the base class holds it.
        super(invoiceContext);
        this.entityName = entityNameForExpenseItem;
        List<DynamicObject> selectItem = invoiceContext.getSelectItem();
        if (selectItem != null && !selectItem.isEmpty()) {
            this.curSelectedItem = selectItem.get(0);
        }
    }

    // 如果传递了curSelectedItem，那么在保存对象的时候，就把此对象改为当前明细，否则新增明细
    public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem, IDataModel model) {
        // Like the two-argument form, but also stores the model, which genExpenseEntryBO reads
        // bizdate from, and takes the use-expense-date flag from the invoice config.
        super(invoiceContext);
        this.entityName = entityNameForExpenseItem;
        this.setModel(model);
        setUseExpenseDate(invoiceContext.getInvoiceConfig().isUseExpenseDate());
        List<DynamicObject> selectItem = invoiceContext.getSelectItem();
        if (selectItem != null && !selectItem.isEmpty()) {
            this.curSelectedItem = selectItem.get(0);
        }
    }

    /**
     * Takes the flag from the caller and ignores the context's selection, so curSelectedItem stays
     * null unless setCurSelectedItem is called.
     */
    @Deprecated
    public MergeInvoiceServiceImpl(InvoiceContext invoiceContext, String entityNameForExpenseItem, IDataModel model, boolean useExpenseDate) {
        super(invoiceContext);
        this.entityName = entityNameForExpenseItem;
        this.setModel(model);
        this.setUseExpenseDate(useExpenseDate);
    }


    @Override
    public void process() {
        List<InvoiceEntryBO> invoiceEntryBOs = this.invoiceContext.getInvoiceEntryBOs();// 导入的原始发票
        // Collectors.groupingBy throws NullPointerException if any invoice has a null type.
        Map<String, List<InvoiceEntryBO>> invoiceTypeMap = invoiceEntryBOs.stream().collect(Collectors.groupingBy(InvoiceEntryBO::getInvoiceType));
        List<ExpenseEntryBO> expenseEntryBOs = Lists.newLinkedList();
        Set<String> invoicetypes = new HashSet<>(invoiceTypeMap.keySet());
        // The unknown type is always added to the filter so its rule is loaded as the fallback,
        // even when no imported invoice has that type.
        invoicetypes.add(InvoiceTypeEnum.key_11.getValue());
        QFilter qFilter = new QFilter("invoicetype", "in", invoicetypes);
        Map<Object, DynamicObject> invoiceMergeRule = BusinessDataServiceHelper.loadFromCache("er_invoicemergerule", new QFilter[]{qFilter});
        // The cache returns rules keyed by primary key; regrouping by invoicetype lets each type
        // look up its rules directly.
        Map<String, List<DynamicObject>> invoiceMergeRuleMap = invoiceMergeRule.values().stream().collect(Collectors.groupingBy(m -> m.getString("invoicetype")));
        for (Map.Entry<String, List<InvoiceEntryBO>> entry : invoiceTypeMap.entrySet()) {
            String invoiceType = entry.getKey();
            List<InvoiceEntryBO> invoiceEntryBOByType = entry.getValue();
            List<DynamicObject> loadFromCache = invoiceMergeRuleMap.get(invoiceType);
            // If neither the type nor the unknown type has a rule, loadFromCache stays null and
            // the get below throws.
            if (loadFromCache == null || loadFromCache.isEmpty()) {
                // 未配置合并规则的发票类型按未知发票（不合并）的规则处理
                loadFromCache = invoiceMergeRuleMap.get(InvoiceTypeEnum.key_11.getValue());
            }
            // Only the first rule of a type is used; with several rules, which one comes first
            // follows the cache map's order.
            DynamicObject mergeRuleDO = loadFromCache.get(0);
            String mergeType = mergeRuleDO.getString("mergetype");// 合并规则
            // Value "1" gives one row per item, "2" adds the invoice serial to the key so items
            // only merge within one invoice, and any other value merges on the checked fields
            // alone.
            if (StringUtils.equals(mergeType, "1")) {
                //不合并
                invoiceEntryBOByType.stream().flatMap(invoiceEntry -> invoiceEntry.getInvoiceItemEntryBOs().stream()).forEach(invoiceItem -> {
                    expenseEntryBOs.add(genExpenseEntryBO(Collections.singletonList(invoiceItem)));
                });
            } else {
                //合并
                List<String> equalFields = Lists.newArrayList();
                if (StringUtils.equals(mergeType, "2")) {
                    //按发票合并
                    equalFields.add("invoiceequal");
                }
                // Only fields the rule has and sets true are used, in equalFieldNames order after
                // invoiceequal. With no fields and a type other than "2", every item gets the
                // empty key and the whole type merges into one row.
                equalFields.addAll(equalFieldNames.stream().filter(name -> mergeRuleDO.containsProperty(name) ? mergeRuleDO.getBoolean(name) : false).collect(Collectors.toList()));
                // HashMap, so the order of merged rows across groups does not follow import order.
                Map<String, List<InvoiceItemEntryBO>> equalKeyToInvoiceItem = new HashMap<>();
                invoiceEntryBOByType.stream().flatMap(invoiceEntry -> invoiceEntry.getInvoiceItemEntryBOs().stream()).forEach(invoiceItem -> {
                    String key = getGroupKey(invoiceItem, equalFields);
                    if (!equalKeyToInvoiceItem.containsKey(key)) {
                        equalKeyToInvoiceItem.put(key, Lists.newLinkedList());
                    }
                    equalKeyToInvoiceItem.get(key).add(invoiceItem);
                });

                String js = mergeRuleDO.getString("js");
                if (StringUtils.isBlank(js)) {
                    equalKeyToInvoiceItem.forEach((k, v) -> {
                        expenseEntryBOs.add(genExpenseEntryBO(v));
                    });
                } else {
                    // Script-approved items are regrouped by key together with the rule's script.
                    // Since one script serves the whole rule, the grouping follows the equality
                    // key.
                    Map<EqualKeyAndJs, List<InvoiceItemEntryBO>> equalKeyAndJsToInvoiceItems = new HashMap<>();
                    equalKeyToInvoiceItem.forEach((key, items) -> {
                        Iterator<InvoiceItemEntryBO> itemIterator = items.iterator();
                        while (itemIterator.hasNext()) {
                            InvoiceItemEntryBO item = itemIterator.next();
                            Boolean jsResult;
                            try {
                                // Each item is judged alone: true keeps it in its group, false
                                // gives it a row of its own. Any failure, including a script
                                // result that is not Boolean, is rethrown and aborts the whole
                                // import.
                                jsResult = executeJs(js, item);
                                if (jsResult) {
                                    EqualKeyAndJs equalAndJs = new EqualKeyAndJs();
                                    equalAndJs.key = key;
                                    equalAndJs.js = js;
                                    if (!equalKeyAndJsToInvoiceItems.containsKey(equalAndJs)) {
                                        equalKeyAndJsToInvoiceItems.put(equalAndJs, Lists.newArrayList());
                                    }
                                    equalKeyAndJsToInvoiceItems.get(equalAndJs).add(item);
                                } else {
                                    expenseEntryBOs.add(genExpenseEntryBO(Collections.singletonList(item)));
                                }
                            } catch (Exception e) {
                                throw new RuntimeException(ResManager.loadKDString("发票合并自定义条件解析异常。", "MergeInvoiceServiceImpl_0", "fi-er-business", new Object[0]), e);
                            }
                        }
                    });
                    // Merged rows are appended only after every rejected single-item row, so
                    // singles come first in the list for this type.
                    equalKeyAndJsToInvoiceItems.forEach((k, items) -> {
                        expenseEntryBOs.add(genExpenseEntryBO(items));
                    });
                }
            }
        }

        // The same objects are shared with the context, so the id changes made below are visible
        // there too.
        this.invoiceContext.getExpenseEntryBOs().addAll(expenseEntryBOs);
        // 当前选中行的分录ID赋给第一个金额不为0的费用明细
        if (this.curSelectedItem != null && !expenseEntryBOs.isEmpty()) {
            // A row counts as nonzero when its absolute total exceeds 1e-6, so zero-amount rows
            // never take over the selected row's id.
            List<ExpenseEntryBO> notNullAndZeroBos = expenseEntryBOs.stream().filter(
                    expenseEntryBo -> (expenseEntryBo.getTotalAmount().abs().compareTo(BigDecimal.valueOf(1e-6d)) > 0)
            ).collect(Collectors.toList());

            if (!notNullAndZeroBos.isEmpty()) {
                Long id = ErCommonUtils.getPk(curSelectedItem);
                // 选中行尚未生成id时自动生成
                if (id == null || id == 0) {
                    id = ORM.create().genLongId(this.entityName);
                    this.curSelectedItem.set("id", id);
                }
                notNullAndZeroBos.get(0).setEntryId(id);
            }
        }

        // 为未设置分录ID的ExpenseEntryBO赋值分录ID
        long[] expenseEntryIds = createEntryIds(this.entityName, expenseEntryBOs.size());
        for (int i = 0; i < expenseEntryIds.length; i++) {
            ExpenseEntryBO expenseEntryBO = expenseEntryBOs.get(i);
            if (expenseEntryBO != null && (expenseEntryBO.getEntryId() == null || expenseEntryBO.getEntryId() == 0)) {
                expenseEntryBO.setEntryId(expenseEntryIds[i]);
            }
        }

        //用明细id更新联查详情
        updateLinkDetail();
        log.info("创建费用明细分录共 " + expenseEntryBOs.size() + " 行。分录ID为：" + expenseEntryBOs.stream().map(v -> v.getEntryId().toString()).collect(Collectors.joining(",")));
    }

    /**
     * 合并自定义规则解析js
     */
    private Boolean executeJs(String js, InvoiceItemEntryBO item) throws ScriptException {
        // A fresh Context is made and entered for each item and always exited in finally, so no
        // script context is left bound to the thread.
        Context context = contextFactory.makeContext();
        contextFactory.enterContext(context);
        try {
            // Built-ins live on the prototype with no parent scope; the item's variables go on a
            // new object whose prototype is that one, so scripts see both.
            ScriptableObject prototype = context.initStandardObjects();
            prototype.setParentScope(null);
            Scriptable scope = context.newObject(prototype);
            //设置隐藏属性
            scope.setPrototype(prototype);
            scope.put("goodsname", scope, item.getGootsName());
            scope.put("goodscode", scope, item.getGoodsCode());
            // Exposed as a whole percent: 0.13 becomes 13.0, and 0.125 gives 12.5, which HALF_EVEN
            // rounds to 12. A null tax rate throws here.
            scope.put("taxrate", scope, item.getTaxRate().multiply(BigDecimal.valueOf(100L)).setScale(0, RoundingMode.HALF_EVEN).doubleValue());
            scope.put("detailamount", scope, item.getTotalAmount().doubleValue());
            scope.put("taxamount", scope, item.getTaxAmount().doubleValue());
            scope.put("buyertaxno", scope, item.getInvoiceEntryBO().getBuyerTaxNo());
            scope.put("buyername", scope, item.getInvoiceEntryBO().getBuyerOrgName());
            scope.put("salername", scope, item.getInvoiceEntryBO().getMakeOutCompanyName());
            scope.put("remark", scope, item.getInvoiceEntryBO().getRemarkInvoice());
            Long expenseItemId = item.getExpenseItemId();
            String expenseNumber = "";
            // 获取费用或交通类型
            ItemEnum expenseItemEnum = item.getItemEnum();
            // The item's number is looked up only for a nonzero id, otherwise empty, and is
            // exposed under both tripitemnumber and expenseitemnumber.
            if (expenseItemId != null && !expenseItemId.equals(0L)) {
                DynamicObject expenseItemDO = BusinessDataServiceHelper.loadSingleFromCache(expenseItemId, expenseItemEnum.getEntityName());
                expenseNumber = expenseItemDO.getString(expenseItemEnum.getNumberName());
            }
            scope.put("tripitemnumber", scope, expenseNumber);
            scope.put("expenseitemnumber", scope, expenseNumber);
            Date invoiceDate = item.getInvoiceEntryBO().getInvoiceDate();
            String invoiceDateStr = "";
            if (invoiceDate != null) {
                invoiceDateStr = this.df.format(invoiceDate);
            }
            scope.put("invoicedate", scope, invoiceDateStr);
            scope.put("passengername", scope, item.getInvoiceEntryBO().getPassengerName());
            // Runs with no source name and line -1; the result is cast to Boolean, so a script
            // that yields anything else fails the cast.
            Object result = context.evaluateString(scope, js, null, -1, null);
            Boolean jsResult = (Boolean) result;
            return jsResult;
        } finally {
            Context.exit();
        }
    }

    /**
     * Concatenates "field:value;" for each field in list order. For example, mergetype 2 with only
     * taxrateequal checked gives "invoiceequal:<serial>;taxrateequal:0.13;", and items merge only
     * when their strings match exactly.
     */
    private String getGroupKey(InvoiceItemEntryBO invoiceItem, List<String> euqalFields) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> fieldIterator = euqalFields.iterator();
        while (fieldIterator.hasNext()) {
            String fieldName = fieldIterator.next();
            String appendStr = fieldName + ":" + getEqualFieldValue(invoiceItem, fieldName) + ";";
            sb.append(appendStr);
        }
        return sb.toString();
    }

    /**
     * Maps an equality field to the item or invoice value compared. Unknown names give null, which
     * the key writes as "null".
     */
    private Object getEqualFieldValue(InvoiceItemEntryBO invoiceItem, String fieldName) {
        InvoiceEntryBO invoice = invoiceItem.getInvoiceEntryBO();
        switch (fieldName) {
            case "invoiceequal":
                return invoice.getSerialNo();
            case "goodcodeequal":
                return invoiceItem.getGoodsCode();
            case "goodnameequal":
                return invoiceItem.getGootsName();
            case "taxrateequal":
                // stripTrailingZeros makes 0.130 and 0.13 produce the same key text "0.13", so
                // scale differences do not split groups; amountequal below works the same way.
                return invoiceItem.getTaxRate() == null ? null : invoiceItem.getTaxRate().stripTrailingZeros();
            case "taxnumequal":
                return invoice.getBuyerTaxNo();
            case "buyernameequal":
                return invoice.getBuyerOrgName();
            case "salernameequal":
                return invoice.getMakeOutCompanyName();
            case "passengerequal":
                return invoice.getPassengerName();
            case "itemequal":
                return invoiceItem.getExpenseItemId();
            case "invoicedateequal":
                // Day-level key from the yyyy-MM-dd formatter, whereas invoicedatedetailequal
                // below compares exact milliseconds.
                return invoice.getInvoiceDate() == null ? null : this.df.format(invoice.getInvoiceDate());
            case "invoicedatedetailequal":
                return invoice.getInvoiceDate() == null ? null : invoice.getInvoiceDate().getTime();
            case "offsetequal":
                return invoiceItem.getIsOffset();
            case "fromequal":
                return invoice.getFrom();
            case "toequal":
                return invoice.getTo();
            case "amountequal":
                return invoiceItem.getTotalAmount() == null ? null : invoiceItem.getTotalAmount().stripTrailingZeros();
            case "seatgradequal":
                return invoice.getSeatGrade();
            case "currrencyequal":
                return invoice.getInvoiceCurrencyId();
            default:
                return null;
        }
    }

    /**
     * Protected entry point that lets subclasses build a row through the same logic.
     */
    protected ExpenseEntryBO expenseEntryBO(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        return genExpenseEntryBO(groupedInvoiceItemEntryBOs);
    }

    /**
     * 由一组合并的发票明细生成一行费用明细
     */
    private ExpenseEntryBO genExpenseEntryBO(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        long entryId = ORM.create().genLongId(this.entityName);
        ExpenseEntryBO expenseEntryBO = new ExpenseEntryBO();
        InvoiceItemEntryBO firstInvoiceItemEntryBO = groupedInvoiceItemEntryBOs.get(0);
        expenseEntryBO.setEntryId(entryId);
        expenseEntryBO.setExpenseItemId(firstInvoiceItemEntryBO.getExpenseItemId());
        // The header bizdate is used only when the config picks the head date and the flag is on;
        // otherwise the earliest date of the grouped items is used.
        if (Objects.equals(invoiceContext.getInvoiceConfig().getExpenseDateValue(), StdConfigConstant.EXPENSE_DATE_VALUE_HEAD) && this.getUseExpenseDate()) {
            expenseEntryBO.setHappenDate((Date) this.getModel().getValue("bizdate"));
        } else {
            expenseEntryBO.setHappenDate(getEarliestDate(groupedInvoiceItemEntryBOs));
        }
        // 机建费：sum（InvoiceItemEntryBOs所属发票的AirportConstructionFee）
        BigDecimal airportConstructionFeeAmount = groupedInvoiceItemEntryBOs.stream().map(itemBo -> ObjectUtils.defaultIfNull(itemBo.getInvoiceEntryBO().getAirportConstructionFee(), BigDecimal.ZERO)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        expenseEntryBO.setAirportConstructionFee(airportConstructionFeeAmount);
        // 专票
        Set<String> set = InvoiceTypeUtils.loadSpecialInvoiceTypes();
        // Special only when every item's invoice type is special; one ordinary invoice makes the
        // whole row non-special.
        boolean isSpecialInvoice = groupedInvoiceItemEntryBOs.stream().allMatch(
                invoiceItem -> set.contains(invoiceItem.getInvoiceEntryBO().getInvoiceType())
        );
        expenseEntryBO.setIsSpecialInvoice(isSpecialInvoice);
        // 关联发票
        expenseEntryBO.setInvoiceItemEntryVOs(groupedInvoiceItemEntryBOs);
        // 分类编码
        expenseEntryBO.setTaxClassCodeId(firstInvoiceItemEntryBO.getGoodsCodeId());
        // 发票首个非空商品名称作为商品名称
        Optional<InvoiceItemEntryBO> invoiceItemBOWithGoodNameOP = groupedInvoiceItemEntryBOs.stream()
                .filter(invoiceItemBO -> StringUtils.isNotBlank(invoiceItemBO.getGootsName()))
                .findFirst();
        if (invoiceItemBOWithGoodNameOP.isPresent()) {
            expenseEntryBO.setGoodName(invoiceItemBOWithGoodNameOP.get().getGootsName());
        } else {
            expenseEntryBO.setGoodName("");
        }
        // Sets remove repeated numbers and codes, and their joined order follows HashSet order.
        Set<String> invoiceNoList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceNo()).collect(Collectors.toSet());
        Set<String> invoiceCodeList = groupedInvoiceItemEntryBOs.stream().map(itemBo -> itemBo.getInvoiceEntryBO().getInvoiceCode()).collect(Collectors.toSet());
        expenseEntryBO.setInvoiceNoUnion(StringUtils.join(invoiceNoList, ","));
        expenseEntryBO.setInvoiceCodeUnion(StringUtils.join(invoiceCodeList, ","));
        // 税率
        Set<BigDecimal> taxRates = groupedInvoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getTaxRate).collect(Collectors.toSet());
        // BigDecimal equality counts 0.13 and 0.130 as two rates. Rates {0.13, 0.06} set the rate
        // to 0 and the remark to "13, 6" in set order.
        if (taxRates.size() == 1) {
            expenseEntryBO.setTaxRate(taxRates.iterator().next());
        } else {
            expenseEntryBO.setTaxRate(BigDecimal.ZERO); // 若存在多个税率，则将合并费用行的税率设置为0
            expenseEntryBO.setRemark(taxRates.stream().map(r -> r.multiply(BigDecimal.valueOf(100L)).setScale(0, RoundingMode.HALF_EVEN).toString()).collect(Collectors.joining(", ")));
        }
        // 税额（含可抵扣和不可抵扣）
        BigDecimal taxAmount = groupedInvoiceItemEntryBOs.stream().map(invoiceItem -> invoiceItem.getTaxAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // 不导入不可抵扣金额
        if (!this.invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmout()) {
            // 以是否冲销为是的发票分录为依据
            Stream<InvoiceItemEntryBO> entryBOStream;
            // With nondeductible tax excluded, only items flagged as offset count, using the
            // invoice's own flag or the cloud flag per config. For example, taxes 13 (flagged) and
            // 6 (unflagged) give 19 against 13, so the rate becomes 0 and the tax 13.
            if (this.invoiceContext.getInvoiceConfig().isInvoicesCredits()) {
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getIsOffset());
            } else {
                entryBOStream = groupedInvoiceItemEntryBOs.stream().filter(v -> v.getInvoiceCloudOffset());
            }
            BigDecimal reComputTaxAmount = entryBOStream.map(invoiceItem -> invoiceItem.getTaxAmount()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // 若reComputTaxAmount为0，或者和合并发票的行总税额不一致，则将税率设置为0
            if (taxAmount.compareTo(reComputTaxAmount) != 0 || reComputTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
                expenseEntryBO.setTaxRate(BigDecimal.ZERO);
            }
            taxAmount = reComputTaxAmount;
        }
        expenseEntryBO.setTaxAmount(taxAmount);
        // 冲销相关
        setOffset(groupedInvoiceItemEntryBOs, expenseEntryBO);
        // 含税金额
        BigDecimal totalAmount = groupedInvoiceItemEntryBOs.stream().map(InvoiceItemEntryBO::getTotalAmount).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        expenseEntryBO.setTotalAmount(totalAmount);
        // 未含税金额
        expenseEntryBO.setNotIncludeTaxAmount(totalAmount.subtract(expenseEntryBO.getTaxAmount()));
        expenseEntryBO.setInvoiceType(firstInvoiceItemEntryBO.getInvoiceEntryBO().getInvoiceType());
        // Holds one invoice per item, so an invoice with several items appears several times, and
        // passengers below may repeat.
        List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(item -> item.getInvoiceEntryBO()).collect(Collectors.toList());
        // 乘机人名称
        List<String> passengers = invoiceEntryBOs.stream().filter(invoice -> StringUtils.isNotBlank(invoice.getPassengerName())).map(invoice -> invoice.getPassengerName()).collect(Collectors.toList());
        //起止城市取交通类发票中最早一张的出发城市和最晚一张的到达城市
        Set<String> vehicleInvoiceTypes = InvoiceTypeUtils.loadVehicleInvoiceTypes();
        // Only transport invoices with both cities and a date are used. After sorting, the
        // earliest gives the start city and the latest gives the destination. Passengers are set
        // only when at least one such invoice exists.
        List<InvoiceEntryBO> vehicleInvoiceEntryBOs = invoiceEntryBOs.stream().filter(invoice -> vehicleInvoiceTypes.contains(invoice.getInvoiceType()) && StringUtils.isNotBlank(invoice.getStartCity()) && StringUtils.isNotBlank(invoice.getDestCity()) && invoice.getInvoiceDate() != null).collect(Collectors.toList());
        //按发票日期排序
        vehicleInvoiceEntryBOs.sort(Comparator.comparing(InvoiceEntryBO::getInvoiceDateForSort));
        if (!vehicleInvoiceEntryBOs.isEmpty()) {
            InvoiceEntryBO firstInvoice = vehicleInvoiceEntryBOs.get(0);
            InvoiceEntryBO lastInvoice = vehicleInvoiceEntryBOs.get(vehicleInvoiceEntryBOs.size() - 1);
            String startCity = firstInvoice.getStartCity();
            String destCity = lastInvoice.getDestCity();
            // 从起始城市和目的地城市移除末尾的市
            startCity = startCity.endsWith(ResManager.loadKDString("市", "MergeInvoiceServiceImpl_1", "fi-er-business", new Object[0])) ? startCity.substring(0, startCity.length() - 1) : startCity;
            destCity = destCity.endsWith(ResManager.loadKDString("市", "MergeInvoiceServiceImpl_1", "fi-er-business", new Object[0])) ? destCity.substring(0, destCity.length() - 1) : destCity;

            // 移除‘特别行政区’字段，确保能找到匹配城市
            startCity = startCity.replace(ResManager.loadKDString("特别行政区", "MergeInvoiceServiceImpl_2", "fi-er-business", new Object[0]), "");
            destCity = destCity.replace(ResManager.loadKDString("特别行政区", "MergeInvoiceServiceImpl_2", "fi-er-business", new Object[0]), "");

            expenseEntryBO.setStartCity(startCity);
            expenseEntryBO.setEndCity(destCity);
            expenseEntryBO.setPassengers(passengers);
        }

        // 开始、结束日期取发票日期的最早和最晚值，若没有发票日期则取当前系统日期
        List<Date> invoiceDateLst = invoiceEntryBOs.stream().filter(v -> v.getInvoiceDate() != null).map(v -> v.getInvoiceDate()).collect(Collectors.toList());
        // 系统日期部分
        if (invoiceDateLst.isEmpty()) {
            Date d = new Date();
            expenseEntryBO.setStartDate(d);
            expenseEntryBO.setEndDate(d);
        } else {
            invoiceDateLst.sort((a, b) -> a.compareTo(b));
            expenseEntryBO.setStartDate(invoiceDateLst.get(0));
            expenseEntryBO.setEndDate(invoiceDateLst.get(invoiceDateLst.size() - 1));
        }
        // 座位等级
        seatGrade(expenseEntryBO, groupedInvoiceItemEntryBOs);
        // Links each item back to its row so later steps can find the row from an item.
        groupedInvoiceItemEntryBOs.forEach(item -> item.setExpenseEntryBO(expenseEntryBO));
        // 费用明细币别取首个发票的币别
        expenseEntryBO.setEntryCurrencyId(groupedInvoiceItemEntryBOs.get(0).getInvoiceEntryBO().getInvoiceCurrencyId());
        return expenseEntryBO;
    }

    /**
     * Collects seat grades per transport kind under keys "2" (air), "4" (train) and "7" (ship). A
     * set may be empty, and it holds null when an invoice has no seat grade.
     */
    private void seatGrade(ExpenseEntryBO expenseEntryBO, List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs) {
        List<InvoiceEntryBO> invoiceEntryBOs = groupedInvoiceItemEntryBOs.stream().map(v -> v.getInvoiceEntryBO()).collect(Collectors.toList());
        Map<String, Set<String>> seatGrades = Maps.newHashMapWithExpectedSize(2);
        // 机票
        Set<String> airSeatGrade = invoiceEntryBOs.stream().filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_10.getValue())).map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
        seatGrades.put("2", airSeatGrade);
        // 火车票
        Set<String> trainSeatGrade = invoiceEntryBOs.stream().filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_9.getValue())).map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
        seatGrades.put("4", trainSeatGrade);
        // 船票
        Set<String> shipSeatGrade = invoiceEntryBOs.stream().filter(invoice -> StringUtils.equals(invoice.getInvoiceType(), InvoiceTypeEnum.key_20.getValue())).map(invoice -> invoice.getSeatGrade()).collect(Collectors.toSet());
        seatGrades.put("7", shipSeatGrade);
        expenseEntryBO.setSeatGrades(seatGrades);
    }


    /**
     * Must be called before process to affect which row takes over the selected id.
     */
    public void setCurSelectedItem(DynamicObject curSelectedItem) {
        this.curSelectedItem = curSelectedItem;
    }

    /**
     * Generates all the ids in one batch call rather than one call per row.
     */
    private long[] createEntryIds(String entryName, int length) {
        long[] ids = ORM.create().genLongIds(entryName, length);
        return ids;
    }

    /**
     * The row is offset only when some item is flagged, the expense item's offset field is true
     * and the organization allows offsets. Example: tax 19 with 13 on flagged items gives an
     * offset of 13 and an in-out amount of 6.
     */
    private void setOffset(List<InvoiceItemEntryBO> groupedInvoiceItemEntryBOs, ExpenseEntryBO expenseEntryBO) {
        Boolean isItemOffset = false;
        boolean invoicesCredits = this.invoiceContext.getInvoiceConfig().isInvoicesCredits();
        Boolean isInvoiceOffset;
        // 自带冲销
        if (invoicesCredits) {
            isInvoiceOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getIsOffset());
        } else {
            isInvoiceOffset = groupedInvoiceItemEntryBOs.stream().anyMatch(invoiceItem -> invoiceItem.getInvoiceCloudOffset());
        }
        // The item is loaded with loadSingle, not from cache, using the first item's ItemEnum; a
        // null or 0 expense item leaves isItemOffset false.
        if (expenseEntryBO.getExpenseItemId() != null && expenseEntryBO.getExpenseItemId() != 0L) {
            ItemEnum item = groupedInvoiceItemEntryBOs.get(0).getItemEnum();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(expenseEntryBO.getExpenseItemId(), item.getEntityName());
            isItemOffset = dynamicObject.getBoolean(item.getOffsetName());
        }
        expenseEntryBO.setInvoiceIsOffset(isInvoiceOffset);
        //是否组织冲销
        boolean orgOffset = this.invoiceContext.getInvoiceConfig().isOrgOffset();
        expenseEntryBO.setIsOffset(isInvoiceOffset && isItemOffset && orgOffset);
        // 冲销金额
        if (expenseEntryBO.getIsOffset()) {
            Optional<BigDecimal> reduce = groupedInvoiceItemEntryBOs.stream().filter(invoiceItem -> invoicesCredits ? invoiceItem.getIsOffset() : invoiceItem.getInvoiceCloudOffset()).map(invoiceItem -> invoiceItem.getTaxAmount()).reduce(BigDecimal::add);
            // When the row is offset at least one flagged item exists, so the sum is always
            // present here.
            if (reduce.isPresent()) {
                expenseEntryBO.setOffsetAmount(reduce.get());
            }
        } else {
            expenseEntryBO.setOffsetAmount(BigDecimal.ZERO);
        }
        expenseEntryBO.setItemInOutAmount(expenseEntryBO.getTaxAmount().subtract(expenseEntryBO.getOffsetAmount()));
    }

}
