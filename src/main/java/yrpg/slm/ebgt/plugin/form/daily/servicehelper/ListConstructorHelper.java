/*
 * Builds list pickers for choosing a payee bank account. Each public method fixes the entity to
 * list and a filter narrowing it to one supplier, one customer or one company's bank accounts. The
 * private method then applies the same modal lookup settings to all three.
 */
package yrpg.slm.ebgt.plugin.form.daily.servicehelper;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 收款账号选择列表的构造：供应商、客户的银行信息分录，内部公司的银行账户
 */
public class ListConstructorHelper {

    public static ListShowParameter getSupplierBankInfoShowParameter(Long supplierId) {
        return getBankInfoShowParameter("bd_supplier", new QFilter("id", "=", supplierId));
    }

    public static ListShowParameter getCustomerBankInfoShowParameter(Long customerId) {
        return getBankInfoShowParameter("bd_customer", new QFilter("id", "=", customerId));
    }

    public static ListShowParameter getCasOrgBankInfoShowParameter(Long orgId) {
        // Company bank accounts are matched on their company field, not on id as in the supplier
        // and customer cases.
        return getBankInfoShowParameter("am_accountbank", new QFilter("company", "=", orgId));
    }

    private static ListShowParameter getBankInfoShowParameter(String billFormId, QFilter filter) {
        ListShowParameter lsp = new ListShowParameter();
        // bos_listf7 is the list form that opens, and billFormId picks the entity whose rows it
        // lists.
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(billFormId);
        lsp.setLookUp(true);
        lsp.getListFilterParameter().setFilter(filter);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        return lsp;
    }
}
