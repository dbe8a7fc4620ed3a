/*
 * Null-tolerant string checks: empty means no characters at all, while blank also accepts strings
 * that trim reduces to empty, such as spaces.
 */
package com.zentedor.ape.utils;

public class StringUtils {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNullOrBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
