/*
 * Returns a random java.util.UUID as 32 hex characters without dashes.
 */
package kd.imc.bdm.common.util;

/**
 * 32位（不含“-”）随机UUID
 */
public class UUID {

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
