/*
 * Static helpers that convert loose values to BigDecimal and format BigDecimal values or numeric
 * strings as plain text without exponent notation. AttachQueryService uses transDecimal to read
 * attachment ids.
 */
package yrpg.slm.ebgt.plugin.mob.h5attachedelete;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * @Description 解决BigDecimal科学计数问题封装工具类
 */
public class BigDecimalUtil {

        /**
         * 默认值：0
         */
        public static final BigDecimal ZERO = new BigDecimal(0);

        /**
         * 除去数字内的逗号，转换成BigDecimal类，无法转换时返回0
         */
        public static BigDecimal transDecimal(Object val) {
            // null or "" gives zero; other values have all commas removed before parsing, so
            // "1,234.5" becomes 1234.5, and unparsable text also gives zero instead of throwing.
            if (null == val || "".equals(val)) {
                return BigDecimal.ZERO;
            }
            if (val instanceof BigDecimal) {
                return (BigDecimal) val;
            }
            try {
                return new BigDecimal(String.valueOf(val).replaceAll(",", ""));
            }catch (NumberFormatException nfe){
                return BigDecimal.ZERO;
            }
        }

        /**
         * 将BigDecimal类型格式化为数字类型的String类型，该功能不适用于百分比类型
         */
        public static String format(BigDecimal val,String format){
            if(val == null){
                return "";
            }
            DecimalFormat decimalFormat = new DecimalFormat(format);
            return decimalFormat.format(val);
        }

        /**
         * BigDecimal默认格式化输出,保留两位小数，默认的是不保留千分位逗号
         */
        public static String format(BigDecimal val){
            if(val == null){
                return "";
            }
            // Fixed two decimals and no grouping, e.g. 1234.5 gives "1234.50"; DecimalFormat
            // rounds half-even by default.
            DecimalFormat decimalFormat = new DecimalFormat("##0.00");
            return decimalFormat.format(val);
        }

        /**
         * BigDecimal保留scale位小数（四舍五入）且兼容科学计数
         */
        public static String transToPoint(String val, int scale) {
            if (!isNumber(val)) {
                return "";
            }

            // Rounds half-up to scale and uses toPlainString, so "1.2345E2" with scale 2 gives
            // "123.45", not exponent form; non-numeric input gives "" instead.
            return new BigDecimal(val).setScale(scale,BigDecimal.ROUND_HALF_UP).toPlainString();
        }
        public static boolean isNumber(String number){
            // Any exception from the constructor, including the one thrown for null, counts as not
            // a number.
            try {
                BigDecimal bigDecimal = new BigDecimal(number);
                return true;
            }catch (Exception e){
                return false;
            }

        }

        /**
         * 保留两位小数且每千位，用&quot;，&quot;分隔
         */
        public static String decimalFormat(BigDecimal value){
            if(null != value) {
                // Two decimals with thousands grouping, e.g. 1234567.891 gives "1,234,567.89".
                DecimalFormat df4 = new DecimalFormat("##,##0.00");
                return df4.format(value);
            }
            return "";
        }


    }
