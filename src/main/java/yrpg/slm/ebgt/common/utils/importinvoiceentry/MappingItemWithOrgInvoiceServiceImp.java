/*
 * Maps each invoice line in an InvoiceContext to an expense item id or trip expense item id for
 * one reimbursement bill, using the mapping records valid for the bill's organisation. process
 * reads the factor priority list and loads the mapping rows. It narrows their item ids with
 * filterOrgUse or tripFilter, which also fill expIdMap or tripItemIdMap and so must run before
 * rowExchangeBO. Each row becomes a RelationBO and is scored against invoice and bill values. The
 * best-scoring relations go to mapping for tie-breaking, and the chosen id is checked against the
 * business item range and written to the invoice line.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

import yrpg.slm.ebgt.common.utils.invoice.ErStdConfig;
import yrpg.slm.ebgt.common.utils.invoice.ItemEnum;

/**
 * One instance serves one bill: billType picks which item field, organisation column and ItemEnum
 * are used, and the two id maps are rebuilt by the filter methods during process.
 */
public class MappingItemWithOrgInvoiceServiceImp extends MappingItemServiceI {


    /**
     * 单据类型
     */
    private BillType billType;

    /**
     * 单据实体
     */
    private DynamicObject dataEntity;
    /**
     * 费用项目映射组织参数
     */
    private Map<Object, Object> expIdMap = new HashMap<>();

    /**
     * 差旅单据费用项目参数
     */
    private HashMap<Object, Object> tripItemIdMap = new HashMap<>();

    /**
     * Both process and mapping log through this logger at info level, so every invoice line leaves
     * a trace of its candidates and of the tie-break step that picked the result.
     */
    private final static Log log = LogFactory.getLog(MappingItemWithOrgInvoiceServiceImp.class);

    /**
     * Passed as the algorithm key to QueryServiceHelper.queryDataSet in tripFilter and
     * filterOrgUse.
     */
    private static final String ALGO_KEY = MappingItemWithOrgInvoiceServiceImp.class.getName();

    /**
     * 自动映射费用项目的匹配公式配置键（"2" 为精确匹配）
     */
    private final static String FORMULA_KEY = "MappingItem.AutoExpenseitem";

    /**
     * 映射结果是否精确匹配
     */
    private boolean isPreciseMatch;

    /**
     * The context supplies the invoice lines to map; billType and dataEntity fix which
     * organisation column and item field every later query reads.
     */
    public MappingItemWithOrgInvoiceServiceImp(InvoiceContext invoiceContext, BillType billType, DynamicObject dataEntity) {
        super(invoiceContext);
        this.billType = billType;
        this.dataEntity = dataEntity;
    }

