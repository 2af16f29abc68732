/*
 * Static date helpers: clamp a Date to the first or last millisecond of its day in the JVM default
 * time zone, format a Date with a pattern, and parse a string with a pattern. A parse failure
 * becomes an unchecked exception.
 */
package yrpg.slm.ebgt.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 取日期当天的开始或结束时间
     *
     * @param date 日期
     * @param isEnd true 取当天 23:59:59.999，false 取当天 00:00:00.000
     * @return 开始或结束时间
     */
    public static Date getStartOrEndDate(Date date, boolean isEnd) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Only the time of day is replaced and the calendar day stays the same, so 14:35:20.123
        // becomes 23:59:59.999 with isEnd, or 00:00:00.000 without.
        calendar.set(Calendar.HOUR_OF_DAY, isEnd ? 23 : 0);
        calendar.set(Calendar.MINUTE, isEnd ? 59 : 0);
        calendar.set(Calendar.SECOND, isEnd ? 59 : 0);
        calendar.set(Calendar.MILLISECOND, isEnd ? 999 : 0);
        return calendar.getTime();
    }

    /**
     * 按格式输出日期
     */
    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is built on every call because that class is not thread-safe, so
        // these static methods can be shared across threads.
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 日期字符串转换为指定格式的日期
     */
    public static Date dateFomat(String dateStr, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(dateStr);
        } catch (ParseException e) {
            // The failing input string becomes the message, and the ParseException is kept as the
            // cause.
            throw new IllegalArgumentException(dateStr, e);
        }
    }
}
