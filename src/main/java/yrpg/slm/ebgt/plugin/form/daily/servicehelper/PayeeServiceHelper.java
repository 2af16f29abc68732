/*
 * Reads a person's default payee account from er_payeer. It also clears payee archive references
 * from the rows of the yrpg_accountentry entry whose payee type is other. Both methods work
 * through platform helpers, with no state of their own.
 */
package yrpg.slm.ebgt.plugin.form.daily.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收款人信息服务
 */
public class PayeeServiceHelper {

    /**
     * 获取人员的默认收款账户（er_payeer 中收款人为该人员且为默认的记录），没有时返回 null
     */
    public static DynamicObject getDefaultAccount(Long payerId) {
        // Both filters must match, and only the listed fields are selected, so any other field a
        // caller needs has to be added to this list.
        return BusinessDataServiceHelper.loadSingle("er_payeer",
                "id,payer,payeraccount,payeraccount01,payeraccount02,payeraccountname,payerbank,currency,isdefault",
                new QFilter[]{new QFilter("payer", "=", payerId), new QFilter("isdefault", "=", true)});
    }

    /**
     * 收款人为"其他"时，收款信息不再受收款人档案限制：清空收款信息分录各行引用的收款人档案（个人、供应商、客户、内部公司）
     */
    public static void clearLimitInfo(IDataModel model) {
        int count = model.getEntryRowCount("yrpg_accountentry");
        for (int row = 0; row < count; row++) {
            // The constant is compared first, so a row with no payee type is skipped without
            // error.
            if ("other".equals(model.getValue("payertype", row))) {
                for (String field : new String[]{"payer", "supplier", "customer", "casorg"}) {
                    // findProperty looks at the bill's type, so a field the bill lacks is passed
                    // over instead of being set.
                    if (model.getDataEntityType().findProperty(field) != null) {
                        model.setValue(field, null, row);
                    }
                }
            }
        }
    }
}