    /**
     * 费用项目（或差旅费用项目）映射
     * 要求 dataEntity org字段唯一性
     *
     */
    @Override
    public void process() {
        // Caches the chosen item id per distinct invoice value combination, so repeated lines with
        // the same goods, buyer, cities, type and code are scored only once per call.
        Map<String, Long> mapItemCache = Maps.newHashMapWithExpectedSize(1);
        long startTime = System.currentTimeMillis();
        // With no organisation on the bill nothing is mapped and no invoice line is changed; the
        // filter methods read the organisation again without a null check, so they rely on this
        // guard.
        DynamicObject org = dataEntity.getDynamicObject(billType.getOrgClumn());
        if (org != null) {
            List<String> priorityList = getFactorAndPriority();
            String selectFields = getSelectFields(priorityList);
            Long orgId = (Long) org.getPkValue();

            // A blank config value falls back to "1"; only "2" switches on precise matching, which
            // later skips absent factors and stops scoring a relation once its rightCount goes
            // negative.
            String formula = StringUtils.defaultIfBlank(ErStdConfig.get(FORMULA_KEY), "1");
            isPreciseMatch = "2".equalsIgnoreCase(formula);
            /*获取有效的映射信息*/
            QFilter filter = null;
            String entityName = dataEntity.getDataEntityType().getName();
            // Daily reimbursement bills accept mappings tied to bill type "1" and public ones to
            // "3"; mappings with a null or empty relbilltype are accepted for both. Any other
            // entity gets no extra filter.
            if (("er_dailyreimbursebill".equals(entityName)) || ("er_publicreimbursebill".equals(entityName))) {
                String billType = ("er_dailyreimbursebill".equals(entityName)) ? "1" : "3";
                filter = new QFilter("relbilltype", "=", billType).or(new QFilter("relbilltype", "is null", null)).or(QFilter.of("relbilltype = ?", new Object[]{""}));
            }
            List<DynamicObject> mappings = MappingItemUtils.getAvailableMapping(this.billType, orgId, selectFields, filter);
            // Item ids are gathered as a set, and a mapping row without an item adds null to it;
            // such rows are dropped again by the null check in the conversion loop below.
            Set<Object> itemIds = mappings.stream().map(v -> {
                DynamicObject item = v.getDynamicObject(this.billType.getItem());
                return item == null ? null : item.getPkValue();
            }).collect(Collectors.toSet());

            //过滤适用组织
            filterOrgUse(itemIds);
            //过滤差旅对应的系统级费用项目
            tripFilter(itemIds);
            List<RelationBO> mappingItemBo = Lists.newArrayListWithExpectedSize(mappings.size());
            // A mapping row survives only if its item id is still in itemIds after filtering;
            // rowExchangeBO then swaps that id for the organisation-level id found by the filters.
            for (DynamicObject mappingItem : mappings) {
                DynamicObject item = mappingItem.getDynamicObject(this.billType.getItem());
                if (item != null && itemIds.contains(item.getPkValue())) {
                    mappingItemBo.add(rowExchangeBO(mappingItem, priorityList));
                }
            }

            // Bill-side values are read once, because they are the same for every invoice line of
            // this bill.
            Map<String, Object> billFactor = billFactors(priorityList);

            Map<String, String> invoiceFactor = Maps.newHashMapWithExpectedSize(3);
            List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();

            StringBuilder logSb = new StringBuilder(2048);//优化log

            //费用项目归口到业务品类
            Set itemIdsByBizItem = inBizItemRange();

            //父级单据有系统设置“其它费用”费用项目的单独处理
            Long defaultItem = 0L;
            // For trip items a configured "other charges" id is used as the fallback result, but
            // only when that item can be loaded under the base-data filter for this organisation;
            // otherwise the fallback stays 0.
            if (BillType.TripItem == this.billType) {
                //系统级
                QFilter qf = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", orgId);
                Long defaultId = ErStdConfig.getInvoiceCloudOtherCharges(this.billType.getItemEnum());
                if (defaultId != null) {
                    qf.and(new QFilter("id", "=", defaultId));
                    DynamicObject d = BusinessDataServiceHelper.loadSingleFromCache("er_tripexpenseitem", new QFilter[]{qf});
                    defaultItem = d != null ? defaultId : defaultItem;
                }
            }

            // Each invoice line ends with an expense item id, which is 0 when nothing matched, and
            // the ItemEnum of this bill type.
            for (InvoiceItemEntryBO invoiceItemEntryBO : invoiceItemEntryBOs) {
                // The key is a plain concatenation of the six invoice values, so null values
                // appear as "null". Two lines whose values differ but concatenate to the same text
                // would share a cached result.
                StringBuilder sb = new StringBuilder();
                sb.append(invoiceItemEntryBO.getGootsName());
                sb.append(invoiceItemEntryBO.getInvoiceEntryBO().getBuyerOrgName());
                sb.append(invoiceItemEntryBO.getInvoiceEntryBO().getStartCity());
                sb.append(invoiceItemEntryBO.getInvoiceEntryBO().getDestCity());
                sb.append(invoiceItemEntryBO.getInvoiceEntryBO().getInvoiceType());
                sb.append(invoiceItemEntryBO.getGoodsCode());
                String cacheKey = sb.toString();
                Long cacheItemId = mapItemCache.get(cacheKey);
                if (cacheItemId != null) {
                    log.debug("cache item cacheKey: " + cacheKey + ", cacheItemId: " + cacheItemId);
                    invoiceItemEntryBO.setExpenseItemId(cacheItemId);
                    invoiceItemEntryBO.setItemEnum(this.billType.getItemEnum());
                    continue;
                }//逐张发票映射
                // The same map is reused for each line, so it is cleared first; its keys are the
                // factor names used in priorityList.
                invoiceFactor.clear();
                invoiceFactor.put("inv_ext_goodnames", invoiceItemEntryBO.getGootsName());
                invoiceFactor.put("inv_ext_buyerorgname", invoiceItemEntryBO.getInvoiceEntryBO().getBuyerOrgName());
                invoiceFactor.put("inv_ext_startcity", invoiceItemEntryBO.getInvoiceEntryBO().getStartCity());
                invoiceFactor.put("inv_ext_destcity", invoiceItemEntryBO.getInvoiceEntryBO().getDestCity());
                invoiceFactor.put("inv_invoicetype", invoiceItemEntryBO.getInvoiceEntryBO().getInvoiceType());
                invoiceFactor.put("inv_ratetype", invoiceItemEntryBO.getGoodsCode());
                List<RelationBO> maxList = Lists.newArrayList();
                // The same RelationBO objects are reused for every invoice line, and init is
                // called on each one before it is scored against this line.
                for (RelationBO relationBO : mappingItemBo) {
                    relationBO.init();
                    String autoMapFormula = relationBO.getAutoMapFormula();
                    relationBO.setAutoMapFormula(autoMapFormula);
                    //映射公式是精准匹配，且映射信息所属单据类型和实际单据类型是否相等
                    if ("2".equals(autoMapFormula)) {
                        String reBillType = changerEnum();
                        if (StringUtils.equals(reBillType, relationBO.getRelbilltype())) {
                            relationBO.setRightCount(1);
                        }
                    }
                    for (String key : priorityList) {
                        logSb.append("priority key : ").append(key).append("\r\n");
                        // The "inv_ext_" test must come first, because those keys also contain
                        // "inv_". Those factors are matched against the relation's entry groups,
                        // while the other "inv_" keys compare a single value.
                        if (StringUtils.contains(key, "inv_ext_")) {//发票其他因素过滤
                            mapInvoiceFactor(key, invoiceFactor.get(key), relationBO);
                        } else if (StringUtils.contains(key, "inv_")) {//发票类型 货物名称 货物编码
                            Object relationFactor = relationBO.getFactorInfo(key);
                            // Under precise matching a factor the relation does not define is
                            // skipped rather than scored as a failed match.
                            if (isPreciseMatch && relationFactor == null) continue;
                            relationBO.setMapResult(mapFactors(invoiceFactor.get(key), relationFactor, key), key);
                        } else {
                            Object relationFactor = relationBO.getFactorInfo(key);
                            if (isPreciseMatch && relationFactor == null) continue;
                            // Keys without the "inv_" prefix are compared with the bill's own
                            // values; a bill lacking that property supplies null here.
                            relationBO.setMapResult(mapFactors(billFactor.get(key), relationFactor, key), key);
                        }
                        // Precise matching stops comparing further factors as soon as
                        // mapInvoiceFactor has set the relation's rightCount to -1.
                        if (isPreciseMatch && relationBO.getRightCount() < 0) break;
                    }

                    if (logSb.length() >= logSb.capacity()) {
                        log.info(logSb.toString());
                        logSb.setLength(0);
                    }

                    // Only relations with at least one matched factor compete. maxList keeps the
                    // relations tied for best: compareTo returning -1 means the new relation beats
                    // the current leader and replaces the list, 0 adds it as a tie, and any other
                    // value drops it.
                    if (relationBO.getAccordWith() > 0) {//至少一个规则匹配成功
                        if (maxList.isEmpty()) {
                            maxList.add(relationBO);
                            continue;
                        }

                        RelationBO thisBO = maxList.get(0);
                        int result = thisBO.compareTo(relationBO);
                        switch (result) {
                            case -1:
                                maxList.clear();
                                maxList.add(relationBO);
                                break;
                            case 0:
                                maxList.add(relationBO);
                                break;
                            default:
                                break;
                        }
                    }

                }

                logSb.append("映射发票信息>>>>>>所有匹配到的映射信息：").append(maxList).append("\r\n");
                // mapping returns 0 when nothing matched; for trip items that 0 is replaced by the
                // configured fallback found above, if any.
                Long itemId = mapping(maxList, priorityList, orgId);
                itemId = Objects.equals(itemId, 0L) && BillType.TripItem == this.billType ? defaultItem : itemId;
                //费用项目范围验证
                itemId = itemIdsByBizItem.size() > 0 && !itemIdsByBizItem.contains(itemId) ? 0L : itemId;
                // Zero results are cached too, so a later line with the same key gets 0 without
                // being scored again.
                mapItemCache.put(cacheKey, itemId);
                invoiceItemEntryBO.setExpenseItemId(itemId);
                invoiceItemEntryBO.setItemEnum(this.billType.getItemEnum());
            }

            if (logSb.length() >= 0) {
                log.info(logSb.toString());
            }
            log.info("映射发票信息>>>>>> 关联" + invoiceItemEntryBOs.size() + "张发票需要" + (System.currentTimeMillis() - startTime) + "ms");
        }
    }

