/*
 * Checks that the invoices being imported share one currency with each other and with the target
 * form's currency. The import plug-in class in the context picks one of three rule sets. Each set
 * collects currency ids into a set, and two or more distinct ids put an error-level message into
 * the context's result map under this validator's class name. Invoices of type "30" contribute
 * their own currency id, while other invoices contribute the single configured invoice currency.
 * No exception is thrown, and a plug-in class that matches no branch adds nothing.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class InvoiceCurrencyValidator implements InvoiceValidator {
    private final static Log log = LogFactory.getLog(InvoiceValidator.class);

    @Override
    public void validator(FormViewProxy viewProxy, DataModelProxy dataModelProxy, InvoiceContext context) {
        List<InvoiceVO> invoiceVOs = context.getInvoiceVOs();
        Class importInvoiceClass = context.getImportInvoiceClass();
        Long invoiceCurrencyId = context.getInvoiceConfig().getInvoiceCurrencyId();
        // Item-entry branch. It requires a non-empty selection, because the first selected row is
        // read without a check.
        if (AbstractImportInvoiceForReimByItemEntryBillPlugin.class.isAssignableFrom(importInvoiceClass)) {
            DynamicObject selectItem = context.getSelectItem().get(0);
            Object itemFrom = selectItem.get("itemfrom");
            Set<Long> currencyIdSet = new HashSet<>();
            // Any invoice not of type "30" adds the configured currency to the set once, however
            // many such invoices there are.
            boolean hasNot30 = invoiceVOs.stream().anyMatch(vo -> !vo.getInvoiceType().equals("30"));
            if (hasNot30) {
                currencyIdSet.add(invoiceCurrencyId);
            }
            // The selected row's entry currency counts only when its itemfrom matches the
            // InvoiceCloud source value.
            if (ItemFrom.InvoiceCloud.getValue().equals(itemFrom)) {
                currencyIdSet.add((Long) selectItem.getDynamicObject("entrycurrency").getPkValue());
            }
            Set<Long> entryCurrencySet =
                invoiceVOs.stream().filter(vo -> vo.getInvoiceType().equals("30")).map(vo -> vo.getCurrencyId())
                    .collect(Collectors.toSet());
            currencyIdSet.addAll(entryCurrencySet);
            // Example: a type "30" invoice in currency 1 plus another invoice with configured
            // currency 2 gives {1, 2}, size 2, so the error is recorded. If every id is 1, the set
            // is {1} and the check passes.
            if (currencyIdSet.size() >= 2) {
                InvoiceProcessResult processResult = new InvoiceProcessResult();
                InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                processMessage.setLevel("error");
                processMessage.setMessage(ResManager.loadKDString("要导入的发票的币别不一致，请在发票助手修改发票币别后再导入。", "InvoiceCurrencyValidator_0",
                    "fi-er-business",new Object[0]));
                processResult.getProcessResult().add(processMessage);
                context.getInvoiceResult().put(this.getClass().getName(), processResult);
            }
        } else if (AbstractImportInvoiceSupplementMobBillPlugin.class.isAssignableFrom(importInvoiceClass)
            || AbstractImportInvoiceSupplementPCBillPlugin.class.isAssignableFrom(importInvoiceClass)) {
            // Supplement branch. Only type "30" invoices and the selected rows' entry currencies
            // are compared; the configured currency is not used here.
            Set<Long> currencyIdSet = new HashSet<>();

            Set<Long> invoiceCurrencyIdSet =
                invoiceVOs.stream().filter(vo -> vo.getInvoiceType().equals("30")).map(vo -> vo.getCurrencyId())
                    .collect(Collectors.toSet());
            List<DynamicObject> selectItems = context.getSelectItem();
            // 未传入选中行时跳过校验
            if (null == selectItems || selectItems.isEmpty()) {
                log.error("selectItems is null,skip invoiceCurrencyValidator......");
                return;
            }
            DynamicObject dynamicObject = selectItems.get(0);
            // When the row type lacks an entrycurrency property the rows cannot be compared, so
            // the check is skipped with only a log line.
            if (dynamicObject.getDynamicObjectType().getProperty("entrycurrency") == null) {
                log.error("entrycurrency is null,skip invoiceCurrencyValidator......");
                return;
            }
            // Every selected row contributes, so selected rows in differing currencies fail the
            // check even when no invoice is of type "30".
            Set<Long> entryCurrencySet = selectItems.stream().map(item -> {
                return (Long) item.getDynamicObject("entrycurrency").getPkValue();
            }).collect(Collectors.toSet());
            currencyIdSet.addAll(entryCurrencySet);
            currencyIdSet.addAll(invoiceCurrencyIdSet);
            if (currencyIdSet.size() >= 2) {
                InvoiceProcessResult processResult = new InvoiceProcessResult();
                InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                processMessage.setLevel("error");
                processMessage.setMessage(ResManager.loadKDString("要导入的发票的币别不一致，请在发票助手修改发票币别后再导入。", "InvoiceCurrencyValidator_0",
                    "fi-er-business",new Object[0]));
                processResult.getProcessResult().add(processMessage);
                context.getInvoiceResult().put(this.getClass().getName(), processResult);
            }

        } else if (ImportInvoiceForPoolPCInOneExpenseItem.class.isAssignableFrom(importInvoiceClass)) {
            // Pool branch. The form's header currency counts only once the invoiceentry entry
            // already has rows, so an import into an empty entry compares the invoices among
            // themselves alone.
            Set<Long> currencyIdSet = new HashSet<>();
            // 获取币别
            int invoiceEntryCount = dataModelProxy.getEntryRowCount("invoiceentry");
            if (invoiceEntryCount > 0) {
                DynamicObject currency = (DynamicObject) dataModelProxy.getValue("currency");
                if (currency != null) {
                    currencyIdSet.add((Long) currency.getPkValue());
                }
            }
            Set<Long> invoiceCurrencyIdSet =
                invoiceVOs.stream().filter(vo -> vo.getInvoiceType().equals("30")).map(vo -> vo.getCurrencyId())
                    .collect(Collectors.toSet());
            boolean hasNot30 = invoiceVOs.stream().anyMatch(vo -> !vo.getInvoiceType().equals("30"));
            if (hasNot30) {
                currencyIdSet.add(invoiceCurrencyId);
            }
            currencyIdSet.addAll(invoiceCurrencyIdSet);
            if (currencyIdSet.size() >= 2) {
                InvoiceProcessResult processResult = new InvoiceProcessResult();
                InvoiceProcessMessage processMessage = new InvoiceProcessMessage();
                processMessage.setLevel("error");
                processMessage.setMessage(ResManager.loadKDString("要导入的发票的币别不一致，请在发票助手修改发票币别后再导入。", "InvoiceCurrencyValidator_0",
                    "fi-er-business",new Object[0]));
                processResult.getProcessResult().add(processMessage);
                context.getInvoiceResult().put(this.getClass().getName(), processResult);
            }
        }
    }
}
