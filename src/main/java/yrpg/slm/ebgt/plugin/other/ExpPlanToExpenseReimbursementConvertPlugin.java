/*
 * Fills the payee account entry of converted expense reimbursement bills from the current user's
 * default payee account. For each yrpg_ebgt_reimbursement target whose bill type number is
 * yrpg_ebgt_reimbursement_FYBX, it fetches the default account through PayeeServiceHelper and
 * writes the account details and the amount yrpg_ebgt_hdamount into yrpg_accountentry. An existing
 * single row is overwritten, an empty entry gets one new row, and an entry with two or more rows
 * is left as converted. Without a default account, nothing is changed.
 */
package yrpg.slm.ebgt.plugin.other;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.sdk.plugin.Plugin;

import yrpg.slm.ebgt.plugin.form.daily.servicehelper.PayeeServiceHelper;

public class ExpPlanToExpenseReimbursementConvertPlugin extends AbstractConvertPlugIn implements Plugin {


    /**
     * No extra source fields are queried, because every value used in afterConvert comes from the
     * target bill or from the account lookup.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }


    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey("yrpg_ebgt_reimbursement");
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();
            // This one amount becomes every receive, balance and unpaid amount on the account row.
            BigDecimal hdAmount = dataEntity.getBigDecimal("yrpg_ebgt_hdamount");
            // The bill type reference must be set, since its number decides whether the account
            // entry is touched at all.
            String billType = dataEntity.getDynamicObject("yrpg_billtypefield").getString("number");
            //yrpg_ebgt_reimbursement_FYBX费用报销单
            if ("yrpg_ebgt_reimbursement_FYBX".equals(billType)) {
                DynamicObjectCollection account = dataEntity.getDynamicObjectCollection("yrpg_accountentry");
                // With exactly one row, that row is overwritten in place, replacing the payer data
                // the conversion put there.
                if (account.size() == 1) {
                    // The account is looked up per bill for the logged-in user, so the payee
                    // depends on who runs the conversion rather than on the source data.
                    long currentUserId = RequestContext.get().getCurrUserId();
                    DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount(currentUserId);
                    if (defaultAccount != null) {
                        DynamicObject accountrow = account.get(0);
                        accountrow.set("payertype", "er_payeer");
                        accountrow.set("payer", defaultAccount);
                        accountrow.set("payername", defaultAccount.getString("payeraccountname"));
                        accountrow.set("payeraccount", defaultAccount.getString("payeraccount"));
                        accountrow.set("payeraccount01", defaultAccount.getString("payeraccount01"));
                        accountrow.set("payeraccount02", defaultAccount.getString("payeraccount02"));
                        accountrow.set("payeraccountname", defaultAccount.getString("payeraccountname"));
                        accountrow.set("payerbank", defaultAccount.getDynamicObject("payerbank"));
                        accountrow.set("accountcurrency", defaultAccount.getDynamicObject("currency"));
                        // With the exchange rate fixed at 1, the original-currency and local
                        // amounts are equal. For example, an hdAmount of 500 puts 500 into all six
                        // amount fields.
                        accountrow.set("accexchangerate", BigDecimal.ONE);
                        accountrow.set("orireceiveamount", hdAmount);
                        accountrow.set("receiveamount", hdAmount);
                        accountrow.set("oriaccbalamount", hdAmount);
                        accountrow.set("accbalamount", hdAmount);
                        accountrow.set("oriaccnotpayamount", hdAmount);
                        accountrow.set("accnotpayamount", hdAmount);
                    }
                } else if (account.size() == 0) {
                    // For an empty entry, a detached row of the entry's type is built, but it is
                    // appended only when a default account exists; otherwise the entry stays
                    // empty.
                    DynamicObject accountrow = new DynamicObject(account.getDynamicObjectType());
                    long currentUserId = RequestContext.get().getCurrUserId();
                    DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount(currentUserId);
                    if (defaultAccount != null) {
                        accountrow.set("payertype", "er_payeer");
                        accountrow.set("payer", defaultAccount);
                        accountrow.set("payername", defaultAccount.getString("payeraccountname"));
                        accountrow.set("payeraccount", defaultAccount.getString("payeraccount"));
                        accountrow.set("payeraccount01", defaultAccount.getString("payeraccount01"));
                        accountrow.set("payeraccount02", defaultAccount.getString("payeraccount02"));
                        accountrow.set("payeraccountname", defaultAccount.getString("payeraccountname"));
                        accountrow.set("payerbank", defaultAccount.getDynamicObject("payerbank"));
                        accountrow.set("accountcurrency", defaultAccount.getDynamicObject("currency"));
                        accountrow.set("accexchangerate", BigDecimal.ONE);
                        accountrow.set("orireceiveamount", hdAmount);
                        accountrow.set("receiveamount", hdAmount);
                        accountrow.set("oriaccbalamount", hdAmount);
                        accountrow.set("accbalamount", hdAmount);
                        accountrow.set("oriaccnotpayamount", hdAmount);
                        accountrow.set("accnotpayamount", hdAmount);
                        account.add(accountrow);
                    }
                }
            }
        }

    }
}