    private Set inBizItemRange() {
        // Checks the property first because some bill types have no bizitem field; reading it
        // directly on those would fail.
        boolean hasProperty = dataEntity.getDynamicObjectType().getProperty("bizitem") != null;
        if (hasProperty && dataEntity.getDynamicObject("bizitem") != null) {
            DynamicObject bizItem = dataEntity.getDynamicObject("bizitem");
            DynamicObject setting = FeeStandardHelper.queryBizItem(bizItem.getString("number"));
            if (setting != null) {
                DynamicObjectCollection expenseItemRange = setting.getDynamicObjectCollection("entryentity");
                if (!expenseItemRange.isEmpty()) {
                    // The range is the set of "expenseitem.id" values on the business item
                    // setting's entry rows, matched by the item's number.
                    return expenseItemRange.stream().map(e -> e.get("expenseitem.id")).collect(Collectors.toSet());
                }
            }
        }
        return new HashSet(0);
    }

    /**
     * 发票信息与指定映射信息进行映射
     * 判断是否可以映射成功
     *
     * @param invoiceInfo    单据要素值|发票信息
     * @param relationFactor 映射要素值
     * @param key            映射要素名称或发票要素key
     * @return
     */
    protected boolean mapFactors(Object invoiceInfo, Object relationFactor, String key) {
        // A blank string factor never matches. For "bill_description" the bill text only has to
        // contain the factor, so a description "taxi to airport" matches factor "taxi"; every
        // other string key needs exact equality.
        if (relationFactor instanceof String) {
            if (StringUtils.isBlank(relationFactor)) {
                return false;
            }

            return StringUtils.equals("bill_description", key) ? StringUtils.contains((String) invoiceInfo, (String) relationFactor) : Objects.equals(invoiceInfo, relationFactor);
        }

        if (relationFactor instanceof DynamicObject) {
            // For "inv_ratetype" the relation holds a record, and the invoice's goods code is
            // compared with that record's mergecode string.
            if (StringUtils.equals("inv_ratetype", key)) {
                String mergecode = ((DynamicObject) relationFactor).getString("mergecode");
                return Objects.equals(invoiceInfo, mergecode);
            }
            // Other record factors match when both sides are present and share the same primary
            // key; a factor of any other type, including null, returns false.
            return (invoiceInfo != null && relationFactor != null) && Objects.equals(((DynamicObject) invoiceInfo).getPkValue(), ((DynamicObject) relationFactor).getPkValue());
        }

        return false;
    }


