/*
 * Copies a personal payee account record into one row of the bill's payee entry, one field at a
 * time through PublicReimbursePayerAcctUtils.setValueDIY.
 */
package yrpg.slm.ebgt.plugin.form.daily.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

import yrpg.slm.ebgt.plugin.form.daily.utils.PublicReimbursePayerAcctUtils;

/**
 * 单据公共服务
 */
public class CoreBaseBillServiceHelper {

    /**
     * 按个人收款信息填写收款分录行的账户信息
     *
     * @param model 数据模型
     * @param rowIndex 收款分录行号
     * @param account 个人收款信息
     */
    public static void fillAccountEntry(IDataModel model, int rowIndex, DynamicObject account) {
        // A null account leaves the row untouched.
        if (account == null) {
            return;
        }
        DynamicObject payer = account.getDynamicObject("payer");
        // The payer's name fills both the payer name and the account name; when the record has no
        // payer, both are set to an empty string rather than left unchanged.
        String payerName = payer == null ? "" : payer.getString("name");
        PublicReimbursePayerAcctUtils.setValueDIY(model, "payername", payerName, rowIndex);
        PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccountname", payerName, rowIndex);
        PublicReimbursePayerAcctUtils.setValueDIY(model, "payeraccount", account.getString("payeraccount"), rowIndex);
        PublicReimbursePayerAcctUtils.setValueDIY(model, "payerbank", account.getDynamicObject("payerbank"), rowIndex);
        PublicReimbursePayerAcctUtils.setValueDIY(model, "accountcurrency", account.getDynamicObject("currency"), rowIndex);
    }
}
