/*
 * Amount helpers. One sums a BigDecimal field over an entry's rows. The other formats money with a
 * user's own format settings plus a given currency symbol and precision, caching each built
 * formatter per key in ActionLocalCache so repeated calls reuse it.
 */
package yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense;

import java.math.BigDecimal;
import java.text.Format;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * 金额相关方法规定
 * 1. 类型是BigDecimal. 保留原始精度
 */
public class AmountUtils {
    /**
     *@description 获取分录下的金额之和
     */
    public static BigDecimal getEntryAmount(IDataModel dataModel, String entryName,String amountPropName) {
        return getEntryAmount(dataModel.getEntryEntity(entryName),amountPropName);
    }

    public static BigDecimal getEntryAmount(DynamicObjectCollection entrys,String amountPropName) {
        // Null or empty entries sum to zero; otherwise values are added at their original scale,
        // without rounding.
        if (entrys == null || entrys.isEmpty()) {
            return BigDecimal.ZERO;
        }

        return entrys.stream()
                .map(v -> v.getBigDecimal(amountPropName))
                .reduce((b1, b2) -> b1.add(b2))
                .orElse(BigDecimal.ZERO);
    }

    public static String formatMoneyByUser(Long userId, String currencyBOSymbol, int precision, BigDecimal money) {
        Format format = getMoneyFormatter(userId, currencyBOSymbol, precision);

        return format.format(money);
    }

    /**
     * 不同的用户的前端格式化可能不一样, 这里需要传userId
     */
    public static Format getMoneyFormatter(Long userId, String currencyBOSymbol, int precision) {
        // Precision outside 0 to 10 falls back to 2, so -1 and 12 both become 2.
        if (precision < 0 || precision > 10) {
            precision = 2;
        }

        String functionName = "kd.fi.er.business.utils.AmountUtils.AMOUNT_FORMATTER";
        // The cache key joins the three inputs, so user 1001, symbol "$" and precision 2 give
        // "1001,$,2". Each combination builds its formatter only once per ActionLocalCache
        // instance.
        String key = String.format("%s,%s,%s", userId, currencyBOSymbol, precision);

        int finalPrecision = precision;
        Format format = (Format) ActionLocalCache.get().get(functionName, key, () -> {
            FormatObject fobj = InteServiceHelper.getUserFormat(userId);
            fobj.getCurrencyFormat().setCurrencySymbols(currencyBOSymbol);
            fobj.getCurrencyFormat().setMinimumFractionDigits(finalPrecision);

            return FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
        });
        return format;
    }


}