    private void mapInvoiceFactor(String factorKey, String factorValue, RelationBO relationBO) {
        List<RelationBO.InvoiceOtherMapFactor> factors = relationBO.getInvoiceOtherMapFactorList();
        // Only the entry groups built for this factor key take part; if the relation has none,
        // nothing is recorded for the key.
        List<RelationBO.InvoiceOtherMapFactor> factorsOfKey = factors.stream().filter(v ->
                StringUtils.equals(v.getInvoiceFactor(), factorKey)).collect(Collectors.toList());
        if (factorsOfKey.size() > 0) {
            boolean allMatch = false;
            boolean partMatch = false;
            for (RelationBO.InvoiceOtherMapFactor factor : factorsOfKey) {
                // Buyer names are compared after both sides pass through InvoiceUtils.repeatSign,
                // while every other factor compares the raw text.
                if (StringUtils.equals(factor.getInvoiceFactor(), "inv_ext_buyerorgname")) {
                    // Mapping type "0" needs the invoice value to equal one of the group's values;
                    // type "1" needs it to contain one. For example, buyer "North Trading Co"
                    // partly matches the value "Trading".
                    if (StringUtils.equals(factor.getMappingType(), "0")) {
                        if (factor.getMapFactor().stream().anyMatch(v -> StringUtils.equals(InvoiceUtils.repeatSign(factorValue), InvoiceUtils.repeatSign(v)))) {
                            allMatch = true;
                        }
                    } else if (StringUtils.equals(factor.getMappingType(), "1")) {
                        if (factor.getMapFactor().stream().anyMatch(v -> StringUtils.contains(InvoiceUtils.repeatSign(factorValue), InvoiceUtils.repeatSign(v)))) {
                            partMatch = true;
                        }
                    }

                } else {
                    if (StringUtils.equals(factor.getMappingType(), "0")) {
                        if (factor.getMapFactor().stream().anyMatch(v -> StringUtils.equals(factorValue, v))) {
                            allMatch = true;
                        }
                    } else if (StringUtils.equals(factor.getMappingType(), "1")) {
                        if (factor.getMapFactor().stream().anyMatch(v -> StringUtils.contains(factorValue, v))) {
                            partMatch = true;
                        }
                    }
                }
            }

            // rightCount is captured before both results are recorded so the increase they cause
            // can be measured.
            int rightCount = relationBO.getRightCount();
            relationBO.setMapResult(allMatch, factorKey, "0");
            relationBO.setMapResult(partMatch, factorKey, "1");

            // Under formula "2", if recording the two results raised rightCount by less than the
            // number of groups for this key, the relation is marked with -1, which makes process
            // stop scoring it.
            if ("2".equalsIgnoreCase(relationBO.getAutoMapFormula())) {
                if (relationBO.getRightCount() - rightCount < factorsOfKey.size()) {
                    relationBO.setRightCount(-1);
                }
            }
        }
    }

    /**
     * 获取要素及优先级
     *
     * @return
     */
    protected List<String> getFactorAndPriority() {
        // The configured comma-separated list sets both which factors are compared and in what
        // order; each entry is trimmed.
        String factors = ErStdConfig.getInvoiceRelationItemFactor();
        List<String> priorityList;
        if (StringUtils.isBlank(factors)) {
            // These twelve keys are the default order when no list is configured: the invoice
            // factors first, then the bill factors.
            priorityList = Arrays.asList("inv_ext_goodnames", "inv_ext_buyerorgname", "inv_ext_startcity",
                    "inv_ext_destcity", "inv_invoicetype", "inv_ratetype", "bill_org", "bill_applier",
                    "bill_description", "bill_bizitem", "bill_projecttype", "bill_reimbursetype");
        } else {
            priorityList = Arrays.stream(factors.split(",")).filter(column -> column != null).map(String::trim).collect(Collectors.toList());
        }

        log.info("映射发票信息，优先级顺序：" + priorityList);
        return priorityList;
    }

