package com.velvovik.utils;

/**
 * The tracker's log: debug and info lines are written only in DEBUG_MODE, warnings and errors
 * always.
 */
public class Log {

    public static final boolean DEBUG_MODE = false;

    public static void d(String tag, String msg) {
        if (DEBUG_MODE) {
            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (DEBUG_MODE) {
            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
