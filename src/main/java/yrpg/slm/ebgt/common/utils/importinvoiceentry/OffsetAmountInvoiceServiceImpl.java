/*
 * Works out the deductible tax amount for every invoice in the context, both per item and per
 * head. The constructor loads the default field mapping scheme, the names of the offset-rule
 * fields and reflection maps of getters, so an instance is ready before process() runs. For each
 * invoice, process() looks up its invoice type configuration. Each item is then flagged as offset
 * either by the type's isoffset setting or by running the type's custom JavaScript through Rhino,
 * with item and head values bound as variables. Item amounts are summed onto the head, which also
 * gets the remaining in/out amount. Messages are collected in a result registered under this class
 * name.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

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

public class OffsetAmountInvoiceServiceImpl extends AbstractInvoiceService {
    private static final Log logger = LogFactory.getLog(OffsetAmountInvoiceServiceImpl.class);
    /**
     * Formats Date values handed to the script as yyyy-MM-dd strings.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Shared by all instances; creates the Rhino context for each script evaluation.
     */
    private static final ErContextFactory contextFactory = new ErContextFactory();
    /**
     * Maps an external invoice field (metafield) to a system field (codefield). A later mapping
     * row with the same metafield overwrites an earlier one.
     */
    private Map<String, String> fieldMapping = new HashMap<>();
    /**
     * Every key of the offset-rule entity's fields becomes a variable name in the script scope.
     */
    private List<String> offsetFields = new ArrayList<>();
    // 发票明细的所有get方法
    private Map<String, Method> getItemMethods;
    // 发票表头的所有get方法
    private Map<String, Method> getHeadMethods;
    /**
     * When false, process() forces every head to non-offset with a zero head offset amount,
     * whatever the item flags are.
     */
    private boolean isOrgOffset;

    public OffsetAmountInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
        this.isOrgOffset = invoiceContext.getInvoiceConfig().isOrgOffset();
        initFieldMapping();
    }

    @Deprecated
    public OffsetAmountInvoiceServiceImpl(InvoiceContext invoiceContext, boolean isOrgOffset) {
        this(invoiceContext);
    }

    private void initFieldMapping() {
        // 只获取默认方案
        QFilter qFilter = QFilter.of("entitykey = ?", new Object[]{"default"});
        DynamicObject loadFromCache = BusinessDataServiceHelper.loadSingleFromCache("er_invoicefieldmapping", new QFilter[]{qFilter});
        // 获取默认方案下的所有匹配明细
        DynamicObjectCollection mapping = loadFromCache.getDynamicObjectCollection("entryentity");
        Iterator it = mapping.iterator();
        while (it.hasNext()) {
            DynamicObject object = (DynamicObject) it.next();
            // 发票外部字段
            String metaField = object.getString("metafield");
            // 发票系统字段
            String codeField = object.getString("codefield");
            this.fieldMapping.put(metaField, codeField);
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("er_invoiceoffsetrulefield");
        // 可抵扣规则字段
        this.offsetFields = new ArrayList<>(entityType.getAllFields().keySet());
        // 发票明细的所有get方法
        this.getItemMethods = Arrays.stream(InvoiceItemEntryBO.class.getDeclaredMethods()).filter(method -> {
            return method.getName().contains("get");
        }).collect(Collectors.toMap(method -> {
            return method.getName().toLowerCase();
        }, method -> {
            return method;
        }));
        // 发票表头的所有get方法
        this.getHeadMethods = Arrays.stream(InvoiceEntryBO.class.getDeclaredMethods()).filter(method -> {
            return method.getName().contains("get");
        }).collect(Collectors.toMap(method -> {
            return method.getName().toLowerCase();
        }, method -> {
            return method;
        }));
    }

    @Override
    public void process() {
        logger.info("可抵扣服务处理开始");
        List<InvoiceEntryBO> invoiceEntryBOs = this.invoiceContext.getInvoiceEntryBOs();
        // Chooses the basis for amounts: true uses the rule or script result, false uses the
        // invoice cloud deduction flag.
        boolean invoicesCredits = this.invoiceContext.getInvoiceConfig().isInvoicesCredits();
        InvoiceProcessResult ipr = new InvoiceProcessResult();
        // The result is registered before the loop, so messages added during processing show up in
        // the context result.
        this.invoiceContext.getInvoiceResult().put(getClass().getName(), ipr);
        ipr.setServiceName(getClass().getName());
        invoiceEntryBOs.forEach(invoiceEntryBO -> {
            // 发票云是否可抵扣
            boolean canBeDeduction = invoiceEntryBO.isCanBeDeduction();
            List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryBO.getInvoiceItemEntryBOs();
            // A null or blank type becomes "", which the lookup treats like any unknown type and
            // so falls back.
            String type = StringUtils.defaultIfBlank(invoiceEntryBO.getInvoiceType(), "");
            // 按发票类型查询类型配置，自定义抵扣js在其中配置
            Map<Object, DynamicObject> loadFromCache = queryInvoiceType(type);
            boolean isOffset;
            String js;
            // Empty only when neither the type nor the fallback type is found; every item is then
            // non-offset unless invoicesCredits is off and cloud deduction applies.
            if (CollectionUtils.isEmpty(loadFromCache)) {
                js = "";
                String deleteInfo = "找不到合适的发票类型，type + " + type + "。";
                logger.info(deleteInfo);
                ipr.getProcessResult().add(new InvoiceProcessMessage(deleteInfo, "level"));
                isOffset = false;
            } else {
                // 取发票类型的抵扣配置
                DynamicObject offsetRuleDO = loadFromCache.values().iterator().next();
                isOffset = offsetRuleDO.getBoolean("isoffset");
                if (isOffset) {
                    // 获取自定义JS脚本
                    js = offsetRuleDO.getString("js");
                } else {
                    js = "";
                }
            }
            invoiceItemEntryBOs.forEach(invoiceItemEntryBO -> {
                // 判断发票是否允许获取发票抵扣
                boolean result = isOffset;
                // 配置了自定义JS时按JS判断
                if (StringUtils.isNotBlank(js)) {
                    try {
                        // The script result replaces the isoffset setting. Any exception,
                        // including a result that is not a Boolean failing the cast, stops the
                        // whole process with a RuntimeException.
                        result = executeJs(js, invoiceItemEntryBO);
                    } catch (Exception e) {
                        logger.error("【发票导入】发票抵扣自定义条件解析异常：", e);
                        throw new RuntimeException(ResManager.loadKDString("发票抵扣自定义条件解析异常。", "OffsetAmountInvoiceServiceImpl_1", "fi-er-business", new Object[0]), e);
                    }
                }
                invoiceItemEntryBO.setIsOffset(result);
                // 发票云可抵扣
                invoiceItemEntryBO.setInvoiceCloudOffset(canBeDeduction);
                // Example: invoicesCredits false, cloud deduction true and item tax 13.00 give an
                // offset of 13.00, whatever the script returned; with invoicesCredits true and a
                // false result, the offset is 0.
                BigDecimal offsetAmount = BigDecimal.ZERO;
                if (invoicesCredits) {
                    offsetAmount = result ? invoiceItemEntryBO.getTaxAmount() : BigDecimal.ZERO;
                } else if (canBeDeduction) {
                    offsetAmount = invoiceItemEntryBO.getTaxAmount();
                }
                invoiceItemEntryBO.setOffsetAmount(offsetAmount);
            });
            // 该表头下面的明细中只要有一笔可抵扣,则默认这整张发票可抵扣
            Boolean isHeadOffset = invoicesCredits ? invoiceItemEntryBOs.stream().anyMatch(invoiceItemEntryBO -> {
                return invoiceItemEntryBO.getIsOffset();
            }) : invoiceItemEntryBOs.stream().anyMatch(invoiceItemEntryBO -> {
                return invoiceItemEntryBO.getInvoiceCloudOffset();
            });
            // 如果组织不允许抵扣，则置为false
            if (!this.isOrgOffset) {
                isHeadOffset = false;
            }
            invoiceEntryBO.setIsOffset(isHeadOffset);
            BigDecimal headOffsetAmount = BigDecimal.ZERO;
            if (isHeadOffset) {
                // Sums only the items selected by the same flag that decided the head. Example:
                // items with offsets 6 and 4 give a head offset of 10; a head tax of 12 then
                // leaves an in/out amount of 2.
                Stream<InvoiceItemEntryBO> itemEntryBOStream = invoicesCredits ? invoiceItemEntryBOs.stream().filter(invoiceItemEntryBO -> {
                    return invoiceItemEntryBO.getIsOffset();
                }) : invoiceItemEntryBOs.stream().filter(invoiceItemEntryBO -> {
                    return invoiceItemEntryBO.getInvoiceCloudOffset();
                });
                headOffsetAmount = itemEntryBOStream.map((invoiceItemEntryBO) -> {
                    return invoiceItemEntryBO.getOffsetAmount();
                }).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
            invoiceEntryBO.setOffsetAmount(headOffsetAmount);
            // With a null head tax amount, the in/out amount is left as it was.
            if (invoiceEntryBO.getTaxAmount() != null) {
                invoiceEntryBO.setInOutAmount(invoiceEntryBO.getTaxAmount().subtract(headOffsetAmount));
            }
            logger.info("【发票云】发票序列号:" + invoiceEntryBO.getSerialNo() + ",发票号码:" + invoiceEntryBO.getInvoiceNo() + "  可抵扣服务发票信息 " + invoiceEntryBO);
        });
        logger.info("【发票云】可抵扣服务处理结束");
    }

    private Boolean executeJs(String js, InvoiceItemEntryBO item) throws InvocationTargetException, IllegalAccessException {
        logger.info("可抵扣条件判断 js：{}, 发票明细：{} ", js, item);
        // Entering the context here is paired with Context.exit() in the finally block, so it is
        // released even when the script or reflection fails.
        Context context = contextFactory.makeContext();
        contextFactory.enterContext(context);
        try {
            // A new standard scope is built for each item, so variables from one evaluation never
            // carry over to the next. The variables are put on a child object whose prototype is
            // the standard scope.
            ScriptableObject topScope = context.initStandardObjects();
            topScope.setParentScope((Scriptable) null);
            Scriptable scope = context.newObject(topScope);
            scope.setPrototype(topScope);
            Iterator it = this.offsetFields.iterator();
            while (it.hasNext()) {
                String offsetField = (String) it.next();
                // Falls back to the rule field's own name when it has no mapping. The name is then
                // lowercased to match the getter keys, e.g. "TaxAmount" becomes "gettaxamount".
                String codeField = this.fieldMapping.get(offsetField);
                if (StringUtils.isEmpty(codeField)) {
                    codeField = offsetField;
                }
                codeField = codeField.toLowerCase();
                // 先取明细字段，找不到再取表头字段
                Method method = this.getItemMethods.get("get" + codeField);
                // Stays "" when neither the item nor the head has a matching getter.
                Object codeFieldValue = "";
                if (method != null) {
                    codeFieldValue = method.invoke(item);
                } else {
                    method = this.getHeadMethods.get("get" + codeField);
                    if (method != null) {
                        codeFieldValue = method.invoke(item.getInvoiceEntryBO());
                    }
                }
                if (codeFieldValue instanceof Date) {
                    codeFieldValue = dateFormat.format(codeFieldValue);
                } else if ("null".equals(codeFieldValue) || codeFieldValue == null) {
                    codeFieldValue = "";
                }
                // The variable is bound under the rule field name, not the mapped system field
                // name.
                scope.put(offsetField, scope, codeFieldValue);
            }
            // The script's last expression is the decision; it is cast straight to Boolean.
            return (Boolean) context.evaluateString(scope, js, (String) null, -1, (Object) null);
        } finally {
            Context.exit();
        }
    }

    // 查询发票类型
    private Map<Object, DynamicObject> queryInvoiceType(String type) {
        // 加载发票类型实体
        QFilter filter = QFilter.of("enable=? and number=?", new Object[]{"1", type});
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicetype", new QFilter[]{filter});
        // The map may still be empty after the fallback, which process() reports as a message.
        if (CollectionUtils.isEmpty(loadFromCache)) {
            // 找不到时回退到 key_11 发票类型
            filter = QFilter.of("enable=? and number=?", new Object[]{"1", InvoiceTypeEnum.key_11.getValue()});
            loadFromCache = BusinessDataServiceHelper.loadFromCache("er_invoicetype", new QFilter[]{filter});
        }
        return loadFromCache;
    }
}
