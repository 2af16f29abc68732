/*
 * On submit, blocks bills of sales team "01" that leave "associate plan" unchecked while any
 * business row uses one of four listed cost element numbers. The cost element numbers of all
 * business rows are gathered first and tested once, so at most one error is raised per bill.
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

/**
 * 提交时校验：医院队伍（销售团队编码01）未勾选"关联计划"，
 * 且业务明细行的费用科目包含运营费相关科目时，不允许提交。
 */

public class EbgtReimbursementBillSubmitValidaterPlanOpPlugin extends AbstractOperationServicePlugIn {
	// 通过重写事件onPreparePropertys，新增需使用字段的属性加载
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
	}
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator(){

			@Override
			public void validate() {
				String opKey = getOperateKey();
				switch (opKey) {
				case "submit":

					ExtendedDataEntity[] dataEntities = getDataEntities();
					for (ExtendedDataEntity extendedDataEntity : dataEntities) {
						DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
						String saleteamNum = dynamicObject.getString("yrpg_ebgt_saleteam.number");
						Boolean isPlan = dynamicObject.getBoolean("yrpg_associate_plan");
						// Only this team number is checked; for any other team the plan flag is
						// read but has no effect.
						if ("01".equals(saleteamNum)) {
							List<String> costelementNumberList = new ArrayList<String>();

							//业务明细行
							DynamicObjectCollection yrpgEbgtAuthenticity = dynamicObject.getDynamicObjectCollection("yrpg_ebgt_authenticity");
							// Rows with no cost element are skipped, so they can never trigger the
							// error.
							for (DynamicObject auth : yrpgEbgtAuthenticity) {
								DynamicObject ebgtRealcostelem1 = auth.getDynamicObject("yrpg_ebgt_realcostelem1");
								if (ebgtRealcostelem1 != null) {
									costelementNumberList.add(ebgtRealcostelem1.getString("number"));
								}
							}
							//未勾选关联计划且明细行费用科目包含运营费科目时提示
							if (!isPlan && (costelementNumberList.contains("FY020127") ||
											costelementNumberList.contains("FY020102") ||
											costelementNumberList.contains("FY020120") ||
											costelementNumberList.contains("FY020122"))) {
								// One message per bill, no matter how many rows use the listed
								// elements.
								this.addErrorMessage(extendedDataEntity, "医院队伍，运营费必须关联计划!");
							}
						}
					}
					break;

				default:
					break;
				}

			}});
	}

}
