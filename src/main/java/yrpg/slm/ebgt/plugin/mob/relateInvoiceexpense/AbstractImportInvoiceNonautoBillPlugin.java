/*
 * Base for invoice-import bill plugins that do not map invoices automatically. showInvoiceList
 * does nothing, getTaxRegNum and getSelectedItems return null, and isUseExpenseDate returns false.
 * getCompany resolves the bill's company from whichever model defines the field.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.AbstractImportInvoiceBillPlugin;

public abstract class AbstractImportInvoiceNonautoBillPlugin extends AbstractImportInvoiceBillPlugin {

    @Override
    public void showInvoiceList(List<String> serialNos) {

    }

    @Override
    public String getTaxRegNum() {
        return null;
    }

    @Override
    protected boolean isUseExpenseDate() {
        return false;
    }

    /**
     * 获取当前单据的公司，本页面模型没有该字段时取扩展视图模型中的值。
     */
    @Override
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        IDataModel model = getView().getModel();
        DynamicObject company = null;
        if (model.getProperty("company") != null) {
            company = (DynamicObject) model.getValue("company");
        } else {
            // Only the extension model is null-checked, so getExtView() must return a view here.
            // If neither model has a company field, null is returned.
            IDataModel extModel = getExtView().getModel();
            if (extModel != null && extModel.getProperty("company") != null) {
                company = (DynamicObject) extModel.getValue("company");
            }
        }
        return company;
    }

    public List<DynamicObject> getSelectedItems() {
        return null;
    }
}
