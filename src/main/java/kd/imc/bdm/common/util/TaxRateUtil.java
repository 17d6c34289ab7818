/*
 * Converts tax-rate text to a decimal string by taking its first number and dividing it by 100.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 税率工具
 */
public class TaxRateUtil {

    private static final Pattern NUMBER = Pattern.compile("\\d+(\\.\\d+)?");

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * 百分比税率转小数，如 "13%"、"13" 转为 "0.13"；多个税率（如 "3%,5%"）取第一个；
     * 不含数字的税率（如免税、不征税）为 "0"
     */
    public static String percent2Point(String percent) {
        if (StringUtils.isBlank(percent)) {
            return "0";
        }
        Matcher matcher = NUMBER.matcher(percent);
        // Only the first run of digits counts: 3%,5% gives 0.03 and 13.5% gives 0.135.
        if (!matcher.find()) {
            return "0";
        }
        BigDecimal rate = new BigDecimal(matcher.group()).divide(HUNDRED);
        // Any zero, such as 0% or 0.0, returns the literal 0 whatever its scale.
        if (rate.compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        }
        return rate.stripTrailingZeros().toPlainString();
    }
}
