/*
 * Static wrappers over android.util.Log at debug, info, warn and error levels; each passes the tag
 * through unchanged and turns a null message into the text "null" with String.valueOf.
 */
package com.meldelix.core.util;

/**
 * The SDK's logging, over android.util.Log.
 */
public final class Log {
    /**
     * The private constructor leaves only static use.
     */
    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable t) {
        android.util.Log.e(tag, String.valueOf(msg), t);
    }
}
