/*
 * Builds the yrpg_ebgt_authenticity entry rows of converted reimbursement bills from source
 * application rows. afterBuildQueryParemeter adds the source fields to the query, and afterConvert
 * turns each ConvertSource row into one entry row. The source keys differ from the target keys
 * (for example, yrpg_ebgt_expense becomes yrpg_ebgt_realcostelem1). References are resolved
 * through getBill, and the amounts receive what is left of the requested budget.
 */
package yrpg.slm.ebgt.plugin.other;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class OtherExpToExpenseReimbursementConvertPlugin extends AbstractConvertPlugIn implements Plugin {
    /**
     * Entity key used to pick the converted target bills that receive the new entry rows.
     */
    private static final String REIMBURSEBILL = "yrpg_ebgt_reimbursement";// 报销单
    // 获取上下文信息
    private void getContext(){
        this.getSrcMainType();
        this.getTgtMainType();
        this.getRule();
        this.getOpType();
    }

    /**
     * Registers every source field that afterConvert reads through getFldProperties; the
     * target-side keys differ, so the mapping happens in afterConvert.
     */
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField("yrpg_ebgt_person");//人
        e.addSrcField("yrpg_ebgt_expense");//费用类型
        e.addSrcField("yrpg_commerce_course");//归属科目
        e.addSrcField("yrpg_ebgt_cust");//客户
        e.addSrcField("yrpg_goods");//商品
        e.addSrcField("yrpg_ebgt_planamount");//申请总预算
        e.addSrcField("yrpg_ebgt_hperiod");//分摊期间
        e.addSrcField("yrpg_ebgt_applyamount");//申请已申请金额
        e.addSrcField("yrpg_ebgt_wbonway");//申请已申请在途金额
        e.addSrcField("yrpg_ebgt_bxonway");//申请已报销在途金额
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(REIMBURSEBILL);
        for(ExtendedDataEntity billDataEntity:billDataEntitys){
            // Each source row merged into this target bill yields one authenticity entry row.
            List<DynamicObject> sourceRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            DynamicObjectCollection loauthenticity = dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");
            // When there are no source rows, nothing is added to the entry.
            if(sourceRows.size() > 0){
                for (DynamicObject row : sourceRows) {
                    DynamicObject loauthRow=new DynamicObject(loauthenticity.getDynamicObjectType());
                    loauthRow.set("yrpg_ebgt_person", getBill(e.getFldProperties().get("yrpg_ebgt_person").getValue(row), "bos_user"));//人员-人员带员工信息

                    // The source expense type is stored as the cost element on the target row.
                    loauthRow.set("yrpg_ebgt_realcostelem1",
                            getBill(e.getFldProperties().get("yrpg_ebgt_expense").getValue(row), "yrpg_ebgt_costelement"));//费用类型-费用明细

                    loauthRow.set("yrpg_commerce_course",
                            getBill(e.getFldProperties().get("yrpg_commerce_course").getValue(row), "yrpg_ebgt_accounton"));//归属科目-归属费用科目

                    loauthRow.set("yrpg_ebgt_realclient",
                            getBill(e.getFldProperties().get("yrpg_ebgt_cust").getValue(row), "rm_mkt_custom"));//客户-销售客户

                    loauthRow.set("yrpg_ebgt_realproducts",
                            getBill(e.getFldProperties().get("yrpg_goods").getValue(row), "rm_mkt_goods"));//商品-商品

                    BigDecimal sqzys = (BigDecimal)e.getFldProperties().get("yrpg_ebgt_planamount").getValue(row); //申请预算总计
                    BigDecimal yjsqje = (BigDecimal)e.getFldProperties().get("yrpg_ebgt_applyamount").getValue(row); // 已申请金额
                    BigDecimal yzt = (BigDecimal)e.getFldProperties().get("yrpg_ebgt_wbonway").getValue(row); // 已申请在途
                    BigDecimal ybxzt = (BigDecimal)e.getFldProperties().get("yrpg_ebgt_bxonway").getValue(row); // 已报销在途
                    // Remaining requested amount, e.g. 1000 requested, 200 already applied, 100
                    // applied in transit and 50 reimbursed in transit gives 1000 - 200 - 100 - 50
                    // = 650. The same value is written to both amount fields.
                    loauthRow.set("yrpg_ebgt_realexpamount", sqzys.subtract(yjsqje).subtract(yzt).subtract(ybxzt)); //复议金额 = 申请预算 - 已申请金额 - 已申请在途 - 已报销在途
                    loauthRow.set("yrpg_ebgt_realexattot", sqzys.subtract(yjsqje).subtract(yzt).subtract(ybxzt)); //实际审核已核金额

                    loauthRow.set("yrpg_ebgt_busiperiod",
                            getBill(e.getFldProperties().get("yrpg_ebgt_hperiod").getValue(row), "bd_period"));//分摊期间-期间

                    // Every row built here is flagged as linked to an application.
                    loauthRow.set("yrpg_mxsfgljh", true);//是否关联申请单

                    loauthenticity.add(loauthRow);
                }
            }
        }
    }

    /**
     * Loads a single object of entity billKey by primary key through the cached load.
     */
    private DynamicObject getBill(Object id,String billKey){
        return BusinessDataServiceHelper.loadSingleFromCache(id, billKey);
    }
}