    protected String getSelectFields(List<String> priorityList) {
        String itemStr = this.billType.getItem();
        // These fields are always selected because rowExchangeBO and mapping read the item id,
        // modify time, creating organisation and relbilltype from every row.
        String mustSelectFields = itemStr + ".id, ctrlstrategy, id, modifytime, createorg, relbilltype";

        StringBuilder sb = new StringBuilder();
        Set<String> entityClumn = Sets.newHashSet("inv_ext_buyerorgname", "inv_ext_startcity", "inv_ext_destcity", "inv_ext_goodnames");
        boolean isAdded = false;
        for (String clumn : priorityList) {
            // The four "inv_ext_" factors all live on the mapping's entry rows, so the three entry
            // fields are appended only once, however many of these keys are listed.
            if (entityClumn.contains(clumn)) {
                if (!isAdded) {
                    sb.append("entryentity.inv_mappingtype,entryentity.invoicefactor,entryentity.mapfactor");
                    isAdded = true;
                }
            } else if (StringUtils.equals("inv_ratetype", clumn)) {
                // Example for ExpenseItem with priority [inv_ext_goodnames, inv_ratetype,
                // bill_org]:
                // "entryentity.inv_mappingtype,entryentity.invoicefactor,entryentity.mapfactor,inv_ratetype.mergecode,bill_org,expenseitem.id,
                // ctrlstrategy, id, modifytime, createorg, relbilltype".
                sb.append("inv_ratetype.mergecode");
            } else {
                sb.append(clumn);
            }
            sb.append(",");
        }
        sb.append(mustSelectFields);
        return sb.toString();
    }

    /**
     * 映射信息行转对象集合
     * 声明映射信息对象处理过程中的一些变量
     *
     * @param relationInfo 映射信息行
     * @param priorityList 单据和发票的关联值
     * @return 映射信息对象集合
     */
    protected RelationBO rowExchangeBO(DynamicObject relationInfo, List<String> priorityList) {
        // The mapping's item id is replaced by the organisation-level id with the same master when
        // the filters recorded one; otherwise the mapping's own id is kept. The result is cast to
        // Long.
        Object itemId = relationInfo.get(billType.getItem() + ".id");
        if (BillType.ExpenseItem == this.billType && expIdMap != null) {
            Object id = expIdMap.get(itemId);
            itemId = id != null ? id : itemId;
        } else if (tripItemIdMap != null) {
            Object id = tripItemIdMap.get(itemId);
            itemId = id != null ? id : itemId;
        }

        RelationBO relationBO = new RelationBO((Long) itemId, priorityList);
        relationBO.setAutoMapFormula(StringUtils.defaultIfBlank(ErStdConfig.get(FORMULA_KEY), "1"));
        relationBO.setModifyTime(relationInfo.getDate("modifytime"));
        // The creating organisation is read without a null check, so every mapping row is expected
        // to carry one; it later breaks ties in mapping.
        relationBO.setCreateOrgId((Long) relationInfo.getDynamicObject("createorg").getPkValue());
        relationBO.setRelbilltype(relationInfo.getString("relbilltype"));

        DataEntityPropertyCollection typColl = relationInfo.getDynamicObjectType().getProperties();
        for (String column : priorityList) {
            // A priority key becomes a factor only if the mapping row has that property and holds
            // a non-blank string or a record. Keys the row lacks, and empty values, are not
            // stored, which precise matching then treats as absent.
            Object obj = typColl.get(column);
            if (obj != null) {
                Object value = relationInfo.get(column);
                if (value instanceof String && StringUtils.isNotBlank(value) ||
                        (value instanceof DynamicObject && value != null)) {
                    relationBO.putFactorInfo(column, value);
                }
            }
        }

        DynamicObjectCollection goodsInfo = relationInfo.getDynamicObjectCollection("entryentity");
        if (!goodsInfo.isEmpty()) {
            // Entry rows are grouped by invoice factor and then by mapping type, one
            // InvoiceOtherMapFactor per pair. Rows (goodnames,"0","A"), (goodnames,"0","B") and
            // (goodnames,"1","C") give two groups: goodnames/"0" {A,B} and goodnames/"1" {C}.
            Set<String> invoiceFactorSet = goodsInfo.stream().map(v -> v.getString("invoicefactor")).collect(Collectors.toSet());
            for (String invoiceFactor : invoiceFactorSet) {
                Set<String> mappingTypeList = goodsInfo.stream().filter(v -> StringUtils.equals(v.getString("invoicefactor"), invoiceFactor))
                        .map(goods -> goods.getString("inv_mappingtype")).collect(Collectors.toSet());

                for (String mappingType : mappingTypeList) {
                    Set<String> mapFactor = goodsInfo.stream().filter(v -> StringUtils.equals(v.getString("invoicefactor"), invoiceFactor))
                            .filter(goods -> StringUtils.equals(goods.getString("inv_mappingtype"), mappingType)).map(goods -> goods.getString("mapfactor")).collect(Collectors.toSet());

                    RelationBO.InvoiceOtherMapFactor invoiceOtherMapFactor = new RelationBO.InvoiceOtherMapFactor();
                    invoiceOtherMapFactor.setInvoiceFactor(invoiceFactor);
                    invoiceOtherMapFactor.setMappingType(mappingType);
                    invoiceOtherMapFactor.setMapFactor(mapFactor);
                    relationBO.getInvoiceOtherMapFactorList().add(invoiceOtherMapFactor);
                }

            }
        }
        return relationBO;
    }

