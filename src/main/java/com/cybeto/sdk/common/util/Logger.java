/*
 * Sends the SDK's messages to the Android log at debug or error level, with or without a
 * throwable. Only the debug form that takes a pattern fills numbered placeholders through format
 * before logging.
 */
package com.cybeto.sdk.common.util;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log. Patterns take {0}-style arguments.
 */
public class Logger {

    public static void debug(String tag, String pattern, Object... args) {
        Log.d(tag, format(pattern, args));
    }

    public static void debug(String tag, Throwable throwable, String message) {
        Log.d(tag, message, throwable);
    }

    public static void error(String tag, Throwable throwable, String message) {
        Log.e(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * Replaces each {i} with String.valueOf(args[i]), in order and at every place it occurs, so
     * "x={0}, y={0}" with args (5) gives "x=5, y=5"; a null pattern becomes the text "null".
     */
    private static String format(String pattern, Object... args) {
        String message = String.valueOf(pattern);
        for (int i = 0; i < args.length; i++) {
            message = message.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return message;
    }
}
