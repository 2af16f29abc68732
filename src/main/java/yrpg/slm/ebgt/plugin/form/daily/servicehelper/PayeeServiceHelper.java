package yrpg.slm.ebgt.plugin.form.daily.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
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
        return BusinessDataServiceHelper.loadSingle("er_payeer",
                "id,payer,payeraccount,payeraccount01,payeraccount02,payeraccountname,payerbank,currency,isdefault",
                new QFilter[]{new QFilter("payer", "=", payerId), new QFilter("isdefault", "=", true)});
    }
}
