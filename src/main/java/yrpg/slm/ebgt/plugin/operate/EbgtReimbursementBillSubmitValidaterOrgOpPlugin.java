/*
 * On submit, checks that for bills of sales team "01", each business row's cost-bearing department
 * falls under the header cost company. Both the company and each department are reloaded from
 * bos_org. Their full names are then taken from the structure row whose view number is "01". A
 * department passes when its full name contains the company's full name as a substring. Rows
 * without a department, and bills without a company, are skipped.
 */
package yrpg.slm.ebgt.plugin.operate;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yrpg.slm.ebgt.common.utils.CommonUtils;

/**
 * 提交时校验：
 * 根据单头费用承担公司匹配业务明细中的费用承担部门,如果费用承担部门不为单头费用公司下级部门,则需要提示
 */

public class EbgtReimbursementBillSubmitValidaterOrgOpPlugin extends AbstractOperationServicePlugIn {
	// 通过重写事件onPreparePropertys，新增需使用字段的属性加载
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads all bill fields so that the header and entry references read in validate are
		// filled.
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
						// The company and department check applies only to this sales team number;
						// other bills pass unchecked.
						if ("01".equals(saleteamNum)) {
							DynamicObject company = dynamicObject.getDynamicObject("yrpg_costcompany");
							if (company != null) {
								String companyLongName = "";
								// The header reference is reloaded as a full bos_org record so
								// that its structure entry, which carries the full names, is
								// available.
								company = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[] { new QFilter("id", "=", company.getLong("id")) });
								// 获取组织结构的长名称
								DynamicObjectCollection structures = company.getDynamicObjectCollection("structure");
								for (Iterator iterator = structures.iterator();iterator.hasNext();) {
									DynamicObject structure = (DynamicObject) iterator.next();
									// Only the view numbered "01" supplies the name. If no
									// structure row matches, companyLongName stays at its initial
									// value.
									if ("01".equals(structure.getDynamicObject("view").getString("number"))) {
										companyLongName = structure.getString("fullname");
										break;
									}
								}
								//业务明细行
								DynamicObjectCollection authenticitys = dynamicObject.getDynamicObjectCollection("yrpg_ebgt_authenticity");
								for (int i = 0; i < authenticitys.size(); i++) {
									DynamicObject idynamicObject = authenticitys.get(i);
									DynamicObject dept = idynamicObject.getDynamicObject("yrpg_ebgt_reentrycostdep");
									if (dept != null) {
										QFilter qFilter = new QFilter("id", "=", dept.getLong("id"));
										// Each department is fetched by id through the shared
										// helper, and its full name is read from its view "01" in
										// the same way as the company's.
										DynamicObject bosOrg = CommonUtils.getDynamicObjectByMultiCondition("bos_org", qFilter);
										DynamicObjectCollection deptstructures = bosOrg.getDynamicObjectCollection("structure");
										Iterator iteratordept = deptstructures.iterator();
										String deptLongName = "";
										while (iteratordept.hasNext()) {
											DynamicObject structuredept = (DynamicObject) iteratordept.next();
											if ("01".equals(structuredept.getDynamicObject("view").getString("number"))) {
												deptLongName = structuredept.getString("fullname");
												break;
											}
										}
										// Containment serves as the hierarchy test: a department
										// whose full name is the company's full name plus its own
										// trailing segments passes, while one under a different
										// company's path fails.
										if (!deptLongName.contains(companyLongName)) {
											addErrorMessage(extendedDataEntity, "业务明细分录第" + (i + 1) + "行的费用承担部门不是单头费用承担公司的下级,不允许提交！");
										}
									}

								}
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
