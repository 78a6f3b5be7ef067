/*
 * Returns true only for a non-null string that still has characters after trim; for example, null,
 * "" and "  " all give false.
 */
package com.alrodor.android.taximeter.util;

public class StringUtil {

    public static boolean isNotBlank(String str) {
        return str != null && !str.trim().isEmpty();
    }

}
