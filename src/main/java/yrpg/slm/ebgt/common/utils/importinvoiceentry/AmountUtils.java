/*
 * Offers static helpers for money amounts. It builds user-specific currency formatters and caches
 * them per user, symbol and precision. It converts an original amount to a local amount using the
 * row's exchange rate and quote type. It also reads the amount precision from a currency field,
 * falling back to 10.
 */
package yrpg.slm.ebgt.common.utils.importinvoiceentry;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Format;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.format.FormatFactory;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.format.FormatTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.inte.InteServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import yrpg.slm.ebgt.plugin.mob.relateInvoiceexpense.ActionLocalCache;

/**
 * <p>金额处理工具类</p>
 *
 */
public class AmountUtils {

    private static Log logger = LogFactory.getLog(AmountUtils.class);

    public static String formatMoneyByUser(Long userId, String currencyBOSymbol, int precision, BigDecimal money) {

        Format format = getMoneyFormatter(userId, currencyBOSymbol, precision);
        return format.format(money);
    }

    /**
     * 获取格式化
     *
     * @param userId             用户ID
     * @param currencyBOSymbol   币别符号
     * @param precision          小数位
     * @return  金额格式化对象
     */
    public  static Format getMoneyFormatter(Long userId, String currencyBOSymbol, int precision) {
        // Any precision outside 0 to 10 falls back to 2. For example, -1 or 12 becomes 2.
        if (precision < 0 || precision > 10) {
            precision = 2;
        }
        // For example, user 1001 with symbol "$" and precision 2 gives the key "1001,$,2". Each
        // distinct triple gets its own cache slot.
        String cacheKey = String.format("%s,%s,%s", userId, currencyBOSymbol, precision);

        // The lambda can only capture an effectively final variable, and precision may have been
        // reassigned above, so a final copy is made.
        int finalPrecision = precision;
        // The supplier passed here builds the formatter from the user's own format settings,
        // overriding the currency symbol and the minimum fraction digits.
        Format format = (Format) ActionLocalCache.get().get("kd.fi.er.business.utils.AmountUtils.AMOUNT_FORMATTER", cacheKey, () -> {
            FormatObject fobj = InteServiceHelper.getUserFormat(userId);
            fobj.getCurrencyFormat().setCurrencySymbols(currencyBOSymbol);
            fobj.getCurrencyFormat().setMinimumFractionDigits(finalPrecision);
            return FormatFactory.get(FormatTypes.Currency).getFormat(fobj);
        });
        return format;
    }

    public  static void refreshCurrAmount(IDataModel dataModel, BigDecimal orgiAmount, String currAmountProp, String exchangeRateProp,
                                           String currencyProp, String quoteTypeProp, int index) {
        // The rate falls back to 1 when the property name is empty, the model has no such
        // property, or the row value is null. The quote type falls back to "0" in the same cases.
        BigDecimal exchangeRate = !StringUtils.isEmpty(exchangeRateProp) && dataModel.getProperty(exchangeRateProp) != null ? (BigDecimal)ObjectUtils.defaultIfNull(dataModel.getValue(exchangeRateProp, index), BigDecimal.ONE) : BigDecimal.ONE;
        String quoteType = !StringUtils.isEmpty(quoteTypeProp) && dataModel.getProperty(quoteTypeProp) != null ? (String)ObjectUtils.defaultIfNull(dataModel.getValue(quoteTypeProp, index), "0") : "0";
        BigDecimal currAmount = BigDecimal.ZERO;
        // Quote type "0" multiplies and anything else divides. For example, 100 at rate 7.1 with
        // precision 2 gives 710.00 in multiply mode and 14.08 in divide mode, both rounded half
        // up.
        if (StringUtils.equals("0", quoteType)) {
            currAmount = orgiAmount.multiply(exchangeRate).setScale(getCurrencyPrecision(dataModel, currencyProp), RoundingMode.HALF_UP);
        } else {
            // A zero rate is replaced by 1 before dividing, so the division never hits zero and
            // the amount passes through unchanged.
            exchangeRate = exchangeRate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : exchangeRate;
            currAmount = orgiAmount.divide(exchangeRate, getCurrencyPrecision(dataModel, currencyProp), RoundingMode.HALF_UP);
        }
        logger.info("refreshCurrAmount7 "+currAmountProp+" "+ currAmount);
        dataModel.setValue(currAmountProp, currAmount, index);
    }

    public static int getCurrencyPrecision(IDataModel model, String currencyCode) {
        DynamicObject dataEntity = model.getDataEntity();
        return getCurrencyPrecision(dataEntity, currencyCode);
    }

    /**
     * currencyCode is used as a property name on the entity. The default of 10 applies when the
     * entity has no such property or the field holds no currency.
     */
    public static int getCurrencyPrecision(DynamicObject dataEntity, String currencyCode) {
        IDataEntityType dataEntityType = dataEntity.getDataEntityType();
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        IDataEntityProperty currencyProp = properties.get(currencyCode);
        int amtprecision = 10;
        if (currencyProp != null) {
            DynamicObject currency = dataEntity.getDynamicObject(currencyCode);
            if (currency != null) {
                amtprecision = currency.getInt("amtprecision");
            }
        }

        return amtprecision;
    }
}
