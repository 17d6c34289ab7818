/*
 * Reduces a base data value to a long id.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 动态对象工具
 */
public class DynamicObjectUtil {

    /**
     * 取基础资料值（动态对象取其主键，或主键值本身）的长整型，空值为 0
     */
    public static long getDynamicObjectLongValue(Object value) {
        // A DynamicObject contributes its primary key. Numbers convert directly, so a Double 3.9
        // becomes 3, and text such as " 42 " trims to 42. Null or blank gives 0, and other text
        // throws NumberFormatException.
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String str = value.toString().trim();
        return StringUtils.isEmpty(str) ? 0L : Long.parseLong(str);
    }
}
