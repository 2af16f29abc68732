/*
 * Fills the yrpg_ebgt_authenticity entry of converted reimbursement bills from their source rows.
 * afterBuildQueryParemeter adds the source fields to the conversion query. afterConvert then reads
 * those fields from each source row through getFldProperties and builds one new entry row per
 * source row. Reference fields are resolved to full objects through getBill. The amount fields get
 * the remaining budget, and the relocated fields are copied unchanged.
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

public class OtherBillToExpenseReimbursementConvertPlugin extends AbstractConvertPlugIn implements Plugin {
    /**
     * Entity key used to select the converted target bills; entry rows are added only to entities
     * of this type.
     */
    private static final String REIMBURSEBILL = "yrpg_ebgt_reimbursement";// 报销单

    /**
     * Adds to the source query each field that afterConvert reads through getFldProperties,
     * including the relocated fields listed last.
     */
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField("yrpg_ebgt_person");//人
        e.addSrcField("yrpg_ebgt_realcostelem1");//费用类型
        e.addSrcField("yrpg_commerce_course");//归属科目
        e.addSrcField("yrpg_ebgt_realclient");//客户
        e.addSrcField("yrpg_ebgt_realproducts");//商品
        e.addSrcField("yrpg_ebgt_realexpamount");//复议总预算
        e.addSrcField("yrpg_ebgt_busiperiod");//分摊期间
        e.addSrcField("yrpg_ebgt_realfinamount");//复议已报销金额
        e.addSrcField("yrpg_ebgt_bxonway");//复议已报销在途金额

        // 搬迁字段
        e.addSrcField("yrpg_clientdw");//客户单位
        e.addSrcField("yrpg_clientdzw");//客户对照组
        e.addSrcField("yrpg_ebgt_realhappendate");//实际发生日期
        e.addSrcField("yrpg_lineremark");//分录备注
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(REIMBURSEBILL);
        for(ExtendedDataEntity billDataEntity:billDataEntitys){
            // ConvertSource holds the source rows merged into this target bill. Each of them
            // produces exactly one authenticity entry row.
            List<DynamicObject> sourceRows = (List<DynamicObject>)billDataEntity.getValue("ConvertSource");
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            DynamicObjectCollection loauthenticity = dataEntity.getDynamicObjectCollection("yrpg_ebgt_authenticity");
            // With no source rows, the bill's entry is left as it was.
            if(sourceRows.size() > 0){
                for (DynamicObject row : sourceRows) {
                    // The row is created from the entry's own type so that it can be added to that
                    // collection.
                    DynamicObject loauthRow=new DynamicObject(loauthenticity.getDynamicObjectType());

                    // The source value is used as the primary key for loading the referenced
                    // object of the given entity, and the loaded object is stored on the row.
                    loauthRow.set("yrpg_ebgt_person", getBill(e.getFldProperties().get("yrpg_ebgt_person").getValue(row), "bos_user"));//人员-人员带员工信息

                    loauthRow.set("yrpg_ebgt_realcostelem1",
                            getBill(e.getFldProperties().get("yrpg_ebgt_realcostelem1").getValue(row), "yrpg_ebgt_costelement"));//费用类型-费用明细

                    loauthRow.set("yrpg_commerce_course",
                            getBill(e.getFldProperties().get("yrpg_commerce_course").getValue(row), "yrpg_ebgt_accounton"));//归属科目-归属费用科目

                    loauthRow.set("yrpg_ebgt_realclient",
                            getBill(e.getFldProperties().get("yrpg_ebgt_realclient").getValue(row), "rm_mkt_custom"));//客户-销售客户

                    loauthRow.set("yrpg_ebgt_realproducts",
                            getBill(e.getFldProperties().get("yrpg_ebgt_realproducts").getValue(row), "rm_mkt_goods"));//商品-商品

                    BigDecimal zyszj = (BigDecimal) e.getFldProperties().get("yrpg_ebgt_realexpamount").getValue(row); //复议总预算
                    BigDecimal yybxje = (BigDecimal)e.getFldProperties().get("yrpg_ebgt_realfinamount").getValue(row); // 已报销金额
                    BigDecimal yybxzt = (BigDecimal)e.getFldProperties().get("yrpg_ebgt_bxonway").getValue(row); // 已报销在途
                    // Remaining amount, e.g. a total of 1000 with 300 reimbursed and 200 in
                    // transit gives 1000 - 300 - 200 = 500. The next line stores the same value as
                    // the approved amount.
                    loauthRow.set("yrpg_ebgt_realexpamount", zyszj.subtract(yybxje).subtract(yybxzt)); //复议金额 = 复议预算总计 - 已报销金额 - 已报销在途
                    loauthRow.set("yrpg_ebgt_realexattot", zyszj.subtract(yybxje).subtract(yybxzt)); //复议核定金额

                    loauthRow.set("yrpg_ebgt_busiperiod",
                            getBill(e.getFldProperties().get("yrpg_ebgt_busiperiod").getValue(row), "bd_period"));//分摊期间-期间

                    // Every generated row is marked with this flag.
                    loauthRow.set("yrpg_sfglwb", true);//是否关联外部

                    // 搬迁字段
                    loauthRow.set("yrpg_clientdw"    ,e.getFldProperties().get("yrpg_clientdw").getValue(row));            //客户单位
                    loauthRow.set("yrpg_clientdzw"   ,e.getFldProperties().get("yrpg_clientdzw").getValue(row));            //客户对照组
                    loauthRow.set("yrpg_ebgt_realhappendate"   ,e.getFldProperties().get("yrpg_ebgt_realhappendate").getValue(row));            //实际发生日期
                    loauthRow.set("yrpg_lineremark"   ,e.getFldProperties().get("yrpg_lineremark").getValue(row));

                    loauthenticity.add(loauthRow);
                }
            }
        }
    }

    /**
     * Loads one object of entity billKey by primary key through the cached single-object load.
     */
    private DynamicObject getBill(Object id,String billKey){
        return BusinessDataServiceHelper.loadSingleFromCache(id, billKey);
    }
}
