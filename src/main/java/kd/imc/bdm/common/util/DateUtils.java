/*
 * Formats, shifts, truncates and parses dates in the default time zone, creating a new
 * SimpleDateFormat on each call because that class keeps mutable state.
 */
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具
 */
public class DateUtils {

    public static final String YYYY_MM_DD = "yyyy-MM-dd";

    /**
     * 按 yyyy-MM-dd 格式化，空日期返回 null
     */
    public static String format(Date date) {
        return format(date, YYYY_MM_DD);
    }

    /**
     * 按指定格式格式化，空日期返回 null
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    public static Date addDay(Date date, int amount) {
        return add(date, Calendar.DAY_OF_MONTH, amount);
    }

    public static Date addYear(Date date, int amount) {
        return add(date, Calendar.YEAR, amount);
    }

    public static Date addMinute(Date date, int amount) {
        return add(date, Calendar.MINUTE, amount);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        // A null date makes setTime throw NullPointerException. Calendar.add carries overflow, so
        // adding one day to the last day of a month gives the first day of the next month.
        calendar.setTime(date);
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 截断到当天零点
     */
    public static Date trunc(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // HOUR_OF_DAY rather than HOUR clears afternoon hours too, so 23:59 becomes 00:00 of the
        // same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 将接口返回的日期文本（yyyy-MM 或 yyyy-MM-dd）转为日期，空值返回 null。
     */
    public static Date handleDate(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        String str = dateStr.trim();
        // Seven or fewer characters after trimming are read as year-month, giving the first day of
        // that month at midnight; longer text is read as year-month-day.
        return parse(str, str.length() <= 7 ? "yyyy-MM" : YYYY_MM_DD);
    }

    private static Date parse(String str, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them into
        // the next year; failures become IllegalArgumentException carrying the text.
        format.setLenient(false);
        try {
            return format.parse(str);
        } catch (ParseException e) {
            throw new IllegalArgumentException("unparseable date: " + str, e);
        }
    }
}
