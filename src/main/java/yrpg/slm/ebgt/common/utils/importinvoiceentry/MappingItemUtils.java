/*
 * Loads expense mapping records from "er_rel_expense_ratetype" that match a bill type, status "C",
 * enable "1" and the organization's base data scope, and logs the query and its result. The
 * three-argument overload calls the four-argument one with a null extra filter.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class MappingItemUtils {

    private static final Log log = LogFactory.getLog(MappingItemUtils.class);

    public static List<DynamicObject> getAvailableMapping(MappingItemWithOrgInvoiceServiceImp.BillType itemType,
                                                          Long orgId,
                                                          String selectFields) {
        return getAvailableMapping(itemType, orgId, selectFields, (QFilter) null);
    }

    /**
     * 获取可用的费用映射数据
     *
     * @param itemType     费用映射类型
     * @param orgId        当前组织内码
     * @param selectFields 查询字段
     * @param filter       查询条件
     * @return 费用映射对象集合
     */
    public static List<DynamicObject> getAvailableMapping(MappingItemWithOrgInvoiceServiceImp.BillType itemType,
                                                          Long orgId,
                                                          String selectFields,
                                                          QFilter filter) {
        String type = itemType.getType();
        // Binds billtype to itemType.getType(), status to "C" and enable to "1", in that order.
        QFilter queryFilter = QFilter.of("billtype=? and status=? and enable=?", type, "C", "1");
        // 按组织过滤可用的基础资料
        queryFilter.and(BaseDataServiceHelper.getBaseDataFilter("er_rel_expense_ratetype", orgId));
        // The caller's extra filter is ANDed into the same QFilter, which is also the object
        // logged below.
        queryFilter.and(filter);
        // Rows are returned sorted by ctrlstrategy, highest first.
        String order = "ctrlstrategy desc";
        DynamicObject[] entryArray = BusinessDataServiceHelper.load("er_rel_expense_ratetype", selectFields, new QFilter[]{queryFilter}, order);

        String format = ResManager.loadKDString("当前获取映射信息的公司id : %1$s， 当前查询语句条件：%2$s ， 查询结果： %3$s", "MappingItemUtils_1", "fi-er-business");
        // Arrays.asList returns a fixed-size list backed by the loaded array, so callers cannot
        // add or remove elements.
        List<DynamicObject> result = Arrays.asList(entryArray);
        // The org id, the combined filter and the whole result list are written into the localized
        // format string at info level.
        log.info(String.format(format, orgId, queryFilter, result));
        return result;
    }

}
