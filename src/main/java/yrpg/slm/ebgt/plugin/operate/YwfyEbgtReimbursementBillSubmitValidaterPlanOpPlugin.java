/*
 * Blocks save-and-submit of a bill with saleteam number "01" when the bill is not flagged as
 * associated with a plan and any business-detail row's first actual cost element has one of four
 * listed numbers. The validator first collects the cost element numbers of all rows. It then
 * checks the plan flag and the list together, adding at most one error per bill.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/*****
 * @Description 核算单元为 01 且业务明细分录含指定实际成本要素1时，单据必须关联计划才允许提交。
 */
public class YwfyEbgtReimbursementBillSubmitValidaterPlanOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // All bill fields are requested so the plan flag, the saleteam and the entry cost elements
        // are available to the validator.
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @SuppressWarnings("unlikely-arg-type")
            @Override
            public void validate() {
                //操作标识
                String opKey = this.getOperateKey();
                // Other operation keys fall through without validation.
                switch (opKey) {
                    //保存并提交操作
                    case "savesubmit":
                        ExtendedDataEntity[] dataEntities = this.getDataEntities();
                        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                            //核算单元编码
                            String saleteamNum = dynamicObject.getString("yrpg_ebgt_saleteam.number");
                            //是否关联计划
                            Boolean isPlan = dynamicObject.getBoolean("yrpg_associate_plan");
                            if ("01".equals(saleteamNum)) {
                                //业务明细分录-实际成本要素1-FY020127,FY020102,FY020120,FY020122
                                List<String> costelementNumberList = new ArrayList<>();
                                // Rows without a cost element are skipped, so the list holds only
                                // real numbers and may repeat one when several rows share it.
                                DynamicObjectCollection yrpgEbgtAuthenticity = dynamicObject.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                                for (DynamicObject auth : yrpgEbgtAuthenticity) {
                                    DynamicObject ebgtRealcostelem1 = auth.getDynamicObject("yrpg_ebgt_realcostelem1");
                                    if (ebgtRealcostelem1 != null) {
                                        costelementNumberList.add(ebgtRealcostelem1.getString("number"));
                                    }
                                }
                                // For example, two rows both with FY020102 and the flag false give
                                // a single error for the bill. The same rows with the flag true,
                                // or rows whose numbers are all outside the four, give none.
                                if (!isPlan && (
                                        costelementNumberList.contains("FY020127") ||
                                                costelementNumberList.contains("FY020102") ||
                                                costelementNumberList.contains("FY020120") ||
                                                costelementNumberList.contains("FY020122")
                                )) {
                                    //如果费用分录（业务明细分录中）实际成本要素1 存在 "交通费（FY020120），差旅费（FY020122），营销费（FY020127），临床费（FY020102）"
                                    //之一的 ,医院队伍必须关联计划
                                    this.addErrorMessage(extendedDataEntity, "医院队伍，运营费必须关联计划!");
                                }
                            }
                        }

                        // The break ends the savesubmit case after every data entity has been
                        // checked.
                        break;
                }
            }
        });
    }
}
