package yrpg.slm.ebgt.plugin.form.daily.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 个人收款信息服务
 */
public class PayeeServiceHelper {

    /**
     * 获取人员的默认收款信息
     *
     * @param userId 人员id
     * @return 默认的个人收款信息，没有维护时为null
     */
    public static DynamicObject getDefaultAccount(Long userId) {
        QFilter payerFilter = new QFilter("payer", "=", userId);
        QFilter defaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
        return BusinessDataServiceHelper.loadSingle("er_payeer", "payer,payeraccount,payerbank,currency,isdefault",
                new QFilter[]{payerFilter, defaultFilter});
    }
}
