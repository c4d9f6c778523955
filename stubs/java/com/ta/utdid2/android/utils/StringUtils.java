/*
 * Stand-in for the string helpers of com.ta.utdid2 (bundled with the Alipay SDK), which no
 * registry serves.
 */
package com.ta.utdid2.android.utils;

public class StringUtils {

    private StringUtils() {
    }

    /** True for null and for the empty string. */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
