/*
 * True for null or a zero-length string; whitespace alone counts as non-empty.
 */
package com.Ralsalia.truckingtodaytv.helper;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.isEmpty();
    }
}
