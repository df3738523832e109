/*
 * Stand-in for the maker's logging helper in its SDK (com.brivalor.util), which is not served by
 * any registry. It hands on to android.util.Log.
 */
package com.brivalor.util;

public final class Log {

    private static final String TAG_PREFIX = "TD-";

    private Log() {
    }

    /**
     * Makes a log tag (and preference file name) from a class name.
     */
    public static String makeTag(String name) {
        return TAG_PREFIX + name;
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, Throwable tr) {
        android.util.Log.w(tag, tr);
    }

    public static void w(String tag, Throwable tr, String msg) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
