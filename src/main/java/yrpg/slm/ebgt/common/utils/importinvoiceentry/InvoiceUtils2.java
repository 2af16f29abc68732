/*
 * Builds the links between a bill's expense rows and its invoice rows in both directions, caches
 * them per thread, and classifies each link group as one-to-one, one-to-many, many-to-one or
 * many-to-many. getRelationMap is the hub. Given a DynamicObject or an IFormView and a side, it
 * uses the automapinvoice flag to choose the auto source (invoiceitementry) or the manual source
 * (yrpg_realaffiliations). It returns an id to set-of-ids map read through
 * getInvoiceItemCollCache. The classifiers and getAllInvoiceRelation query that map again and
 * again. Every result sits in ThreadCache under fixed keys that do not include the bill's
 * identity, so it stays for the thread until clearCacheRelation removes it; getIndexes separately
 * maps entry primary keys to row positions.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.InvoiceRelation;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.ItemInvoiceRelationEnum;
import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.RelationMainView;

/**
 * Holds only static helpers; the only state they share is what they put in ThreadCache.
 */
public class InvoiceUtils2 {

    /**
     * 清理ThreadCache
    */
    public static void clearCacheRelation() {
        // Removes the cache keys that the relation maps and enum classifications below write, so
        // the next call rebuilds them from the current rows. The pkseqmap_ entries of
        // getIndexesMap are not among them; those are checked against the row count on each read
        // instead.
        ThreadCache.remove("isAutomapinvoice");
        ThreadCache.remove("autoMapInvoiceMappingInfo");
        ThreadCache.remove("autoMapItemMappingInfo");
        ThreadCache.remove("nonAutoMapInvoiceMappingInfo");
        ThreadCache.remove("nonAutoMapItemMappingInfo");

        ThreadCache.remove("autoMapInvoiceMappingInfoParent");
        ThreadCache.remove("autoMapItemSplitParentMappingInfo");
        ThreadCache.remove("autoMapItemSplitMappingInfo");

        ThreadCache.remove("expenserelationenum");
        ThreadCache.remove("invoicerelationenum");
    }

    /**
     * Uses the cached row-position map when it passes the checks in getIndexesMap.
     */
    public static int[] getIndexes(IDataModel dataModel, String entryKey, Set<Long> pkValues) {
        return getIndexes(dataModel, entryKey, pkValues, true);
    }

    public static int[] getIndexes(IDataModel dataModel, String entryKey, Set<Long> pkValues, boolean readCache) {
        Map<Long, Integer> indexMap = getIndexesMap(dataModel, entryKey, readCache);
        // Primary keys that have no row in the entry are dropped, so the array can be shorter than
        // pkValues, and its order follows the set's iteration order. Example: the row map {101:0,
        // 205:1} and pkValues {205, 999} give [1].
        int[] indexes = pkValues.stream().filter(pk -> indexMap.get(pk) != null)
                .mapToInt(pk ->indexMap.get(pk)).toArray();
        return indexes;
    }
    public static Map<Long, Integer> getIndexesMap(IDataModel dataModel, String entryKey, boolean readCache) {
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(entryKey);
        // An empty entry returns a fresh empty map without reading or writing the cache.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return new HashMap<>();
        }
        // There is one cache slot per entry key, so different entries never share a map.
        String cacheKey = "pkseqmap_" + entryKey;
        Map<Long, Integer> pkSeqMap = new HashMap<>();
        // With readCache false the map stays empty, which forces the rebuild below.
        if (readCache) {
            pkSeqMap = (Map<Long, Integer>) ThreadCache.get(cacheKey);
        }
        // Rebuilds when nothing usable is cached (a null or empty map) or when the cached size
        // differs from the row count, for example after a row was added. A cached map whose size
        // equals the row count is reused as is.
        if (!MapUtils.isNotEmpty(pkSeqMap) || pkSeqMap.size() != entryEntity.size()) {
            pkSeqMap = new HashMap<>();
            // Rows with a null or zero primary key are left out of the map. If any exist, the old
            // slot is removed and the partial map is not cached, because its size would never
            // match the row count.
            boolean hasNullId = entryEntity.stream().anyMatch(entity -> entity.getPkValue() == null || (Long)entity.getPkValue() == 0L);
            if (hasNullId) {
                ThreadCache.remove(cacheKey);

                for(int index = 0; index < entryEntity.size(); ++index) {
                    DynamicObject dynamicObject = entryEntity.get(index);
                    Long pkValue = (Long)dynamicObject.getPkValue();
                    if (pkValue != null && pkValue != 0L) {
                        pkSeqMap.put(pkValue, index);
                    }
                }
            } else {
                for(int index = 0; index < entryEntity.size(); ++index) {
                    DynamicObject dynamicObject = entryEntity.get(index);
                    Long pkValue = (Long)dynamicObject.getPkValue();
                    if (pkValue != null && pkValue != 0L) {
                        pkSeqMap.put(pkValue, index);
                    }
                }

                // Only a map that holds a position for every row is cached.
                ThreadCache.put(cacheKey, pkSeqMap);
            }
        }

