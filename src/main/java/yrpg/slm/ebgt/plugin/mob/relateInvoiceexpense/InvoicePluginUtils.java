/*
 * Refreshes the invoice summary labels on a form. It sums the count and totalamount columns of the
 * invoiceentry rows and shows the count as plain text. It then formats the total with a currency
 * sign and precision taken either from the company's invoice-entry currency setting or from the
 * bill currency.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

import yrpg.slm.ebgt.common.utils.importinvoiceentry.SystemParamterUtil;
import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class InvoicePluginUtils {


    public static void updateInvoiceLabel(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // 获取发票分录行
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        // 统计汇总
        int invoiceCount = invoiceEntryDOs.stream().mapToInt(invoiceHead -> invoiceHead.getInt("count")).sum();
        // An empty invoiceentry collection gives a total of BigDecimal.ZERO through orElse.
        BigDecimal invoiceTotalAmount = invoiceEntryDOs.stream().map(invoiceEntryDO -> invoiceEntryDO.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        Label countLab = (Label) view.getControl("lbl_invoicecount");
        Label amountLab = (Label) view.getControl("lbl_totalamount");
        countLab.setText(String.valueOf(invoiceCount));
        // These defaults survive only when a differing invoice currency is configured but its
        // bd_currency record fails to load; every other path overwrites them.
        Integer amtprecision = 4;
        String sign = "￥";
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        DynamicObject company = (DynamicObject) model.getValue("company");
        Long invoiceEntryCurrency = SystemParamterUtil.getInvoiceEntryCurrency((Long) company.getPkValue());
        // When the company's invoice-entry currency exists and differs from the bill currency,
        // iscurrency is set to true and that currency's sign and precision are used. Otherwise,
        // including when no setting exists, the bill currency's own are used. Both company and
        // currency must be filled here, since getPkValue is called on each.
        if (invoiceEntryCurrency != null && !currency.getPkValue().equals(invoiceEntryCurrency)) {
            model.setValue("iscurrency", true);
            String formatMoneyByUser = "id,createorg,number,name,enable,sign,amtprecision";
            DynamicObject invoiceCurrency = BusinessDataServiceHelper.loadSingle(invoiceEntryCurrency, "bd_currency", formatMoneyByUser);
            if (invoiceCurrency != null) {
                sign = invoiceCurrency.getString("sign");
                amtprecision = invoiceCurrency.getInt("amtprecision");
            }
        } else {
            sign = currency.getString("sign");
            amtprecision = currency.getInt("amtprecision");
        }
        // The current user's id goes to the formatter together with the chosen sign and precision,
        // so the label text reflects that user's money format.
        String formatMoneyByUser = AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), sign, amtprecision, invoiceTotalAmount);
        amountLab.setText(formatMoneyByUser);
    }

}
