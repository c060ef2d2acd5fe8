package com.quaratec.utility;

import android.util.Log;

/**
 * Debug logging. Each call names its tag, its message and whether the caller's debug flag is on;
 * nothing is logged when that flag is off.
 */
public class Dlog {

    public static void v(String tag, String msg, boolean enabled) {
        if (enabled) Log.v(tag, msg);
    }

    public static void d(String tag, String msg, boolean enabled) {
        if (enabled) Log.d(tag, msg);
    }

    public static void i(String tag, String msg, boolean enabled) {
        if (enabled) Log.i(tag, msg);
    }

    public static void w(String tag, String msg, boolean enabled) {
        if (enabled) Log.w(tag, msg);
    }

    public static void e(String tag, String msg, boolean enabled) {
        if (enabled) Log.e(tag, msg);
    }
}
