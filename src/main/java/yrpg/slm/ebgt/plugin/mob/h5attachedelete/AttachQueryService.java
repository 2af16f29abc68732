/*
 * Keeps a per-expense list of attachment JSON entries in the shared cache and reconciles it with
 * attachment links stored in rim_attach_relation. queryFpzsAttach reads the cached list, can add
 * details loaded from rim_attach for linked ids the cache lacks, and orders the result.
 * deleteFpzsAttach trims both the cache and the link rows, and cacheFpzsAttach normalizes entries
 * before writing them back. All three derive the same cache key from expense, entity and resource,
 * so callers must pass matching values to reach the same list.
 */
package yrpg.slm.ebgt.plugin.mob.h5attachedelete;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.common.utils.DateUtils;

/**
 * 附件查询
 */
public class AttachQueryService {
    private static Log LOGGER = LogFactory.getLog(AttachQueryService.class);
    private static final String mainFields = "id, attach_name, create_time, remark, attach_url, icon_url, snapshot_url, attach_type, attach_hash_value";

    /**
     * entityId takes precedence over resource; whichever is used is trimmed, null becoming empty,
     * and appended after the prefix and expenseId, e.g. expenseId E1 with entityId " X " gives
     * CACHE_INVOICE_ATTACH + "E1X".
     */
    private String getAttachKey(String expenseId, String entityId, String resource) {
        if (StringUtils.isNotEmpty(entityId)) {
            return "CACHE_INVOICE_ATTACH" + expenseId + StringUtils.trimToEmpty(entityId);
        } else {
            return "CACHE_INVOICE_ATTACH" + expenseId + StringUtils.trimToEmpty(resource);
        }
    }

