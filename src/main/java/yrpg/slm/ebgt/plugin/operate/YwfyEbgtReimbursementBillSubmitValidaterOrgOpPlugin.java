/*
 * Rejects save-and-submit on bills whose saleteam number is "01" when a business-detail row's cost
 * department lies outside the header cost company. The validator reloads the company from bos_org
 * and takes the full name from its structure row whose view number is "01". It does the same for
 * each row's department through CommonUtils. A row is accepted only when the department's full
 * name contains the company's full name. onPreparePropertys requests every bill field beforehand,
 * so the entry collection and these references can be read during validation.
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
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.common.utils.CommonUtils;

/*****
 * @Description  业务明细分录中的费用承担部门须在单头费用承担公司的组织范围内（公司本身及其下级组织，按组织全称判断）才允许提交，否则不允许提交。
 */
public class YwfyEbgtReimbursementBillSubmitValidaterOrgOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Requests every bill field so the validator can read the saleteam number, the cost
        // company and the entry rows without loading the bill again.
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
                // Only the savesubmit key is handled, and any other operation passes through with
                // no checks.
                switch (opKey) {
                    //保存并提交操作
                    case "savesubmit":
                        ExtendedDataEntity[] dataEntities = this.getDataEntities();
                        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
                            //核算单元编码
                            String saleteamNum = dynamicObject.getString("yrpg_ebgt_saleteam.number");
                            // Putting the constant first in equals means a null number skips the
                            // bill instead of throwing.
                            if ("01".equals(saleteamNum)) {
                                //费用承担公司
                                DynamicObject company = dynamicObject.getDynamicObject("yrpg_costcompany");
                                if (company != null) {
                                    String companyLongName = "";
                                    // The header reference is replaced by a full bos_org record
                                    // because its structure collection is needed; only the id is
                                    // taken from the bill.
                                    company = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter[]{new QFilter("id", "=", company.getLong("id"))});
                                    DynamicObjectCollection structures = company.getDynamicObjectCollection("structure");
                                    Iterator iterator = structures.iterator();
                                    while (iterator.hasNext()) {
                                        DynamicObject structure = (DynamicObject) iterator.next();
                                        // The first structure row with view number "01" supplies
                                        // the full name, and if no row matches, companyLongName
                                        // stays empty.
                                        if ("01".equals(structure.getDynamicObject("view").getString("number"))) {
                                            companyLongName = structure.getString("fullname");
                                            break;
                                        }
                                    }
                                    DynamicObjectCollection authenticitys = dynamicObject.getDynamicObjectCollection("yrpg_ebgt_authenticity");
                                    // An index-based loop lets the error text report a 1-based row
                                    // number; for example, i = 2 is reported as row 3.
                                    for (int i = 0; i < authenticitys.size(); i++) {
                                        DynamicObject dept = authenticitys.get(i).getDynamicObject("yrpg_ebgt_reentrycostdep");
                                        if (dept != null) {
                                            QFilter qFilter = new QFilter("id", "=", dept.getLong("id"));
                                            // Each department is loaded by id through CommonUtils,
                                            // once for every row that has a department.
                                            DynamicObject bosOrg = CommonUtils.getDynamicObjectByMultiCondition("bos_org", qFilter);
                                            DynamicObjectCollection deptstructures = bosOrg.getDynamicObjectCollection("structure");
                                            String deptLongName = "";
                                            Iterator iteratordept = deptstructures.iterator();
                                            while (iteratordept.hasNext()) {
                                                DynamicObject structuredept = (DynamicObject) iteratordept.next();
                                                if ("01".equals(structuredept.getDynamicObject("view").getString("number"))) {
                                                    deptLongName = structuredept.getString("fullname");
                                                    break;
                                                }
                                            }
                                            // This is a substring test on full names: a department
                                            // whose full name is the company's full name with its
                                            // own segment appended contains it and passes, while a
                                            // department under another company does not.
                                            if (deptLongName.contains(companyLongName)) {
                                                continue;
                                            } else {
                                                // Errors are attached per row, so one bill can
                                                // collect several messages, one for each failing
                                                // department.
                                                this.addErrorMessage(extendedDataEntity, "业务明细分录第" + (i + 1) + "行的费用承担部门不是单头费用承担公司的下级,不允许提交！");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        break;
                }
            }
        });
    }
}
