/*
 * Fills payer bank fields on a form model, either at header level or on one entry row, from a
 * payer's bank account. For most payer types the account is the default bank entry of the payer
 * record, and the payer type is used as the entity name to load it. For the CASORG type the
 * account comes from the am_accountbank table instead. Both paths pass the result to
 * setAccountInfo, which builds an AccountInfo. fillBankInfo then writes that AccountInfo into the
 * model and adds masked copies of the account number on rows. A rowIndex of -1 means the header
 * throughout.
 */
package yrpg.slm.ebgt.plugin.form.daily.utils;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yrpg.slm.ebgt.plugin.form.daily.common.PayerTypeEnum;

public class PublicReimbursePayerAcctUtils {
	/**
	 * Writes nothing when the model has no such field, so callers can use one field list on forms
	 * that lack some of the fields; rowIndex -1 targets the header, and any other value targets
	 * that entry row.
	 */
	public static void setValueDIY(IDataModel model, String fieldName, Object value, int rowIndex) {
		if(model.getProperty(fieldName) == null) {
			return;
		}
		if (rowIndex == -1) {
			model.setValue(fieldName, value);
		} else {
			model.setValue(fieldName, value, rowIndex);
		}
	}
	
	/**
	 * Returns null both for an absent field and for an empty value, so callers cannot tell the two
	 * apart.
	 */
	public static Object getValueDIY(IDataModel model, String fieldName, int rowIndex) {
		if(model.getProperty(fieldName) == null) {
			return null;
		}
		if (rowIndex == -1) {
			return model.getValue(fieldName);
		} else {
			return model.getValue(fieldName, rowIndex);
		}
	}
	
	/**
	 * Refreshes the field on screen with the same header-or-row rule, skipping fields the model
	 * does not define.
	 */
	public static void updateViewDIY(IFormView view, String fieldName, int rowIndex) {
		if(view.getModel().getProperty(fieldName) == null) {
			return;
		}
		if (rowIndex == -1) {
			view.updateView(fieldName);
		} else {
			view.updateView(fieldName, rowIndex);
		}
	}
	
	/**
     * 获取默认银行信息
     */
    public static AccountInfo getPayerDefaultInfo(String payerType, Long payerId) {
        AccountInfo accountInfo = null;
        DynamicObject accountBank = null;
        // payerType must not be null. For non-CASORG types the first entry flagged isdefault_bank
        // wins; a missing payer or no flagged entry yields null.
        if(!payerType.equals(PayerTypeEnum.CASORG.getType())) {
            DynamicObject payer = BusinessDataServiceHelper.loadSingle(payerType, "bankaccount,accountname,bank,currency,isdefault_bank", new QFilter[] {new QFilter("id", "=", payerId)});
            if(payer == null)
            	return accountInfo;
            DynamicObjectCollection bankCollection = payer.getDynamicObjectCollection("entry_bank");
            for(DynamicObject dbank : bankCollection) {
            	boolean isdefault = dbank.getBoolean("isdefault_bank");
            	if(isdefault) {
            		accountBank = dbank;
            		break;
            	}
            }
        } else {
            // Here payerId is a company id. The query aliases its columns to the entry field names
            // so setAccountInfo can read both shapes with the same keys, and queryOne gives one
            // matching row or null.
            accountBank = QueryServiceHelper.queryOne("am_accountbank", "bankaccountnumber as bankaccount,acctname as accountname,bank.bebank as bank,currency, defaultcurrency,isdefaultrec as isdefault_bank", new QFilter[]{ new QFilter("company","=",payerId),new QFilter("isdefaultrec","=",'1') });
        }
        return setAccountInfo(payerType, accountBank);
    }
    
    private static AccountInfo setAccountInfo(String payerType, DynamicObject bank) {
    	if(bank == null) {
    		return null;
    	}
    	
        AccountInfo accountInfo = new AccountInfo();
        accountInfo.setAccount(bank.getString("bankaccount"));
        accountInfo.setAccountName(bank.getString("accountname"));
        accountInfo.setDefault(bank.getBoolean("isdefault_bank"));
        Object beBank, currency;
        // Rows queried from am_accountbank hold plain ids, so bank and defaultcurrency are read as
        // longs. Loaded entries hold referenced objects, whose primary keys are taken, with 0 when
        // the reference is unset.
        if(payerType.equals(PayerTypeEnum.CASORG.getType())) {
        	beBank = bank.getLong("bank");
        	currency = bank.getLong("defaultcurrency");
        } else {
	        beBank = bank.getDynamicObject("bank") == null ? 0L : bank.getDynamicObject("bank").getPkValue();
	        currency = bank.getDynamicObject("currency") == null ? 0L : bank.getDynamicObject("currency").getPkValue();
        }
        accountInfo.setBeBank(beBank);
        accountInfo.setCurrency(currency);

        return  accountInfo;
    }
    