    /**
     * 单据要素转键值对
     *
     * @param priorityList 要素优先级集合
     * @return HashMap
     */
    protected Map<String, Object> billFactors(List<String> priorityList) {
        Map<String, Object> billFactor = Maps.newHashMap();
        for (String billKey : priorityList) {
            // A key "bill_org" is looked up as bill property "org", taking the text between the
            // first and second underscore; keys without "bill_" are ignored here.
            if (billKey.contains("bill_")) {
                String key = billKey.split("_")[1];
                boolean hasProperty = dataEntity.getDynamicObjectType().getProperty(key) != null;
                // Properties the bill lacks leave no entry, so the later lookup returns null and
                // the factor cannot match.
                if (hasProperty) {//部分单据没有
                    billFactor.put(billKey, dataEntity.get(key));
                }
            }

        }
        return billFactor;
    }

    /**
     * 差旅对应的系统级费用项目过滤
     *
     * @param itemIds
     */
    private void tripFilter(Set<Object> itemIds) {
        // Does nothing for expense items. Trip items are not assigned to organisations, so the ids
        // usable here are the base-data ids visible to the bill's organisation.
        if (BillType.TripItem == this.billType) {
            DynamicObject org = dataEntity.getDynamicObject(billType.getOrgClumn());
            Long orgId = (Long) org.getPkValue();

            QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataIdInFilter("er_tripexpenseitem", orgId);
            // The base-data filter's value is taken as the collection of trip item ids usable by
            // the organisation, and is copied into a set so it can be searched.
            Set<Object> tripItemIds_inOrg = new HashSet<>((Collection<?>) baseDataIdInFilter.getValue());//当前组织及上级组织下启用的差旅费用项目pid
            Set<Object> allItemIds = new HashSet<>(tripItemIds_inOrg.size());
            allItemIds.addAll(itemIds);// 合并映射组织上的多余费用项目的id（没有机会和它们master相等）和映射组织的差旅费用id
            allItemIds.addAll(tripItemIds_inOrg);

            //1，映射组织上的差旅费用项目id
            //2.allItemIds 不在映射组织上的，或者是已停用的差旅费用id需要被过滤掉，而且结果不能参与费用项目id归一
            Map<Object, Object> id_masterid = Maps.newHashMapWithExpectedSize(allItemIds.size());
            // One query loads id, masterid and enable for both the mapping item ids and the
            // organisation's ids, so each id can be mapped to its master.
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "er_tripexpenseitem", "id,masterid,enable",
                    new QFilter("id", "in", allItemIds).toArray(), null)) {
                Iterator<Row> rowIt = ds.iterator();
                while (rowIt.hasNext()) {
                    Row row = rowIt.next();
                    Object mid = row.get("id");
                    Object ids = row.get("masterid");
                    Object enable = row.get("enable");

                    // An organisation id that is not enabled is left out of id_masterid; it then
                    // has no master and cannot keep any mapping item.
                    if (tripItemIds_inOrg.contains(mid) && !"1".equals(enable)) {
                        continue;
                    }

                    id_masterid.put(mid, ids);
                }
            }
            //3.过滤出映射组织上的费用项目,然后对费用项目id归一

            Set<Object> tripItemIds_inOrg_mid = tripItemIds_inOrg.stream().map(v -> id_masterid.get(v)).filter(Objects::nonNull).collect(Collectors.toSet());//启用的差旅费用项目主属性Id
            // A mapping item survives only if its master matches the master of an enabled
            // organisation id. For example, mapping item 101 with master 100 survives when
            // organisation id 100 (master 100) is enabled; ids the query did not return have no
            // master and are removed.
            itemIds.removeIf(v -> {
                return (!tripItemIds_inOrg_mid.contains(id_masterid.get(v)));
            });

            // Groups the enabled organisation ids by master so each surviving mapping item can be
            // redirected to an organisation id with the same master.
            Map<Object, Set<Object>> tripItemMasterid_ids = Maps.newHashMapWithExpectedSize(tripItemIds_inOrg.size());
            Iterator<Object> idIt = tripItemIds_inOrg.iterator();
            while (idIt.hasNext()) {
                Object id = idIt.next();
                Object mid = id_masterid.get(id);
                if (mid != null) {
                    Set<Object> ids = tripItemMasterid_ids.get(mid);
                    if (ids == null) {
                        ids = new HashSet<>(1);
                        tripItemMasterid_ids.put(mid, ids);
                    }
                    ids.add(id);
                }
            }