    public JSONArray queryFpzsAttach(String expenseId, String entityId, String resource, boolean queryDb) {
        String key = getAttachKey(expenseId, entityId, resource);
        String cacheStr = CacheHelper.get(key);
        JSONArray attachCacheArray = new JSONArray();
        if (!StringUtils.isEmpty(cacheStr)) {
            attachCacheArray = JSONArray.parseArray(cacheStr);
        }
        // With queryDb false only the cached list is returned, an empty array when nothing is
        // cached, and no database query runs.
        if (!queryDb) {
            return attachCacheArray;
        }
        QFilter expesneFilter = new QFilter("expense_id", "=", expenseId);
        DynamicObjectCollection relationCollection = QueryServiceHelper.query("rim_attach_relation", "attach_id,expense_id,relation_id",
                new QFilter[]{expesneFilter}, "id");
        LOGGER.info("查询发票助手，条件：{}，结果：{}", expesneFilter, relationCollection);
        List<Long> attachIdList = new ArrayList<>(relationCollection.size());
        Map<Long, String> serialMap = new HashMap<>(relationCollection.size());
        for (DynamicObject relation : relationCollection) {
            // attach_id is parsed through transDecimal, so blank or unparsable values become 0 and
            // are dropped by the positive check below.
            Long id = BigDecimalUtil.transDecimal(relation.getString("attach_id")).longValue();
            if (id > 0) {
                attachIdList.add(id);
                String relationId = relation.getString("relation_id");
                if (!StringUtils.isEmpty(relationId)) {
                    serialMap.put(id, relationId);
                }
            }
        }
        // Order reference: linked ids in relation-id order first, then cached ids; sorting uses
        // each id's first position here. E.g. links [10, 20] and cache [30, 10] give [10, 20, 30,
        // 10], so the result orders 10, 20, 30.
        List<Long> attIndex = Lists.newArrayList(attachIdList);
        attIndex.addAll(attachCacheArray.stream().map(attachObj -> ((JSONObject) attachObj).getLong("attachId")).collect(Collectors.toList()));
        LOGGER.info("附件顺序：" + attIndex);
        if (!attachIdList.isEmpty()) {
            // Cached entries are indexed by attachId so database rows already present in the cache
            // are not added again; the cached version wins.
            Map<Long, JSONObject> cacheAtt = new HashMap<>(8);
            for (int i = 0; i < attachCacheArray.size(); i++) {
                JSONObject dataJson = attachCacheArray.getJSONObject(i);
                cacheAtt.put(dataJson.getLong("attachId"), dataJson);
            }
            QFilter idFilter = new QFilter("id", "in", attachIdList);
            String fields = MetadataUtil.getFields("rim_attach");
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_attach", fields, new QFilter[]{idFilter});

            // i counts every returned row, cached ones included, so the suffix appended to
            // attachNo is the row's position in the query result, e.g. attach_no F01 on the second
            // row gives F012.
            int i = 0;
            for (DynamicObject att : collection) {
                i++;
                Long id = att.getLong("id");
                if (!cacheAtt.containsKey(id)) {
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("serialNo", serialMap.get(id));
                    dataJson.put("attachId", att.get("id"));
                    dataJson.put("attachUrl", att.get("attach_url"));
                    dataJson.put("attachType", att.get("attach_type"));
                    // 附件编号后拼接序号，原编号保存在attachNo_1
                    dataJson.put("attachNo", att.getString("attach_no") + i);
                    dataJson.put("attachNo_1", att.getString("attach_no"));
                    dataJson.put("attachName", att.get("attach_name"));
                    dataJson.put("remark", att.get("remark"));
                    dataJson.put("snapshotUrl", att.get("snapshot_url"));
                    dataJson.put("originalFileName", att.get("original_name"));
                    dataJson.put("fileExtension", att.get("file_extension"));
                    dataJson.put("attachIcon", att.get("icon_url"));
                    dataJson.put("attachSize", att.get("size"));
                    dataJson.put("attachCategory", att.get("attach_category"));
                    dataJson.put("createTime", DateUtils.format(att.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
                    attachCacheArray.add(dataJson);
                }
            }
        }
        // Entries are sorted by their index in attIndex; when no links exist attIndex holds only
        // the cached ids, so the cached order is kept.
        attachCacheArray.sort((l1, r1) -> {
            JSONObject l = (JSONObject) l1;
            JSONObject r = (JSONObject) r1;
            return attIndex.indexOf(l.getLong("attachId")) - attIndex.indexOf(r.getLong("attachId"));
        });
        LOGGER.info("附件信息：" + attachCacheArray);
        return attachCacheArray;
    }


    /**
     * 从缓存中移除附件，并删除附件与单据的关联关系
     */
    public void deleteFpzsAttach(String expenseId, String entityId, String resource, List<String> attachIds) {
        String key = getAttachKey(expenseId, entityId, resource);
        String cacheStr = CacheHelper.get(key);
        // Only an existing cached list is edited; ids are compared as strings against each entry's
        // attachId, and the trimmed list goes back through cacheFpzsAttach, which drops the key if
        // nothing remains.
        if (!StringUtils.isEmpty(cacheStr)) {
            JSONArray attachCacheArray = JSONArray.parseArray(cacheStr);
            Iterator<Object> it = attachCacheArray.iterator();
            while (it.hasNext()) {
                JSONObject value = (JSONObject) it.next();
                if (attachIds.contains(value.getString("attachId"))) {
                    it.remove();
                }
            }
            cacheFpzsAttach(expenseId, entityId, resource, attachCacheArray);
        }

        // Link rows for this expense and these ids are deleted whether or not a cached list was
        // found.
        QFilter expesneFilter = new QFilter("expense_id", "=", expenseId);
        QFilter idFilter = new QFilter("attach_id", "in", attachIds);
        DeleteServiceHelper.delete("rim_attach_relation", new QFilter[]{expesneFilter, idFilter});
    }

    /**
     * 缓存附件列表，直接用JSONArray
     * 如果array为空，则删除该缓存
     */
    public void cacheFpzsAttach(String expenseId, String entityId, String resource, JSONArray array) {
        String key = getAttachKey(expenseId, entityId, resource);
        // A null or empty array removes the key instead of caching an empty list.
        if (CollectionUtils.isEmpty(array)) {
            CacheHelper.remove(key);
        } else {
            // One timestamp is taken per call and shared by every entry that has neither
            // createTime nor uploadDate.
            String dateStr = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
            for (int i = 0; i < array.size(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // An attachNo containing "_" without a saved original is copied to attachNo_1 and
                // suffixed with the entry index, e.g. at index 2 "F014_a" becomes "F014_a2"; the
                // attachNo_1 check keeps a later call from suffixing again.
                if (obj.getString("attachNo").contains("_") && obj.get("attachNo_1") == null) {
                    obj.put("attachNo_1", obj.getString("attachNo"));
                    obj.put("attachNo", obj.getString("attachNo") + i);
                    array.set(i, obj);
                }
                if (obj.get("createTime") == null) {
                    if (obj.getDate("uploadDate") != null) {
                        obj.put("createTime", DateUtils.format(obj.getDate("uploadDate"), "yyyy-MM-dd HH:mm:ss"));
                    } else {
                        obj.put("createTime", dateStr);
                    }
                    array.set(i, obj);
                }
            }
            // The whole array is stored as one JSON string with timeout 2*60*60 = 7200.
            CacheHelper.put(key, array.toJSONString(), 2 * 60 * 60);
        }
    }

}
