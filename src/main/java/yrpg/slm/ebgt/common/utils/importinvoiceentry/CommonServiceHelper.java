/*
 * Looks up expense-claim reference data. It finds the expense items tied to a bill type, after
 * mapping shared-service and mobile page numbers onto the base bill type number, and it finds a
 * person's id together with their main-post department.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang.StringUtils;

public class CommonServiceHelper {

    private static Log logger = LogFactory.getLog(CommonServiceHelper.class);

    /**
     * 根据单据类型获取关联的费用项目
     */
    public static List<Long> getRelatedExpenseItemByBillType(String billType) {
        List<Long> relatedExpenseItem = new ArrayList<>();

        logger.info("CommonServiceHelper.getRelatedExpenseItemByBillType.billType.arg = " + billType);
        if (StringUtils.isNotBlank(billType)) {
            // Any number containing ssc is normalised. Two shared-service names map to base
            // numbers that are not a plain suffix strip; the others lose _ssc, for example
            // er_tripreimbursebill_ssc gives er_tripreimbursebill. A blank type is queried as it
            // is.
            if (billType.indexOf("ssc") != -1) {
                if ("er_dailyreimbursebil_ssc".equals(billType)) {
                    billType = "er_dailyreimbursebill";
                } else if ("er_publicreimburse_ssc".equals(billType)) {
                    // Public
                    billType = "er_publicreimbursebill";
                } else {
                    billType = billType.replace("_ssc", "");
                }
            } else {
                if ("er_tripitem_edit_mb".equals(billType)) {
                    billType = "er_tripreimbursebill";
                }
            }

        }

        logger.info("CommonServiceHelper.getRelatedExpenseItemByBillType.billType.query = " + billType);
        QFilter filter = new QFilter("number", "=", billType);
        // Only the first matching bill type id is used. An unknown number gives an empty id list
        // and so an empty result.
        Map<Object, DynamicObject> billTypeMap = BusinessDataServiceHelper.loadFromCache("er_billtype", "id,number", new QFilter[]{filter});
        List<Long> billTypeIdList = new ArrayList<>();
        billTypeMap.keySet().forEach(key -> {
            Long fid = (Long) key;
            billTypeIdList.add(fid);
        });

        if (!billTypeIdList.isEmpty()) {
            QFilter typeFilter = new QFilter("billtype", "=", billTypeIdList.get(0));
            // Each er_expenseitembill row for that bill type adds its expenseitem id, and
            // duplicates are kept in the list.
            DynamicObject[] objects = QueryServiceHelper.query("er_expenseitembill", "expenseitem", new QFilter[]{typeFilter}).toArray(new DynamicObject[0]);
            DynamicObject[] copy = objects;
            int length = objects.length;
            for (int i = 0; i < length; i++) {
                DynamicObject obj = copy[i];
                Long expenseitemId = obj.getLong("expenseitem");
                relatedExpenseItem.add(expenseitemId);
            }
        }

        return relatedExpenseItem;
    }

    /**
     * 人员信息：人员档案的字段，"org" 为其主职部门（非兼职的任职部门）；人员不存在时返回 null
     */
    public static Map<String, Object> getUserMap(Long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user", "entryentity.dpt,entryentity.ispartjob");
        if (user == null) {
            return null;
        }
        Map<String, Object> userMap = new java.util.HashMap<>();
        userMap.put("id", user.getPkValue());
        // When several positions are not part-time, the last one in the entry list sets org; with
        // none, the map has no org key.
        for (DynamicObject position : user.getDynamicObjectCollection("entryentity")) {
            if (!position.getBoolean("ispartjob")) {
                userMap.put("org", position.getDynamicObject("dpt"));
            }
        }
        return userMap;
    }
}
