/*
 * Works out, for each imported invoice and each of its line items, whether tax may be deducted and
 * how much, and writes the flags and amounts back onto the business objects held in the shared
 * invoice context. The constructor runs once to load the field mapping, the rule field names and
 * reflective getter tables that `executeJs` needs. `process` then looks up each invoice's type
 * rule through `queryInvoiceType`, optionally runs that rule's script for each item, and rolls the
 * item results up into the header. A configuration switch chooses whether the rule result or the
 * invoice cloud's own deduction flag drives the amounts. Messages are collected in an
 * `InvoiceProcessResult` stored in the context under this class's name.
 */
package yrpg.slm.ebgt.plugin.mob.selectinvoice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.AbstractInvoiceService;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.ErContextFactory;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceContext;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceEntryBO;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceItemEntryBO;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceProcessMessage;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceProcessResult;
import yrpg.slm.ebgt.common.utils.importinvoiceentry.InvoiceTypeEnum;

/**
 * 可抵扣服务
 *
 */
public class OffsetAmountInvoiceServiceImpl extends AbstractInvoiceService {

	private static final Log logger = LogFactory.getLog(OffsetAmountInvoiceServiceImpl.class);
    /**
     * Formats `Date` values as yyyy-MM-dd strings before they are exposed to scripts; each service
     * instance has its own formatter.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * One factory is shared by every instance; each `executeJs` call still makes, enters and exits
     * its own `Context`.
     */
    private final static ErContextFactory contextFactory = new ErContextFactory();
    /**
     * Maps rule field names (`metafield`) to business-object property names (`codefield`) from the
     * default mapping record; a repeated `metafield` keeps the last `codefield` read.
     */
    private Map<String, String> fieldMapping = new HashMap<>();
    /**
     * Every field key of the `er_invoiceoffsetrulefield` entity; each one becomes a variable in
     * the rule script's scope.
     */
    private List<String> offsetFields = new ArrayList<>();
    /**
     * Lower-cased method name to `Method`, built from declared methods whose name contains "get",
     * so a lookup of "get" + field matches a getter case-insensitively.
     */
    private Map<String, Method> getItemMethods;
    private Map<String, Method> getHeadMethods;

    /**
     * 组织是否抵扣
     */
    private boolean isOrgOffset;

    /**
     * Reads the organisation flag first and then loads the mappings, so the service is ready
     * before `process` is called.
     */
    public OffsetAmountInvoiceServiceImpl(InvoiceContext invoiceContext){
        super(invoiceContext);
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
        initFieldMapping();
    }

    /**
     * The boolean argument is ignored; the organisation flag always comes from the invoice config.
     */
    @Deprecated
    public OffsetAmountInvoiceServiceImpl(InvoiceContext invoiceContext, boolean isOrgOffset) {
       this(invoiceContext);
    }

