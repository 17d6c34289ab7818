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

    private DateUtils() {
    }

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
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 将接口返回的日期文本转为日期。支持 yyyyMM、yyyyMMdd、yyyyMMddHHmmss、毫秒时间戳，
     * 以及以“-”或“/”分隔的 yyyy-MM、yyyy-MM-dd、yyyy-MM-dd HH:mm:ss（可带毫秒）。空值返回 null。
     */
    public static Date handleDate(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        String str = dateStr.trim().replace('/', '-').replace('T', ' ');
        if (StringUtils.isNumeric(str)) {
            switch (str.length()) {
                case 6:
                    return parse(str, "yyyyMM");
                case 8:
                    return parse(str, "yyyyMMdd");
                case 14:
                    return parse(str, "yyyyMMddHHmmss");
                default:
                    return new Date(Long.parseLong(str));
            }
        }
        int dashCount = StringUtils.countMatches(str, '-');
        if (dashCount == 1) {
            return parse(str, "yyyy-MM");
        }
        if (str.length() <= 10) {
            return parse(str, YYYY_MM_DD);
        }
        if (str.length() <= 16) {
            return parse(str, "yyyy-MM-dd HH:mm");
        }
        if (str.length() <= 19) {
            return parse(str, "yyyy-MM-dd HH:mm:ss");
        }
        return parse(str.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
    }

    private static Date parse(String str, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(str);
        } catch (ParseException e) {
            throw new IllegalArgumentException("unparseable date: " + str, e);
        }
    }
}
