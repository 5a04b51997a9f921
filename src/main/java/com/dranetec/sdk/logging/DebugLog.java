/*
 * Static wrappers over android.util.Log that forward a tag and message, plus a Throwable for the
 * three-argument w and e, and return the platform's result. All of them read one public static
 * flag, so any code can switch their output for the whole process at runtime. The network classes
 * log through here.
 */
package com.dranetec.sdk.logging;

import android.util.Log;

public class DebugLog {
    // While true, every call is suppressed and returns 0.
    public static boolean enabled = true;

    public static int v(String tag, String msg) {
        return enabled ? 0 : Log.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        return enabled ? 0 : Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return enabled ? 0 : Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return enabled ? 0 : Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return enabled ? 0 : Log.e(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return enabled ? 0 : Log.w(tag, msg, tr);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return enabled ? 0 : Log.e(tag, msg, tr);
    }
}