    private void initFieldMapping(){
        QFilter qFilter = QFilter.of("entitykey = ?", "default");
        DynamicObject loadFromCache = BusinessDataServiceHelper.loadSingleFromCache("er_invoicefieldmapping", new QFilter[] { qFilter });
        DynamicObjectCollection mapping = loadFromCache.getDynamicObjectCollection("entryentity");
        for (Iterator iterator = mapping.iterator(); iterator.hasNext();) {
            DynamicObject object = (DynamicObject)iterator.next();
            String metaField = object.getString("metafield");
            String codeField  = object.getString("codefield");
            this.fieldMapping.put(metaField, codeField);
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_invoiceoffsetrulefield");
        offsetFields = new ArrayList<>(entityType.getAllFields().keySet());


       // `Collectors.toMap` throws `IllegalStateException` if two matching methods share a
       // lower-cased name, such as overloads.
       getItemMethods = Arrays.stream(InvoiceItemEntryBO.class.getDeclaredMethods())
                .filter(method -> method.getName().contains("get"))
                .collect(Collectors.toMap(method -> method.getName().toLowerCase(), method -> method));
        getHeadMethods = Arrays.stream(InvoiceEntryBO.class.getDeclaredMethods())
                .filter(method -> method.getName().contains("get"))
                .collect(Collectors.toMap(method -> method.getName().toLowerCase(), method -> method));
    }

    @Override
    public void process() {

        logger.info("可抵扣服务处理开始");
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // 为真时按发票类型抵扣规则计算抵扣，否则按票云抵扣标识
        boolean isInvoicesCredits = invoiceContext.getInvoiceConfig().isInvoicesCredits();

        // The result is registered before the loop, so messages added so far stay in the context
        // even if a later script fails.
        InvoiceProcessResult ipr = new InvoiceProcessResult();
        invoiceContext.getInvoiceResult().put(this.getClass().getName(), ipr);
        ipr.setServiceName(this.getClass().getName());

        invoiceEntryBOs.forEach(invoiceEntryBO ->{

            boolean canBeDeduction = invoiceEntryBO.isCanBeDeduction();
            List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryBO.getInvoiceItemEntryBOs();
            // A blank type becomes "", which matches no type number and so falls back to the
            // default type.
            String type = StringUtils.defaultIfBlank(invoiceEntryBO.getInvoiceType(), "");
            Map<Object, DynamicObject> loadFromCache = queryInvoiceType(type);
            // 如果未配置发票类型或发票类型未维护抵扣标识设置为未抵扣
            String js = "";
            boolean isOffset = false;
            // With no type found, `isOffset` stays false and `js` stays empty, so every item of
            // this invoice is marked not offset.
            if (CollectionUtils.isEmpty(loadFromCache)) {
                String info = "找不到合适的发票类型，type + " + type + "。";
                logger.info(info);
                ipr.getProcessResult().add(new InvoiceProcessMessage(info, "level"));
            } else {
                // Only the first record of the loaded map is used.
                DynamicObject offsetRuleDO = loadFromCache.values().iterator().next();
                isOffset = offsetRuleDO.getBoolean("isoffset");
                // The script is read only when the type allows offset; otherwise the items take
                // `false` without running any script.
                if (isOffset) {
                    js = offsetRuleDO.getString("js");
                }
            }

            // Copies into effectively final locals so the item lambda can read them.
            final boolean isOffset0 = isOffset;
            final String js0 = js;
            invoiceItemEntryBOs.forEach(invoiceItemEntryBO->{
                boolean isOffset_ = isOffset0;

                // A non-blank script overrides the type flag per item; any script error aborts the
                // whole run as a `RuntimeException`.
                if (StringUtils.isNotBlank(js0)) {
                    try {
                        isOffset_ = executeJs(js0, invoiceItemEntryBO);
                    } catch (Exception ex) {
                        logger.error("【发票导入】发票抵扣自定义条件解析异常：", ex);
                        throw new RuntimeException(ResManager.loadKDString("发票抵扣自定义条件解析异常。",
                                "OffsetAmountInvoiceServiceImpl_1", "fi-er-business", new Object[0]), ex);
                    }
                }
                invoiceItemEntryBO.setIsOffset(isOffset_);
                // 票云是否抵扣
                invoiceItemEntryBO.setInvoiceCloudOffset(canBeDeduction);
                // Example: with `isInvoicesCredits` true, an item with tax 13.00 and script result
                // true gets 13.00, and with false gets 0. When the switch is off, the cloud flag
                // `canBeDeduction` decides instead.
                BigDecimal offsetAmount = isInvoicesCredits ? (isOffset_ ? invoiceItemEntryBO.getTaxAmount() : BigDecimal.ZERO)
                        : (canBeDeduction ? invoiceItemEntryBO.getTaxAmount() : BigDecimal.ZERO);
                invoiceItemEntryBO.setOffsetAmount(offsetAmount);
            });

            // 任一明细抵扣则表头抵扣
            Boolean isHeadOffset = isInvoicesCredits ? invoiceItemEntryBOs.stream().anyMatch(invoiceItemEntryBO -> invoiceItemEntryBO.getIsOffset())
                    : invoiceItemEntryBOs.stream().anyMatch(invoiceItemEntryBO -> invoiceItemEntryBO.getInvoiceCloudOffset());
            // 组织未启用抵扣时，表头不抵扣
            if (!isOrgOffset) {
                // This overrides the item roll-up, but the item flags and amounts already set are
                // left unchanged.
                isHeadOffset = false;
            }
            invoiceEntryBO.setIsOffset(isHeadOffset);

            // Sums the offset amounts of the items flagged by the active switch. For example,
            // flagged items with 6.00 and 4.00 and an unflagged item with 3.00 give 10.00. An
            // empty item list gives false above and therefore 0.
            BigDecimal offsetAmount = BigDecimal.ZERO;
            if (isHeadOffset) {
                Stream<InvoiceItemEntryBO> itemEntryBOStream = isInvoicesCredits ? invoiceItemEntryBOs.stream().filter(invoiceItemEntryBO -> invoiceItemEntryBO.getIsOffset())
                        : invoiceItemEntryBOs.stream().filter(invoiceItemEntryBO -> invoiceItemEntryBO.getInvoiceCloudOffset());

                offsetAmount = itemEntryBOStream.map(
                        invoiceItemEntryBO -> invoiceItemEntryBO.getOffsetAmount()
                ).reduce(
                        BigDecimal::add
                ).orElse(BigDecimal.ZERO);
            }
            invoiceEntryBO.setOffsetAmount(offsetAmount);
            if (invoiceEntryBO.getTaxAmount() != null) {
                // Example: header tax 20.00 minus offset 10.00 gives an in/out amount of 10.00.
                // This is skipped when the header tax is null.
                invoiceEntryBO.setInOutAmount(invoiceEntryBO.getTaxAmount().subtract(offsetAmount));
            }
            logger.info("【发票云】发票序列号:" + invoiceEntryBO.getSerialNo() + ",发票号码:" + invoiceEntryBO.getInvoiceNo() + "  可抵扣服务发票信息 " + invoiceEntryBO);
        });
        logger.info("【发票云】可抵扣服务处理结束");
    }

    /**
     * Builds a fresh scope per item, binds every rule field to its value, evaluates the script and
     * casts the result to `Boolean`. A script that returns a non-boolean makes the cast fail, and
     * `process` wraps that failure.
     */
    private Boolean executeJs(String js, InvoiceItemEntryBO item) throws InvocationTargetException, IllegalAccessException {
        logger.info("可抵扣条件判断 js：{}, 发票明细：{} ", js, item);
        final Context context = contextFactory.makeContext();
        contextFactory.enterContext(context);
        try {
            final ScriptableObject prototype = context.initStandardObjects();
            // Standard objects become a top-level prototype, and the field variables go on a child
            // scope whose lookups fall through to the built-ins.
            prototype.setParentScope(null);
            final Scriptable scope = context.newObject(prototype);
            scope.setPrototype(prototype);
            // Resolves each field by its mapped code field, or by its own name when unmapped,
            // lower-cased. The item getter is tried first, then the header getter on the item's
            // parent invoice, then "". For example, an unmapped "taxrate" looks up `gettaxrate`.
            for (String offsetField : offsetFields) {
                String codeField = this.fieldMapping.get(offsetField);
                if (StringUtils.isEmpty(codeField)) {
                    codeField = offsetField;
                }
                codeField = codeField.toLowerCase();
                Method method = getItemMethods.get("get" + codeField);
                Object codeFieldValue;
                if (method != null) {
                    codeFieldValue = method.invoke(item);
                } else {
                    method = getHeadMethods.get("get"+codeField);
                    if (method != null) {
                        codeFieldValue = method.invoke(item.getInvoiceEntryBO());
                    }  else {
                        codeFieldValue = "";
                    }

                }
                // Dates become yyyy-MM-dd text, and null or the literal string "null" becomes "",
                // so scripts compare against strings.
                if (codeFieldValue instanceof Date) {
                    codeFieldValue = dateFormat.format(codeFieldValue);
                } else if ("null".equals(codeFieldValue) || codeFieldValue == null) {
                    codeFieldValue = "";
                }
                // The variable is named by the rule field, not by the mapped code field.
                scope.put(offsetField, scope, codeFieldValue);
            }
            return (Boolean) context.evaluateString(scope, js, null, -1, null);
        } finally {
            // Pairs with `enterContext` and runs even when the script throws.
            Context.exit();
        }
    }

    /**
     * Looks for an enabled invoice type by number and falls back to the enabled type numbered
     * `InvoiceTypeEnum.key_11`; the result is still empty if neither exists.
     */
    private Map<Object, DynamicObject> queryInvoiceType(String type){
        // 按发票类型编码匹配，未匹配到则取默认发票类型
        QFilter filter = QFilter.of("enable=? and number=?", "1", type);
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicetype", new QFilter[]{filter});
        if(CollectionUtils.isEmpty(loadFromCache)) {
            filter = QFilter.of("enable=? and number=?", "1", InvoiceTypeEnum.key_11.getValue());
            loadFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicetype",  new QFilter[]{filter});
        }
        return loadFromCache;
    }

}
