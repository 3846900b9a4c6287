package com.cybeto.sdk.common.util;

public class Utils {

    /**
     * Whether the string holds something other than white space.
     */
    public static boolean hasText(String text) {
        return (text != null) && (text.trim().length() > 0);
    }
}
