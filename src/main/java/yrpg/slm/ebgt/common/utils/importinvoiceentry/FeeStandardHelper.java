/*
 * Loads the single er_bizitemsetting record whose business item number matches, fetching only its
 * id, business item and entry expense items. It returns null when no record matches.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 费用标准：业务事项的设置（可用的费用项目范围）
 */
public class FeeStandardHelper {

    /**
     * 按业务事项编码查询其设置，没有设置时返回null
     */
    public static DynamicObject queryBizItem(String bizItemNumber) {
        return BusinessDataServiceHelper.loadSingle("er_bizitemsetting", "id,bizitem,entryentity.expenseitem",
                new QFilter[]{new QFilter("bizitem.number", "=", bizItemNumber)});
    }
}