        return pkSeqMap;
    }

    // 获取所有关联单次单头三大映射枚举值
    public static final Map<Long, InvoiceRelation> getAllInvoiceRelationGroup(IFormView view, RelationMainView mainView) {
        List<InvoiceRelation> relations = getAllInvoiceRelation(view, mainView);
        // Keys each relation by its main-view id; Collectors.toMap throws IllegalStateException if
        // two relations report the same id.
        Map<Long, InvoiceRelation> invoiceRelationGroup = relations.stream().collect(Collectors.toMap(relation -> relation.getMainViewId(), relation -> relation));
        return invoiceRelationGroup;
    }

    // 获取所有关联单次单头三大映射枚举值
    public static final List<InvoiceRelation> getAllInvoiceRelation(IFormView view, RelationMainView mainView) {
        //判断哪一边的视图
        Map<Long, Set<Long>> relationMap = getRelationMap(view, mainView);
        // When the chosen side has no links there are no relations, and no enum lookup is made.
        if (MapUtils.isEmpty(relationMap)) {
            return new ArrayList<>();
        } else {
            List<InvoiceRelation> relations = new ArrayList(relationMap.size());
            // Each id is looked up in this enum map; an id that was not classified passes null to
            // InvoiceRelation.
            Map<Long, ItemInvoiceRelationEnum> relationEnumMap = getRelationEnum(view, mainView);
            Iterator iterator = relationMap.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<Long, Set<Long>> next = (Map.Entry)iterator.next();
                Long mainViewId = next.getKey();
                Set<Long> relationIdSet = (Set)next.getValue();
                // Each relation carries the side, the enum for its id, the id itself and the set
                // of ids linked to it on the other side.
                InvoiceRelation invoiceRelation = new InvoiceRelation(mainView, relationEnumMap.get(mainViewId), mainViewId, relationIdSet);
                relations.add(invoiceRelation);
            }

            return relations;
        }
    }

    // 获取映射枚举
    public static final Map<Long, ItemInvoiceRelationEnum> getRelationEnum(IFormView view, RelationMainView mainView) {
        // Both directions are loaded because classifying either side means looking across to the
        // other. If either map is empty, nothing can be classified and an empty map is returned.
        Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(view, RelationMainView.VIEW_EXPENSE);
        Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(view, RelationMainView.VIEW_INVOICE);

        if (!MapUtils.isEmpty(expenseMapInvoice) && !MapUtils.isEmpty(invoiceMapExpense)) {
            Map<Long, ItemInvoiceRelationEnum> relationEnumMap = new HashMap();
            Set<Long> expenseIdSet;
            if (mainView == RelationMainView.VIEW_INVOICE) {
                // For the invoice view this set holds the invoice-side keys, and they go to the
                // invoice classifier.
                expenseIdSet = invoiceMapExpense.keySet();
                relationEnumMap = getInvoiceRelationEnum(view, expenseIdSet);
            } else if (mainView == RelationMainView.VIEW_EXPENSE) {
                expenseIdSet = expenseMapInvoice.keySet();
                relationEnumMap = getExpenseRelationEnum(view, expenseIdSet);
            }

            // A mainView other than the two views leaves the map empty.
            return (Map)relationEnumMap;
        } else {
            return new HashMap();
        }
    }

    /**
     * 获取费用行关联发票映射枚举关系集合
     * @param expenseIdSet
     * @return
    */
    public static final Map<Long, ItemInvoiceRelationEnum> getExpenseRelationEnum(Object dataObj, Set<Long> expenseIdSet) {
        // A non-empty cached classification is returned as is, whatever ids are passed, so a
        // different id set takes effect only after clearCacheRelation.
        Map<Long, ItemInvoiceRelationEnum> expenseRelationEnumMap = (Map<Long, ItemInvoiceRelationEnum>) ThreadCache.get("expenserelationenum");
        if (MapUtils.isNotEmpty(expenseRelationEnumMap)) {
            return expenseRelationEnumMap;
        } else {
            expenseRelationEnumMap = new HashMap<>();
            // An empty id set returns an empty map and caches nothing.
            if (CollectionUtils.isEmpty(expenseIdSet)) {
                return (Map) expenseRelationEnumMap;
            } else {
                Iterator iterator = expenseIdSet.iterator();

                while(iterator.hasNext()) {
                    Long expenseId = (Long)iterator.next();
                    // Fetched again on every pass; the underlying rows are read through
                    // ThreadCache.
                    Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataObj, RelationMainView.VIEW_EXPENSE);
                    if (MapUtils.isNotEmpty(expenseMapInvoice)) {
                        Set<Long> invoiceHeadIds = (Set)expenseMapInvoice.get(expenseId);
                        // An expense with no linked invoices gets no entry at all.
                        if (!CollectionUtils.isEmpty(invoiceHeadIds)) {
                            // The tests run in a fixed order and the first match wins; the
                            // continue statements stop a matched id from falling through to
                            // IsNForN. Example: E1 → {I1, I2}, with I1 → {E1} and I2 → {E1}, fails
                            // one-to-one and is IsOneForN. E1 → {I1}, with I1 → {E1, E2} and E2 →
                            // {I1}, is IsNForOne. If E2 also links I3, E1 is IsNForN.
                            if (expenseIsOneToOne(dataObj, expenseId)) {
                                ((Map)expenseRelationEnumMap).put(expenseId, ItemInvoiceRelationEnum.IsOneForOne);
                            } else {
                                if (expenseIsOneToN(dataObj, expenseId)) {
                                    ((Map)expenseRelationEnumMap).put(expenseId, ItemInvoiceRelationEnum.IsOneForN);
                                    continue;
                                }

                                if (expenseIsNToOne(dataObj, expenseId)) {
                                    ((Map)expenseRelationEnumMap).put(expenseId, ItemInvoiceRelationEnum.IsNForOne);
                                    continue;
                                }

                                ((Map)expenseRelationEnumMap).put(expenseId, ItemInvoiceRelationEnum.IsNForN);
                            }
                        }
                    }
                }

                // An empty result is still stored, but the non-empty check above treats it as a
                // miss and rebuilds next time.
                ThreadCache.put("expenserelationenum", expenseRelationEnumMap);
                return (Map)expenseRelationEnumMap;
            }
        }

    }

    /**
     * True when the expense links to exactly one invoice and that invoice links to exactly one
     * expense.
     */
    private static final boolean expenseIsOneToOne(Object dataObj, Long expenseId) {
        Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataObj, RelationMainView.VIEW_EXPENSE);
        if (MapUtils.isEmpty(expenseMapInvoice)) {
            return false;
        }
        Set<Long> invoiceHeadIdSet = expenseMapInvoice.get(expenseId);
        if (invoiceHeadIdSet != null && invoiceHeadIdSet.size() == 1) {
            Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataObj, RelationMainView.VIEW_INVOICE);
            if (MapUtils.isEmpty(invoiceMapExpense)) {
                return false;
            } else {
                Long invoiceId = invoiceHeadIdSet.stream().iterator().next();
                Set<Long> expenseIdSet = invoiceMapExpense.get(invoiceId);
                return expenseIdSet != null && expenseIdSet.size() == 1;
            }
        } else {
            return false;
        }
    }

    /**
     * True when the expense links to two or more invoices and each of them links to this expense
     * alone, that is, one expense spread over N invoices.
     */
    private static final boolean expenseIsOneToN(Object dataObj, Long expenseId) {
        Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataObj, RelationMainView.VIEW_EXPENSE);
        if (MapUtils.isEmpty(expenseMapInvoice)) {
            return false;
        }
        Set<Long> invoiceHeadIdSet = expenseMapInvoice.get(expenseId);
        if (invoiceHeadIdSet != null && invoiceHeadIdSet.size() > 1) {
            Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataObj, RelationMainView.VIEW_INVOICE);
            if (MapUtils.isEmpty(invoiceMapExpense)) {
                return false;
            } else {
                boolean allMatch = invoiceHeadIdSet.stream().allMatch(
                            invoiceHeadId -> {
                                Set<Long> expenseIdSet = invoiceMapExpense.get(invoiceHeadId);
                                return expenseIdSet != null && expenseIdSet.size() == 1 && expenseIdSet.contains(expenseId);
                            }
                        );
                return allMatch;
            }
        } else {
            return false;
        }
    }

    /**
     * True when the expense links to a single invoice and every expense sharing that invoice links
     * to it alone, that is, N expenses on one invoice.
     */
    private static final boolean expenseIsNToOne(Object dataObj, Long expenseId) {
        Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataObj, RelationMainView.VIEW_EXPENSE);
        if (MapUtils.isEmpty(expenseMapInvoice)) {
            return false;
        }
        Set<Long> invoiceHeadIdSet = expenseMapInvoice.get(expenseId);
        if (invoiceHeadIdSet != null && invoiceHeadIdSet.size() == 1) {
            Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataObj, RelationMainView.VIEW_INVOICE);
            if (MapUtils.isEmpty(invoiceMapExpense)) {
                return false;
            } else {
                Long invoiceHeadId = invoiceHeadIdSet.iterator().next();
                Set<Long> expenseIdSet = invoiceMapExpense.get(invoiceHeadId);
                // An invoice that is missing from the reverse map counts as no match.
                if (expenseIdSet == null) {
                    return false;
                }
                boolean allMatch = expenseIdSet.stream().allMatch(
                            innerExpenseId -> {
                                Set<Long> innerInvoiceHeadIdSet = expenseMapInvoice.get(innerExpenseId);
                                return innerInvoiceHeadIdSet != null && innerInvoiceHeadIdSet.size() == 1 && innerInvoiceHeadIdSet.contains(invoiceHeadId);
                            }
                        );
                return allMatch;
            }
        } else {
            return false;
        }
    }

    /**
     * 获取发票行关联费用映射枚举关系集合
     * @param invoiceIdSet
     * @return
    */
    public static final Map<Long, ItemInvoiceRelationEnum> getInvoiceRelationEnum(Object dataObj, Set<Long> invoiceIdSet) {
        // Mirrors getExpenseRelationEnum for invoice ids, with its own cache key. The enum still
        // names the expense-to-invoice shape, so an invoice whose single expense spans several
        // invoices is IsOneForN.
        Map<Long, ItemInvoiceRelationEnum> invoiceRelationEnumMap = (Map<Long, ItemInvoiceRelationEnum>) ThreadCache.get("invoicerelationenum");
        if (MapUtils.isNotEmpty(invoiceRelationEnumMap)) {
            return invoiceRelationEnumMap;
        } else {
            invoiceRelationEnumMap = new HashMap<>();
            // An empty id set returns an empty map and caches nothing.
            if (CollectionUtils.isEmpty(invoiceIdSet)) {
                return (Map) invoiceRelationEnumMap;
            } else {
                Iterator iterator = invoiceIdSet.iterator();

                while(iterator.hasNext()) {
                    Long invoiceId = (Long)iterator.next();
                    Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataObj, RelationMainView.VIEW_INVOICE);
                    if (MapUtils.isNotEmpty(invoiceMapExpense)) {
                        Set<Long> expenseIdSet = (Set)invoiceMapExpense.get(invoiceId);
                        if (!CollectionUtils.isEmpty(expenseIdSet)) {
                            // Uses the same first-match order as the expense side: one-to-one,
                            // then one-to-N, then N-to-one, otherwise IsNForN.
                            if (invoiceIsOneToOne(dataObj, invoiceId)) {
                                ((Map)invoiceRelationEnumMap).put(invoiceId, ItemInvoiceRelationEnum.IsOneForOne);
                            } else {
                                if (invoiceIsOneToN(dataObj, invoiceId)) {
                                    ((Map)invoiceRelationEnumMap).put(invoiceId, ItemInvoiceRelationEnum.IsOneForN);
                                    continue;
                                }

                                if (invoiceIsNToOne(dataObj, invoiceId)) {
                                    ((Map)invoiceRelationEnumMap).put(invoiceId, ItemInvoiceRelationEnum.IsNForOne);
                                    continue;
                                }

                                ((Map)invoiceRelationEnumMap).put(invoiceId, ItemInvoiceRelationEnum.IsNForN);
                            }
                        }
                    }
                }

                // An empty map is stored too, but the non-empty check treats it as a miss.
                ThreadCache.put("invoicerelationenum", invoiceRelationEnumMap);
                return (Map)invoiceRelationEnumMap;
            }
        }
    }


    /**
     * True when the invoice links to two or more expenses and each of them links to this invoice
     * alone. Example: I1 → {E1, E2}, with E1 → {I1} and E2 → {I1}, gives true.
     */
    private static final boolean invoiceIsNToOne(Object dataObj, Long invoiceHeadId) {
        Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataObj, RelationMainView.VIEW_INVOICE);

        if (MapUtils.isEmpty(invoiceMapExpense)) {
            return false;
        } else {
            Set<Long> expenseIdSet = invoiceMapExpense.get(invoiceHeadId);
            if (expenseIdSet != null && expenseIdSet.size() > 1) {
                Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataObj, RelationMainView.VIEW_EXPENSE);
                if (MapUtils.isEmpty(expenseMapInvoice)) {
                    return false;
                } else {
                    boolean allMatch = expenseIdSet.stream().allMatch(
                                expenseId -> {
                                    Set<Long> invoiceHeadIdSet = expenseMapInvoice.get(expenseId);
                                    return invoiceHeadIdSet != null && invoiceHeadIdSet.size() == 1 && invoiceHeadIdSet.contains(invoiceHeadId);
                                }
                            );
                    return allMatch;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * True when the invoice links to exactly one expense and that expense links to exactly one
     * invoice.
     */
    private static final boolean invoiceIsOneToOne(Object dataObj, Long invoiceHeadId) {
        Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataObj, RelationMainView.VIEW_INVOICE);
        if (MapUtils.isEmpty(invoiceMapExpense)) {
            return false;
        } else {
            Set<Long> expenseIdSet = invoiceMapExpense.get(invoiceHeadId);
            if (expenseIdSet != null && expenseIdSet.size() == 1) {
                Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataObj, RelationMainView.VIEW_EXPENSE);
                if (MapUtils.isEmpty(expenseMapInvoice)) {
                    return false;
                } else {
                    Long expenseId = expenseIdSet.iterator().next();
                    Set<Long> invoiceHeadIdSet = expenseMapInvoice.get(expenseId);
                    return invoiceHeadIdSet != null && invoiceHeadIdSet.size() == 1;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * True when the invoice links to one expense, that expense links to two or more invoices, and
     * each of those invoices links to that expense alone. Example: I1 → {E1}, with E1 → {I1, I2}
     * and I2 → {E1}, gives true.
     */
    private static final boolean invoiceIsOneToN(Object dataObj, Long invoiceHeadId) {
        Map<Long, Set<Long>> invoiceMapExpense = getRelationMap(dataObj, RelationMainView.VIEW_INVOICE);
        if (MapUtils.isEmpty(invoiceMapExpense)) {
            return false;
        } else {
            Set<Long> expenseIdSet = (Set)invoiceMapExpense.get(invoiceHeadId);
            if (expenseIdSet != null && expenseIdSet.size() == 1) {
                Map<Long, Set<Long>> expenseMapInvoice = getRelationMap(dataObj, RelationMainView.VIEW_EXPENSE);
                if (MapUtils.isEmpty(expenseMapInvoice)) {
                    return false;
                } else {
                    Long expenseId = expenseIdSet.iterator().next();
                    Set<Long> invoiceHeadIdSet = (Set)expenseMapInvoice.get(expenseId);
                    if (invoiceHeadIdSet != null && invoiceHeadIdSet.size() > 1) {
                        boolean allMatch = invoiceHeadIdSet.stream().allMatch(
                                    innerInvoiceHeadId -> {
                                        Set<Long> innerExpenseIdSet = invoiceMapExpense.get(innerInvoiceHeadId);
                                        return innerExpenseIdSet != null && innerExpenseIdSet.size() == 1 && innerExpenseIdSet.contains(expenseId);
                                    }
                                );
                        return allMatch;
                    } else {
                        return false;
                    }
                }
            } else {
                return false;
            }
        }
    }

    // 获取关联发票/费用映射
    public static final Map<Long, Set<Long>> getRelationMap(Object dataObj, RelationMainView mainView) {
        // A dataObj that is neither a DynamicObject nor an IFormView, or a mainView other than the
        // two views, yields an empty map.
        Map<Long, Set<Long>> relationMap = new HashMap();
        if (dataObj instanceof DynamicObject) {
            DynamicObject dataEntity = (DynamicObject)dataObj;
            // The automapinvoice flag picks the source: invoiceitementry rows when it is set,
            // yrpg_realaffiliations rows otherwise. Each source and direction has its own cache
            // key.
            boolean autoInvoice = autoInvoice(dataEntity);
            // VIEW_INVOICE gives invoice id → expense ids; VIEW_EXPENSE gives expense id → invoice
            // ids.
            if (mainView == RelationMainView.VIEW_INVOICE) {
                relationMap = (Map)(autoInvoice ? autoMapItemMappingInfoCache(dataEntity, "autoMapItemMappingInfo")
                        : nonAutoMapItemMappingInfoCache(dataEntity, "nonAutoMapItemMappingInfo"));
            } else if (mainView == RelationMainView.VIEW_EXPENSE) {
                relationMap = (Map)(autoInvoice ? autoMapInvoiceMappingInfoCache(dataEntity, "autoMapInvoiceMappingInfo")
                        : nonAutoMapInvoiceMappingInfoCache(dataEntity, "nonAutoMapInvoiceMappingInfo"));
            }
        } else if (dataObj instanceof IFormView) {
            // The form path also merges the parent page's invoice links into the auto invoice-side
            // map, which the DynamicObject path does not do.
            IFormView view = (IFormView)dataObj;
            IDataModel dataModel = view.getModel();
            boolean autoInvoice = autoInvoice(dataModel);
            if (mainView == RelationMainView.VIEW_INVOICE) {
                relationMap = (Map)(autoInvoice ? autoMapItemMappingInfoCache(view, dataModel, "autoMapItemMappingInfo")
                        : nonAutoMapItemMappingInfoCache(view, dataModel, "nonAutoMapItemMappingInfo"));
            } else if (mainView == RelationMainView.VIEW_EXPENSE) {
                relationMap = (Map)(autoInvoice ? autoMapInvoiceMappingInfoCache(dataModel, "autoMapInvoiceMappingInfo")
                        : nonAutoMapInvoiceMappingInfoCache(dataModel, "nonAutoMapInvoiceMappingInfo"));
            }
        }

        return (Map)relationMap;
    }

    // 非自动映射费用映射发票{费用行ID：[发票行ID]}缓存
    private static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfoCache(DynamicObject dataEntity, String cacheKey) {
        // Keyed by the yrpg_exryid field, with yrpg_invoid values; the reverse method swaps the
        // two fields over the same rows.
        Map<Long, Set<Long>> invoiceAndItemMap = getInvoiceItemCollCache(dataEntity, "yrpg_realaffiliations", "yrpg_exryid", "yrpg_invoid", cacheKey);
        return invoiceAndItemMap;
    }

    // 非自动映射发票映射费用{发票行ID：[费用行ID]}缓存
    private static Map<Long, Set<Long>> nonAutoMapItemMappingInfoCache(DynamicObject dataEntity, String cacheKey) {
        // Keyed by yrpg_invoid, with yrpg_exryid values, under a separate cache key.
        Map<Long, Set<Long>> invoiceAndItemMap = getInvoiceItemCollCache(dataEntity, "yrpg_realaffiliations", "yrpg_invoid", "yrpg_exryid", cacheKey);
        return invoiceAndItemMap;
    }

    // 自动映射费用映射发票{费用行ID：[发票行ID]}缓存
    public static Map<Long, Set<Long>> autoMapInvoiceMappingInfoCache(IDataModel model, String cacheKey) {
        // Starts from invoiceitementry rows keyed by yrpg_itementryid, with invoiceheadentryid
        // values.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemCollCache(model, "invoiceitementry", "yrpg_itementryid", "invoiceheadentryid", cacheKey);
        // With no links there is nothing for split rows to inherit.
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        } else {
            // 费用这里需要特殊处理下父费用的关联关系
            // tripentry + entryentity + invoicefromparent
            IDataEntityProperty tripEntryProp = model.getDataEntityType().getProperties().get("tripentry");
            IDataEntityProperty expenseEntryProp = model.getDataEntityType().getProperties().get("yrpg_ebgt_authenticity");
            Map<Long, Set<Long>> splitLine = new HashMap<>();
            DynamicObjectCollection entryEntity;
            // Chooses the entry that can hold split rows. Forms with tripentry use entryentity,
            // and only when billkind is "1". Otherwise yrpg_ebgt_authenticity is used if present.
            // Else no entry is used.
            if (tripEntryProp != null) {
                if ("1".equals(model.getValue("billkind"))) {
                    entryEntity = model.getEntryEntity("entryentity");
                } else {
                    entryEntity = null;
                }
            } else if (expenseEntryProp != null) {
                entryEntity = model.getEntryEntity("yrpg_ebgt_authenticity");
            } else {
                entryEntity = null;
            }
            // Split rows are recognised only when the entry type defines invoicefromparent.
            if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
                invoiceItemMap.forEach((key,value) ->{
                    // Each row flagged invoicefromparent whose splitline names a mapped expense id
                    // receives that id's invoice set, the same Set instance. Example: 500 → {900}
                    // and row 501 with splitline "500" adds 501 → {900}. The && reads splitline
                    // only for flagged rows; a flagged row whose splitline is not a number throws
                    // NumberFormatException.
                    entryEntity.stream().filter((obj) ->obj.getBoolean("invoicefromparent") && key.longValue() == Long.parseLong(obj.getString("splitline")))
                            .map((obj) -> (Long)obj.getPkValue()).forEach((pkValue) ->{
                                splitLine.put(pkValue, value);
                            });
                });
                // The split rows are added after the forEach because putting into a HashMap while
                // its forEach runs throws ConcurrentModificationException.
                if (!splitLine.isEmpty()) {
                    invoiceItemMap.putAll(splitLine);
                }
            }
            return invoiceItemMap;
        }
    }

    // 非自动映射费用映射发票{费用行ID：[发票行ID]}缓存
    public static Map<Long, Set<Long>> nonAutoMapInvoiceMappingInfoCache(IDataModel dataModel, String cacheKey) {
        // Same fields and cache key as the DynamicObject overload, with the rows read through the
        // model.
        Map<Long, Set<Long>> invoiceAndItemMap = getInvoiceItemCollCache(dataModel, "yrpg_realaffiliations", "yrpg_exryid", "yrpg_invoid", cacheKey);
        return invoiceAndItemMap;
    }

    // 自动映射费用映射发票{费用行ID：[发票行ID]}缓存
    private static Map<Long, Set<Long>> autoMapInvoiceMappingInfoCache(DynamicObject dataEntity, String cacheKey) {
        // Same steps as the IDataModel overload, with properties and entries read from the
        // DynamicObject.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemCollCache(dataEntity, "invoiceitementry", "yrpg_itementryid", "invoiceheadentryid", cacheKey);
        if (invoiceItemMap.isEmpty()) {
            return invoiceItemMap;
        } else {
            IDataEntityProperty tripEntryProp = dataEntity.getDataEntityType().getProperties().get("tripentry");
            IDataEntityProperty expenseEntryProp = dataEntity.getDataEntityType().getProperties().get("yrpg_ebgt_authenticity");
            Map<Long, Set<Long>> splitLine = new HashMap();
            DynamicObjectCollection entryEntity;
            if (tripEntryProp != null) {
                if ("1".equals(dataEntity.get("billkind"))) {
                    entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                } else {
                    entryEntity = null;
                }
            } else if (expenseEntryProp != null) {
                entryEntity = dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");
            } else {
                entryEntity = null;
            }

            if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
                // As in the model overload, split rows are gathered first and merged after the
                // walk, to avoid changing the map while it is being iterated.
                invoiceItemMap.forEach((key,value) ->{
                    entryEntity.stream().filter((obj) ->obj.getBoolean("invoicefromparent") &&
                            key.longValue() == Long.parseLong(obj.getString("splitline"))).map((obj) -> (Long)obj.getPkValue()).forEach((pkValue) ->{
                        splitLine.put(pkValue, value);
                    });
                });
                if (!splitLine.isEmpty()) {
                    invoiceItemMap.putAll(splitLine);
                }
            }
            return invoiceItemMap;
        }
    }

    // 自动映射发票映射费用{发票行ID：[费用行ID]}缓存
    private static Map<Long, Set<Long>> autoMapItemMappingInfoCache(DynamicObject dataEntity, String cacheKey) {
        // The auto invoice-side map has invoiceheadentryid keys and yrpg_itementryid values, and
        // split rows widen it.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemCollCache(dataEntity, "invoiceitementry", "invoiceheadentryid", "yrpg_itementryid", cacheKey);
        if (!invoiceItemMap.isEmpty()) {
            invoiceItemMap = getSplitInvoiceMapping(dataEntity, invoiceItemMap, "autoMapItemSplitMappingInfo");
        }
        return invoiceItemMap;
    }

    private static Map<Long, Set<Long>> getSplitInvoiceMapping(DynamicObject dataEntity, Map<Long, Set<Long>> invoiceItemMap, String cacheKey) {
        // Any non-null cached map is returned as is and invoiceItemMap is ignored, so the first
        // build per thread is kept until clearCacheRelation.
        Map<Long, Set<Long>> splitInvoiceMapping = (Map) ThreadCache.get(cacheKey);
        if (splitInvoiceMapping != null) {
            return splitInvoiceMapping;
        } else {
            IDataEntityProperty tripEntryProp = dataEntity.getDataEntityType().getProperties().get("tripentry");
            IDataEntityProperty expenseEntryProp = dataEntity.getDataEntityType().getProperties().get("yrpg_ebgt_authenticity");
            DynamicObjectCollection entryEntity;
            if (tripEntryProp != null) {
                if ("1".equals(dataEntity.get("billkind"))) {
                    entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
                } else {
                    entryEntity = null;
                }
            } else if (expenseEntryProp != null) {
                entryEntity = dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");
            } else {
                entryEntity = null;
            }
            if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
                invoiceItemMap.forEach((key,value) ->{
                    // Adds each flagged row whose splitline is already in an invoice's expense set
                    // to that set, in place. Example: I1 → {500} and row 501 with splitline "500"
                    // give I1 → {500, 501}. Only the sets change and no key is added, so changing
                    // them inside forEach does not disturb the map's iteration.
                    entryEntity.stream().filter((obj) ->obj.getBoolean("invoicefromparent") &&
                            value.contains(Long.parseLong(obj.getString("splitline")))).map((obj) -> (Long)obj.getPkValue()).
                            forEach((pkValue) ->value.add(pkValue));
                });
            }
            // Caches the same map object that was passed in and changed.
            ThreadCache.put(cacheKey, invoiceItemMap);
            return invoiceItemMap;
        }
    }

    // 判断是否自动映射发票
    public static final boolean autoInvoice(Object dataObj) {
        // Defaults to false when the flag property is absent or dataObj is neither an IDataModel
        // nor a DynamicObject.
        boolean autoInvoice = false;
        if (dataObj instanceof IDataModel) {
            IDataModel dataModel = (IDataModel)dataObj;
            if (dataModel.getProperty("automapinvoice") != null) {
                autoInvoice = (Boolean) dataModel.getValue("automapinvoice");
            }
        } else if (dataObj instanceof DynamicObject) {
            DynamicObject dataEntity = (DynamicObject)dataObj;
            if (dataEntity.containsProperty("automapinvoice")) {
                autoInvoice = dataEntity.getBoolean("automapinvoice");
            }
        }
        return autoInvoice;
    }



    // 非自动映射发票映射费用{发票行ID：[费用行ID]}缓存
    public static Map<Long, Set<Long>> nonAutoMapItemMappingInfoCache(IFormView view, IDataModel model, String cacheKey) {
        // Reads the same fields and uses the same cache key as the DynamicObject overload.
        Map<Long, Set<Long>> invoiceAndItemMap = getInvoiceItemCollCache(model, "yrpg_realaffiliations", "yrpg_invoid", "yrpg_exryid", cacheKey);
        return invoiceAndItemMap;
    }

    // 自动映射发票映射费用{发票行ID:费用行ID}
    public static Map<Long, Set<Long>> autoMapItemMappingInfoCache(IFormView view, IDataModel model, String cacheKey) {
        // Same as the DynamicObject variant, then merges the parent page's links; the merge runs
        // even when this form has no links of its own.
        Map<Long, Set<Long>> invoiceItemMap = getInvoiceItemCollCache(model, "invoiceitementry", "invoiceheadentryid", "yrpg_itementryid", cacheKey);
        if (!invoiceItemMap.isEmpty()) {
            invoiceItemMap = getSplitInvoiceMapping(model, invoiceItemMap, "autoMapItemSplitMappingInfo");
        }
        invoiceItemMap = getParentInvoiceMapping(view, invoiceItemMap);
        return invoiceItemMap;
    }

    private static Map<Long, Set<Long>> getParentInvoiceMapping(IFormView view, Map<Long, Set<Long>> invoiceItemMap) {
        // Finds the parent page's view by the parent page id from the show parameters. Without a
        // parent view, a parent model or an invoiceitementry property, the map comes back
        // unchanged.
        IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
        if (parentView != null) {
            IDataModel pModel = parentView.getModel();
            if (pModel != null) {
                IDataEntityProperty invoiceEntryProp = pModel.getProperty("invoiceitementry");
                if (invoiceEntryProp != null) {
                    // The parent rows use their own cache keys, so they never overwrite this
                    // form's cached maps.
                    Map<Long, Set<Long>> pInvoiceItemMap = getInvoiceItemCollCache(pModel, "invoiceitementry", "invoiceheadentryid", "yrpg_itementryid",
                            "autoMapInvoiceMappingInfoParent");
                    if (!pInvoiceItemMap.isEmpty()) {
                        pInvoiceItemMap = getSplitInvoiceMapping(pModel, pInvoiceItemMap, "autoMapItemSplitParentMappingInfo");
                    }

                    // Merges the parent's links into this form's map in place: an invoice id
                    // present in both gets the union of both sets, and a new id takes the parent's
                    // set. Example: child I1 → {500}, parent I1 → {700} and I2 → {701} give I1 →
                    // {500, 700} and I2 → {701}.
                    pInvoiceItemMap.forEach((invoiceHeadId,set) ->{
                        if (invoiceItemMap.get(invoiceHeadId) != null) {
                            invoiceItemMap.get(invoiceHeadId).addAll(set);
                        } else {
                            invoiceItemMap.put(invoiceHeadId, set);
                        }
                    });
                    return invoiceItemMap;
                }
            }
        }
        return invoiceItemMap;
    }

    public static Map<Long, Set<Long>> getSplitInvoiceMapping(IDataModel model, Map<Long, Set<Long>> invoiceItemMap, String cacheKey) {
        // Same as the DynamicObject overload, reading tripentry, billkind and the entry through
        // the model; a non-null cached map wins over invoiceItemMap.
        Map<Long, Set<Long>> splitInvoiceMapping = (Map<Long, Set<Long>>) ThreadCache.get(cacheKey);
        if (splitInvoiceMapping != null) {
            return splitInvoiceMapping;
        } else {
            IDataEntityProperty tripEntryProp = model.getDataEntityType().getProperties().get("tripentry");
            IDataEntityProperty expenseEntryProp = model.getDataEntityType().getProperties().get("yrpg_ebgt_authenticity");
            DynamicObjectCollection entryEntity;
            if (tripEntryProp != null) {
                if ("1".equals(model.getValue("billkind"))) {
                    entryEntity = model.getEntryEntity("entryentity");
                } else {
                    entryEntity = null;
                }
            } else if (expenseEntryProp != null) {
                entryEntity = model.getEntryEntity("yrpg_ebgt_authenticity");
            } else {
                entryEntity = null;
            }

            if (entryEntity != null && entryEntity.getDynamicObjectType().getProperty("invoicefromparent") != null) {
                invoiceItemMap.forEach((key,value) ->{
                    entryEntity.stream().filter((obj) ->obj.getBoolean("invoicefromparent") &&
                            value.contains(Long.parseLong(obj.getString("splitline")))).map((obj) -> (Long)obj.getPkValue()).
                            forEach((pkValue) -> value.add(pkValue));
                });
            }
            // Caches the same map object that was passed in and changed.
            ThreadCache.put(cacheKey, invoiceItemMap);
            return invoiceItemMap;
        }
    }

    public static Map<Long, Set<Long>> getInvoiceItemCollCache(Object dataObj, String entryKey, String key, String value, String cacheKey) {
        // This method never caches an empty result, so an empty read is redone on each call, while
        // a non-empty one is reused until removed.
        Map<Long, Set<Long>> invoiceItemMap = (Map) ThreadCache.get(cacheKey);
        if (invoiceItemMap != null) {
            return invoiceItemMap;
        } else {
            invoiceItemMap = new HashMap();
            DynamicObjectCollection invoiceItemColl = null;
            // Accepts an IDataModel or a DynamicObject; any other type yields an empty map.
            if (dataObj instanceof IDataModel) {
                invoiceItemColl = ((IDataModel)dataObj).getEntryEntity(entryKey);
            } else if (dataObj instanceof DynamicObject) {
                invoiceItemColl = ((DynamicObject)dataObj).getDynamicObjectCollection(entryKey);
            }

            if (invoiceItemColl != null && !invoiceItemColl.isEmpty()) {
                Iterator iterator = invoiceItemColl.iterator();
                while(iterator.hasNext()) {
                    DynamicObject entry = (DynamicObject)iterator.next();
                    Long keyId = entry.getLong(key);
                    // Rows whose key field reads as 0 are skipped; value ids are added as read,
                    // including 0. Example: rows (10,1), (10,2), (0,3), (11,1) give {10: {1, 2},
                    // 11: {1}}.
                    if (keyId != 0L) {
                        Long valueId = entry.getLong(value);
                        Set<Long> valueIds = invoiceItemMap.get(keyId);
                        if (valueIds == null) {
                            valueIds = new HashSet<>();
                            invoiceItemMap.put(keyId, valueIds);
                        }
                        valueIds.add(valueId);
                    }
                }

                if (invoiceItemMap.isEmpty()) {
                    return invoiceItemMap;
                } else {
                    // Only a map with at least one key is cached.
                    ThreadCache.put(cacheKey, invoiceItemMap);
                    return invoiceItemMap;
                }
            } else {
                return invoiceItemMap;
            }
        }
    }

}
