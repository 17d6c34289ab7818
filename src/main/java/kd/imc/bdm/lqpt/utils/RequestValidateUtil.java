/*
 * Checks an invoice query request before it is sent. It reads four fields by name through
 * reflection, searching the request's class and its superclasses, and applies one rule to each.
 * The first failing field throws a KDBizException whose message is the field name, a colon and the
 * error text. Fields the request class does not declare are skipped, so different request types
 * can share the one entry point.
 */
package kd.imc.bdm.lqpt.utils;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.lqpt.constant.LqptErrorCode;
import kd.imc.bdm.lqpt.model.request.LqptRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * 采集请求参数校验。按字段名校验请求类（含父类）上存在的字段：
 * nsrsbh 非空（6203），fplxdm 非空且 2 位（6200），fphm 非空（6201），kprq 为 yyyy-MM-dd 或 yyyyMMdd（6202）。
 * 不通过时抛出对应错误码的 KDBizException；请求为空时返回 false。
 */
public class RequestValidateUtil {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "yyyyMMdd"};

    /**
     * Returns false only for a null request. Otherwise it either returns true or throws. The
     * checks run in this order, so a request missing both nsrsbh and fphm reports the nsrsbh
     * error.
     */
    public static boolean checkRequestParam(LqptRequest request) {
        if (request == null) {
            return false;
        }
        check(request, "nsrsbh", StringUtils::isNotBlank, LqptErrorCode.NSRSBH_ERROR);
        // The length check is on the raw text, so "01" passes and "1" fails, with no trimming.
        check(request, "fplxdm", v -> v != null && v.length() == 2, LqptErrorCode.TYPE_ERROR);
        check(request, "fphm", StringUtils::isNotBlank, LqptErrorCode.NUMBER_ERROR);
        check(request, "kprq", RequestValidateUtil::isDate, LqptErrorCode.DATE_ERROR);
        return true;
    }

    private static void check(LqptRequest request, String fieldName, java.util.function.Predicate<String> rule,
                              ErrorCode errorCode) {
        // A missing field is skipped without error. For example, a request class without fphm is
        // never checked for it.
        Field field = findField(request.getClass(), fieldName);
        if (field == null) {
            return;
        }
        Object value;
        try {
            // setAccessible lets private request fields be read. If access still fails, the value
            // is treated as null, and every rule here rejects null.
            field.setAccessible(true);
            value = field.get(request);
        } catch (IllegalAccessException e) {
            value = null;
        }
        // The value is judged by its toString text, so a field of another type passes or fails on
        // its string form.
        if (!rule.test(value == null ? null : value.toString())) {
            throw new KDBizException(new ErrorCode(errorCode.getCode(), fieldName + ":" + errorCode.getMessage()));
        }
    }

    private static Field findField(Class<?> clazz, String fieldName) {
        // The subclass is searched first, so a field declared there hides a parent field of the
        // same name. The search stops before Object.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                // 继续查父类
            }
        }
        return null;
    }

    private static boolean isDate(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        for (String pattern : DATE_PATTERNS) {
            // The length check comes first because parse accepts text with extra characters at the
            // end. For example, "20240115" has length 8, so it skips "yyyy-MM-dd" and is parsed
            // with "yyyyMMdd".
            if (value.length() != pattern.length()) {
                continue;
            }
            // A new SimpleDateFormat is made for each call because instances are not thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Non-lenient parsing rejects impossible dates such as "2024-02-30" instead of rolling
            // them into the next month.
            format.setLenient(false);
            try {
                format.parse(value);
                return true;
            } catch (ParseException ignored) {
                // 试下一个格式
            }
        }
        return false;
    }
}