            // The map is rebuilt on each call; with several organisation ids per master, the first
            // one the set's iterator yields is used. In the example above, 101 maps to 100.
            tripItemIdMap = new HashMap<>(itemIds.size());
            idIt = itemIds.iterator();
            while (idIt.hasNext()) {
                Object id = idIt.next();
                Object mid = id_masterid.get(id);
                Set<Object> set = tripItemMasterid_ids.get(mid);
                if (set != null && !set.isEmpty()) {
                    tripItemIdMap.put(id, set.iterator().next());
                }
            }

        }
    }

    /**
     * 过滤掉不适用的组织费用项目和差旅费用项目
     */
    private void filterOrgUse(Set<Object> itemIds) {
        //差旅费用项目不存在组织分配（全局设计），只有找到对应的系统级费用项目
        // 此时启用的差旅费用项目，所属组织包括所在组织的所有上级组织及全组织共享
        if (BillType.TripItem != this.billType) {
            // Expense and trip record bills are shared without organisation assignment, so their
            // ids are left unfiltered and expIdMap keeps no entries.
            String entryName = dataEntity.getDataEntityType().getName();
            //录入单据不存在组织分配 本来就可以多报销单据共享(除合同行分摊)，映射组件会对成本中心校验
            if (StringUtils.equals(entryName, "er_expense_recordbill") || StringUtils.equals(entryName, "er_trip_recordbill")) {
                return;
            }
            DynamicObject billtype = BusinessDataServiceHelper.loadSingle("er_billtype", "id", new QFilter[]{QFilter.of("number = ?", new Object[]{entryName})});
            // A bill whose entity name has no bill type record can use no expense item, so every
            // mapping is dropped.
            if (billtype == null) {
                itemIds.clear();
                return;
            }
            DynamicObject org = dataEntity.getDynamicObject(billType.getOrgClumn());
            Long orgId = (Long) org.getPkValue();

            DynamicObject costDept = dataEntity.getDynamicObject("costdept");
            // Without a cost department, 0 is passed as its id when fetching the items this bill
            // type may use.
            Long costDeptId = 0L;
            if (costDept != null) {
                costDeptId = (Long) costDept.getPkValue();
            }
            Set<Object> itemIdOfbillType = ReimBotpUtils.getAllowUseItemsId(entryName, costDeptId, orgId);

            //考虑到这个配置字段有两个快照，不能一次获取ItemIdOfbillType对应的mid，也不能利用ItemIdOfbillType 相关联的master去过滤itemIds
            Set<Object> allItemIds = new HashSet<>(itemIdOfbillType.size());
            allItemIds.addAll(itemIds);
            allItemIds.addAll(itemIdOfbillType);
            Map<Object, Object> id_masterid = new HashMap<>(allItemIds.size());
            // One query maps both the mapping item ids and the allowed ids to their masters, so
            // ids from different snapshots of the same item can be compared by master.
            try (DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY, "er_expenseitemedit", "id,masterid",
                    new QFilter("id", "in", allItemIds).toArray(), null)) {
                Iterator<Row> rowIt = ds.iterator();
                while (rowIt.hasNext()) {
                    Row row = rowIt.next();
                    Object mid = row.get("id");
                    Object ids = row.get("masterid");
                    id_masterid.put(mid, ids);
                }
            }

            Set<Object> itemIdOfbillType_mid = itemIdOfbillType.stream().map(v -> id_masterid.get(v)).collect(Collectors.toSet());
            // A mapping item stays only if its master equals the master of some allowed item, even
            // when the two ids differ.
            itemIds.removeIf(v -> {
                return (!itemIdOfbillType_mid.contains(id_masterid.get(v)));
            });
            log.info("映射发票信息，过滤后得到的费用项目：" + itemIds);
            // Groups the allowed ids by master; expIdMap then sends each surviving mapping item to
            // one allowed id with the same master, the first from the set's iterator when there
            // are several.
            Map<Object, Set<Object>> expMasterid_ids = Maps.newHashMapWithExpectedSize(itemIdOfbillType.size());
            Iterator<Object> idIt = itemIdOfbillType.iterator();
            while (idIt.hasNext()) {
                Object id = idIt.next();
                Object mid = id_masterid.get(id);
                Object ids = expMasterid_ids.get(mid);
                if (ids == null) {
                    ids = new HashSet<>(1);
                    expMasterid_ids.put(mid, (Set<Object>) ids);
                }
                ((Set<Object>) ids).add(id);
            }

            expIdMap = Maps.newHashMapWithExpectedSize(itemIds.size());
            idIt = itemIds.iterator();
            while (idIt.hasNext()) {
                Object id = idIt.next();
                Object mid = id_masterid.get(id);
                Set<Object> set = expMasterid_ids.get(mid);
                if (set != null && !set.isEmpty()) {
                    expIdMap.put(id, set.iterator().next());
                }
            }
        }
    }


    protected String changerEnum() {
        String reBillType = "";

        // The formid is read only when the bill has that property, otherwise it is treated as
        // empty.
        String formid = (dataEntity.getDynamicObjectType().getProperty("formid") != null) ? dataEntity.getString("formid") : "";
        // Daily, public and trip reimbursement forms give the codes "1", "3" and "2", the same
        // codes stored in relbilltype; any other form returns its formid unchanged.
        if (ErEntityTypeUtils.isDailyReimburseBill(formid)) {
            reBillType = "1";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(formid)) {
            reBillType = "3";
        } else if (ErEntityTypeUtils.isTripReimburseBill(formid)) {
            reBillType = "2";
        } else {
            reBillType = formid;
        }
        return reBillType;
    }

    /***************************************************************************************************
     * --------------------------------------------------------------------------------------------------
     * 映射结果处理
     * -------------------------------------------------------------------------------------------------
     **************************************************************************************************/


    /**
     * 处理映射信息
     * <p>
     * 1.没有匹配的映射信息 存在映射信息优先匹配原则
     * 2.仅有一条映射  且 优先匹配原则允许 完整匹配
     * 3.多条映射 且 优先匹配原则允许 完整匹配 且满足 多因素完全匹配
     * 4.多条完整匹配的映射信息 过滤掉非当前组织创建的
     * 5.过滤掉非当前单据类型的
     *
     * @param maxList      完整匹配的映射信息
     * @param priorityList 要素优先级集合
     * @param orgId        当前组织
     * @return
     */
    protected Long mapping(List<RelationBO> maxList, List<String> priorityList, Long orgId) {
        // No candidate gives 0, and a single candidate is taken at once without the realMapResult
        // or tie-break checks below.
        if (maxList.isEmpty()) {
            log.info("映射发票信息，未匹配到费用/差旅项目！");
            return 0L;
        } else if (maxList.size() == 1) {
            log.info("映射发票信息，单项匹配匹配成功的映射信息：" + maxList);
            return maxList.get(0).getItemId();
        }

        //处理优先级
        List<RelationBO> allList = maxList;
        // When precise matching is off, only candidates whose realMapResult is true stay; if none
        // does, nothing is mapped.
        if (!isPreciseMatch) {
            allList = maxList.stream().filter(bo -> bo.realMapResult()).collect(Collectors.toList());
            if (allList.isEmpty()) {
                log.info("映射发票信息，精准匹配未匹配到费用/差旅项目！");
                return 0L;
            }
        }
        log.info("映射发票信息，精准匹配匹配到的映射信息：" + allList);
        //获取完全匹配的规则数量
        int accordWith = allList.stream().max(Comparator.comparingInt(RelationBO::getAccordWith)).get().getAccordWith();
        //过滤不完整的信息
        List<RelationBO> finalList = allList.stream().filter(bo -> bo.getAccordWith() == accordWith).collect(Collectors.toList());
        if (finalList.isEmpty()) {
            log.info("映射发票信息，多维匹配未匹配到费用/差旅项目！");
            return 0L;
        }
        log.info("映射发票信息，最终得到的映射信息：" + finalList);

        if (finalList.size() == 1) {
            return finalList.get(0).getItemId();
        }
        //将不是选择组织创建的映射过滤掉
        List<RelationBO> createOrgList = finalList.stream().filter(bo -> bo.getCreateOrgId() == orgId.longValue()).collect(Collectors.toList());
        if (!createOrgList.isEmpty() && createOrgList.size() == 1) {
            log.info("映射发票信息，过滤创建组织得到的映射信息：" + createOrgList);
            return createOrgList.get(0).getItemId();
        }

        //将不是对应的单据类型的映射信息过滤掉
        String reBillType = changerEnum();
        // This check runs on the full final list, not on the organisation-filtered list, so when
        // two of three finalists share the creating organisation all three are tested here.
        List<RelationBO> reBillTypeList = finalList.stream().filter(bo -> StringUtils.equals(reBillType, bo.getRelbilltype())).collect(Collectors.toList());
        if (!reBillTypeList.isEmpty() && reBillTypeList.size() == 1) {
            log.info("映射发票信息，过滤单据类型得到的映射信息：" + reBillTypeList);
            return reBillTypeList.get(0).getItemId();
        }
        //按修改时间倒序，取最近修改的映射信息
        List<RelationBO> modifyTimeList = finalList.stream().sorted((thisbo, otherbo) -> otherbo.getModifyTime().compareTo(thisbo.getModifyTime())).collect(Collectors.toList());
        log.info("映射发票信息，过滤修改时间得到的映射信息：" + modifyTimeList);
        return modifyTimeList.get(0).getItemId();
    }

    /**
     * 单据类型枚举
     */
    public enum BillType {
        /**
         * 费用项目
         */
        ExpenseItem("1", "expenseitem", ItemEnum.EXPENSE_ITEM, "yrpg_costcompany"),
        /**
         * 差旅费用项目
         */
        TripItem("2", "tripitem", ItemEnum.TRIP_ITEM, "company");

        /**
         * Code of the item kind; it is not read anywhere in this class.
         */
        private String type;
        /**
         * Field name of the item on mapping rows, also used as the prefix of the selected item id
         * column.
         */
        private String item;
        private ItemEnum itemEnum;
        /**
         * Name of the bill property holding the organisation used to select mappings and filter
         * items.
         */
        private String orgClumn;

        /**
         * ExpenseItem reads its organisation from "yrpg_costcompany" and TripItem from "company",
         * while each supplies the ItemEnum written onto mapped invoice lines.
         */
        BillType(String type, String item, ItemEnum itemEnum, String orgClumn) {
            this.type = type;
            this.item = item;
            this.itemEnum = itemEnum;
            this.orgClumn = orgClumn;
        }

        public String getType() {
            return type;
        }

        public String getItem() {
            return item;
        }

        public ItemEnum getItemEnum() {
            return itemEnum;
        }

        public String getOrgClumn() {
            return orgClumn;
        }
    }

}
