/*
 * Blocks submission of a bill whose period precedes the current period of an enabled month-end
 * closing plan that covers the bill's org. Plans are found through their related entries naming
 * this bill's entity type, and those entries' period and org tags say which bill fields to read.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.common.utils.CommonUtils;

/**
 * @describe: 通用提交
 */
public class CommonBillSubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        String billEntityTypename = billEntityType.getName();// 当前实体标识
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(CommonUtils.getAllFieldSet(billEntityTypename));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();

        // The whole batch is checked using the first bill's entity type, so the batch must be
        // non-empty and all of one type.
        String dataEntityType = bills[0].getDataEntityType().getName();
        String periodtag = "";
        String orgtag = "";

        QFilter qFilter = new QFilter("yrpg_relatedentryentity.yrpg_checkbill.number", QCP.equals, dataEntityType);
        qFilter.and("enable", QCP.equals, "1");
        DynamicObject[] closingendmonths = BusinessDataServiceHelper.load("yrpg_ebgt_closingendmonth", "yrpg_useorg,yrpg_nowperiod,yrpg_relatedentryentity.yrpg_checkbill,yrpg_relatedentryentity.yrpg_orgtag,yrpg_relatedentryentity.yrpg_periodtag", new QFilter[]{qFilter});
        if (closingendmonths.length > 0) {//启用的月末关账方案，存在
            DynamicObjectCollection relatedentryentity = closingendmonths[0].getDynamicObjectCollection("yrpg_relatedentryentity");
            if (relatedentryentity.size() > 0) {
                // Tags come only from the first plan; if several of its entries name this type,
                // the last one wins.
                for (DynamicObject relatedentry : relatedentryentity) {
                    if (relatedentry.getDynamicObject("yrpg_checkbill").getString("number").equals(dataEntityType)) {
                        periodtag = relatedentry.getString("yrpg_periodtag");//期间tag
                        orgtag = relatedentry.getString("yrpg_orgtag");//组织tag
                    }
                }
                // Keyed by use-org id over all loaded plans; two plans with the same use org make
                // toMap throw IllegalStateException.
                Map<Object, DynamicObject> resultMap = Arrays.stream(closingendmonths).collect(Collectors.toMap(x -> x.getDynamicObject("yrpg_useorg").get("id"), y -> y.getDynamicObject("yrpg_nowperiod")));

                for (DynamicObject bill : bills) {
                    DynamicObject billperiod = bill.getDynamicObject(periodtag);
                    String billperiodnumber = billperiod.getString("number");//页面选择的期间号
                    // Bills whose org has no enabled plan pass without a check.
                    if (resultMap.containsKey(bill.getDynamicObject(orgtag).get("id"))) {
                        DynamicObject nowperiod = resultMap.get(bill.getDynamicObject(orgtag).get("id"));
                        String nowperiodnumber = nowperiod.getString("number");//当前期间号
                        // Period numbers are compared as strings character by character, e.g.
                        // '2024-03' against a current '2024-04' is negative and blocks the submit,
                        // while equal or later numbers pass.
                        if (billperiodnumber.compareTo(nowperiodnumber) < 0) {//期间小于月末关账记录表中每个使用组织对应试点的当前期间
                            // Throwing aborts the whole batch, not just this bill.
                            throw new KDBizException("单据期间小于月末关账当前期间，不允许提交！");
                        }
                    }
                }
            }
        }
    }
}
