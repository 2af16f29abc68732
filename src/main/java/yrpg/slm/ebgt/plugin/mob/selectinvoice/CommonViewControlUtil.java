/*
 * Computes entry totals and shows them in labels. setAmountToLabel sums an amount column, rounds
 * it to the currency precision and writes the user-formatted text into a label. setExpenseAmount
 * applies this to the expense entry and copies the total into reimburseamount when the bill has
 * that field.
 */
package yrpg.slm.ebgt.plugin.mob.selectinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;

import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.AmountUtils;

public class CommonViewControlUtil {

    public static void setExpenseAmount(IDataModel model, IFormView formView) {
        // 获取币种
        DynamicObject currency = (DynamicObject) model.getValue("yrpg_ebgt_currency");
        BigDecimal reimburseamount = setAmountToLabel(model, formView, "yrpg_ebgt_authenticity", "currexpenseamount", "yrpg_labelap", currency);
        // 字段存在直接赋值
        if (null != model.getProperty("reimburseamount")) {
            // The ThreadCache marker lets only the first call write the field. Later calls, while
            // the marker remains, still refresh the label but leave reimburseamount as it was.
            if (!ThreadCache.exists("updateReimburseAmount")){
                model.setValue("reimburseamount", reimburseamount);
                ThreadCache.put("updateReimburseAmount",1);
            } // 同一时间内，仅操作一次
        }
    }


    /**
     * 设置金额合计label
     *
     * @param model          单据模型
     * @param formView       单据view
     * @param entryName      分录名
     * @param amtFieldName   金额字段名
     * @param labelName      标签字段名
     * @param currency       币种
     * @return 合计金额
     */
    public static BigDecimal setAmountToLabel(IDataModel model, IFormView formView, String entryName, String amtFieldName, String labelName, DynamicObject currency) {
        BigDecimal loanAmount = AmountUtils.getEntryAmount(model, entryName, amtFieldName);
        String currencySign = "";
        // Without a currency the sign stays empty, precision 4 is passed to formatting, and the
        // sum is returned unrounded.
        int amountPrecition = 4;
        if (currency != null) {
            currencySign = currency.getString("sign");
            amountPrecition = currency.getInt("amtprecision");
            // HALF_UP rounding: with amtprecision 2, a sum of 12.345 becomes 12.35, and callers
            // receive that rounded value.
            loanAmount = loanAmount.setScale(amountPrecition, RoundingMode.HALF_UP);
        }
        String formatMoneyByUser = AmountUtils.formatMoneyByUser(Long.valueOf(RequestContext.get().getUserId()), currencySign, amountPrecition, loanAmount);
        Label expenseAmount = (Label) formView.getControl(labelName);
        // A form without this label control gets no text update but still receives the total.
        if(expenseAmount != null) {
            expenseAmount.setText(formatMoneyByUser);
            formView.updateView(labelName);
        }

        return loanAmount;
    }


}