    public static void fillBankInfo(IDataModel model, AccountInfo bankInfo, Integer rowIndex) {
    	// rowIndex must not be null, since it is unboxed here and compared with -1 below.
    	DynamicObject paymode = (DynamicObject) (rowIndex.intValue() == -1 ? model.getValue("paymode") : model.getValue("paymode", rowIndex.intValue()));
    	String settlementtype = null;
    	if(paymode != null)
    		settlementtype = paymode.getString("settlementtype");
    	
        // A null paymode leaves settlementtype null, and the fields are still filled; only
        // settlement type "0" or a missing bankInfo clears them.
        if (bankInfo != null && !"0".equals(settlementtype)) {
            String account = bankInfo.getAccount();
            
            // The masked copies exist only on entry rows, so header mode skips them.
            if(rowIndex != -1) {
	            setValueDIY(model, "payeraccount02", getHideMidPayerAccount(account), rowIndex);
	            setValueDIY(model, "payeraccount01", getHideTailPayerAccount(account), rowIndex);
            }
            setValueDIY(model, "payeraccount", account, rowIndex);
            setValueDIY(model, "payerbank", bankInfo.getBeBank(), rowIndex);
            setValueDIY(model, "payeraccountname", bankInfo.getAccountName(), rowIndex);
        } else {
        	if(rowIndex != -1) {
	            setValueDIY(model, "payeraccount02", null, rowIndex);
	            setValueDIY(model, "payeraccount01", null, rowIndex);
        	}
            setValueDIY(model, "payeraccount", null, rowIndex);
            setValueDIY(model, "payerbank", null, rowIndex);
            setValueDIY(model, "payeraccountname", null, rowIndex);
        }
        if(rowIndex != -1) {
        }
    }
    
    public static AccountInfo getBankInfo(String payerType, long entryId) {
    	DynamicObject bank = null;
    	if(payerType.equals(PayerTypeEnum.CASORG.getType())) {
    		// For CASORG, entryId is the am_accountbank row id itself.
    		DynamicObject payer = QueryServiceHelper.queryOne("am_accountbank", "bankaccountnumber as bankaccount,acctname as accountname,bank.bebank as bank,currency,defaultcurrency, isdefaultrec as isdefault_bank", new QFilter[] {new QFilter("id", "=", entryId)});
    		bank = payer;
    	} else {
	    	// Loads the payer that owns the entry with this id, then scans its entries for that
	    	// same key. If no entry matches, bank stays null and the method returns null.
	    	DynamicObject payer = BusinessDataServiceHelper.loadSingle(payerType, "bankaccount,accountname,bank,currency,isdefault_bank", new QFilter[] {new QFilter("entry_bank.id", "=", entryId)});
	    	if(payer == null)
	    		return null;
	    	DynamicObjectCollection bankCollection = payer.getDynamicObjectCollection("entry_bank");
	
	    	if(bankCollection.isEmpty()) {
	    		return null;
	    	}
	    	int i = 0;
	    	for(DynamicObject dbank : bankCollection) {
	    		if(dbank.getPkValue().equals(entryId))
	    			bank = bankCollection.get(i);
	    		i++;
	    	}
    	}
    	return setAccountInfo(payerType, bank);
    }
    
    public static String getHideMidPayerAccount(String account) {
        if (account == null) {
            return "";
        }
        StringBuffer accountShow = new StringBuffer();
        // Numbers over 10 characters keep the first 6 and the last 4, so "12345678901234" becomes
        // "123456***1234"; shorter ones are shown whole.
        if (account.length() > 10) {
            accountShow.append(account.substring(0, 6));
            accountShow.append("***");
            accountShow.append(account.substring(account.length() - 4, account.length()));
        } else {
            accountShow.append(account);
        }
        return String.valueOf(accountShow);
    }
    
    public static String getHideTailPayerAccount(String account) {
        if (account == null) {
            return "";
        }
        StringBuffer accountShow = new StringBuffer();
        // Numbers over 4 characters show only the last 4, so "12345678" becomes "(*5678)"; shorter
        // ones are shown whole.
        if (account.length() > 4) {
            accountShow.append('(');
            accountShow.append('*');
            accountShow.append(account.substring(account.length() - 4, account.length()));
            accountShow.append(')');
        } else {
            accountShow.append(account);
        }
        return String.valueOf(accountShow);
    }
}
