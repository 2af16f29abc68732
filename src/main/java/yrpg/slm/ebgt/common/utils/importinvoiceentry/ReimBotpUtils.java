/*
 * Queries er_expenseitemedit for the ids of rows with enable equal to "1" and returns them as a
 * set. Each call runs a fresh query with no caching, and an empty result gives an empty set.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报销单可用的费用项目
 */
public class ReimBotpUtils {

    /**
     * 单据可用的费用项目id：已启用的费用项目
     */
    public static Set<Object> getAllowUseItemsId(String entryName, Long costDeptId, Long orgId) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject item : QueryServiceHelper.query("er_expenseitemedit", "id",
                new QFilter[]{new QFilter("enable", "=", "1")})) {
            ids.add(item.get("id"));
        }
        return ids;
    }
}
