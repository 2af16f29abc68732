/*
 * Turns expense plan rows into detail rows of the yrpg_ebgt_application bills created from them.
 * afterBuildQueryParemeter adds the plan fields to the source query, and afterConvert reads them
 * from each source row through the event's field property map. For every source row merged into a
 * target bill, one row is appended to yrpg_ebgt_authenticity. That row holds references reloaded
 * by id and the plan amount still free to apply.
 */
package yrpg.slm.ebgt.plugin.other;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 费用计划单推式生成申请单插件
 *
 */
public class ExpensePlanToApplicationConvertPlugin extends AbstractConvertPlugIn implements Plugin {
    private static final String APPLICATIONBILL = "yrpg_ebgt_application";

    /**
     * 获取转换上下文信息：源单、目标单、转换规则、操作类型
     */
    private void getContext() {
        getSrcMainType();
        getTgtMainType();
        getRule();
        getOpType();
    }

    /**
     * Every source field that afterConvert reads through e.getFldProperties() is listed here.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        //插件自定义参数
        e.addSrcField("yrpg_ebgt_person");//申请人
        e.addSrcField("yrpg_ebgt_expense");//费用要素
        e.addSrcField("yrpg_commerce_course");//科目
        e.addSrcField("yrpg_ebgt_cust");//客户
        e.addSrcField("yrpg_goods");//产品
        e.addSrcField("yrpg_ebgt_planamount");//计划费用
        e.addSrcField("yrpg_ebgt_hperiod");//费用期间
        e.addSrcField("yrpg_ebgt_applyamount");//费用已申请
        e.addSrcField("yrpg_ebgt_wbonway");//委外在途金额
        e.addSrcField("yrpg_ebgt_bxonway");//费用报销在途金额


    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);

        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(APPLICATIONBILL);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            // ConvertSource holds the source plan rows merged into this target, and each of them
            // becomes its own detail row.
            List<DynamicObject> sourceRows = (List) billDataEntity.getValue("ConvertSource");
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            DynamicObjectCollection loauthenticity = dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");
            if (sourceRows.size() > 0) {
                for (DynamicObject row : sourceRows) {
                    DynamicObject loauthRow = new DynamicObject(loauthenticity.getDynamicObjectType());
                    // Reference fields come back from the row as ids, and getBill loads each one
                    // as a full object of the named entity.
                    loauthRow.set("yrpg_ebgt_person", getBill(e.getFldProperties().get("yrpg_ebgt_person").getValue(row), "bos_user"));
                    loauthRow.set("yrpg_ebgt_realcostelem1", getBill(e.getFldProperties().get("yrpg_ebgt_expense").getValue(row), "yrpg_ebgt_costelement"));
                    loauthRow.set("yrpg_commerce_course", getBill(e.getFldProperties().get("yrpg_commerce_course").getValue(row), "yrpg_ebgt_accounton"));
                    loauthRow.set("yrpg_ebgt_realclient", getBill(e.getFldProperties().get("yrpg_ebgt_cust").getValue(row), "rm_mkt_custom"));
                    loauthRow.set("yrpg_ebgt_realproducts", getBill(e.getFldProperties().get("yrpg_goods").getValue(row), "rm_mkt_goods"));
                    // All four amounts must be present, since subtract is called on each of them.
                    BigDecimal planAmount = (BigDecimal) e.getFldProperties().get("yrpg_ebgt_planamount").getValue(row);
                    BigDecimal applyAmount = (BigDecimal) e.getFldProperties().get("yrpg_ebgt_applyamount").getValue(row);
                    BigDecimal wbAmount = (BigDecimal) e.getFldProperties().get("yrpg_ebgt_wbonway").getValue(row);
                    BigDecimal bxAmount = (BigDecimal) e.getFldProperties().get("yrpg_ebgt_bxonway").getValue(row);
                    // Remaining amount = plan − applied − outsourcing in transit − reimbursement
                    // in transit. For example, 1000 − 300 − 100 − 50 gives 550, and the result
                    // goes negative when the commitments exceed the plan.
                    loauthRow.set("yrpg_ebgt_realexpamount",
                            planAmount.subtract(applyAmount).subtract(wbAmount).subtract(bxAmount));
                    loauthRow.set("yrpg_ebgt_busiperiod", getBill(e.getFldProperties().get("yrpg_ebgt_hperiod").getValue(row), "bd_period"));
                    // Every new row starts with status A and yrpg_mxsfgljh set to true.
                    loauthRow.set("yrpg_billstatusfield", "A");
                    loauthRow.set("yrpg_mxsfgljh", true);
                    loauthenticity.add(loauthRow);
                }
            }
        }
    }

    /**
     * Loads one entity by primary key through the platform cache, using the entity key passed in
     * by the caller.
     */
    private DynamicObject getBill(Object id, String billKey) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, billKey);
    }
}
