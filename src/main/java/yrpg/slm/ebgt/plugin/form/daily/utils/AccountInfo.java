/*
 * Plain holder for one payee account's number, name, default flag, bank and currency, with no
 * logic of its own.
 */
package yrpg.slm.ebgt.plugin.form.daily.utils;

/**
 * 收款账户信息：账号、账户名称、是否默认、开户行、币别
 */
public class AccountInfo {

    private String account;

    private String accountName;

    /**
     * Starts false, so an account is not the default unless setDefault(true) is called.
     */
    private boolean isDefault;

    /**
     * Bank and currency are typed Object, so readers must cast them back to whatever type the
     * setting code used.
     */
    private Object beBank;

    private Object currency;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public Object getBeBank() {
        return beBank;
    }

    public void setBeBank(Object beBank) {
        this.beBank = beBank;
    }

    public Object getCurrency() {
        return currency;
    }

    public void setCurrency(Object currency) {
        this.currency = currency;
    }
}
