/*
 * Stand-in for xUtils' LogUtils (not served by any registry): static d/e/w/i logging over
 * android.util.Log, tagged with the simple name of the calling class. Callers often pass
 * e.getMessage(), which may be null, so a null message is logged as "null".
 */
package com.lidroid.xutils.util;

import android.util.Log;

public class LogUtils {

    private LogUtils() {
    }

    public static void d(String content) {
        Log.d(callerTag(), String.valueOf(content));
    }

    public static void e(String content) {
        Log.e(callerTag(), String.valueOf(content));
    }

    public static void e(String content, Throwable tr) {
        Log.e(callerTag(), String.valueOf(content), tr);
    }

    public static void w(String content) {
        Log.w(callerTag(), String.valueOf(content));
    }

    public static void i(String content) {
        Log.i(callerTag(), String.valueOf(content));
    }

    /**
     * [0] is this method, [1] the LogUtils method, [2] its caller.
     */
    private static String callerTag() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length < 3)
            return "LogUtils";
        String className = trace[2].getClassName();
        // xUtils builds the tag from the caller's class, method and line number; this stub uses
        // only the simple class name.
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
