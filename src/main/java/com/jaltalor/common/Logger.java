/*
 * Writes messages to the Android log under one tag. Each debug-level alias ends in debug, which
 * turns any object into text with String.valueOf. The info and warn calls pass their string
 * straight to Log.
 */
package com.jaltalor.common;

import android.util.Log;

public class Logger {
    private static final String TAG = "jaltalor";
    public static boolean isDebug = false;

    public static void debug(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        debug(msg);
    }

    public static void log(String msg) {
        debug(msg);
    }

    public static void logDebug(String msg) {
        debug(msg);
    }

    public static void logObject(Object msg) {
        debug(msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String msg) {
        info(msg);
    }

    public static void logWarn(String msg) {
        Log.w(TAG, msg);
    }
}
