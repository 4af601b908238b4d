/*
 * Passes tagged messages to android.util.Log only while a static flag is on. The flag starts on,
 * and setEnvironment("prod") turns it off in any letter case. logVerbose writes nothing either
 * way.
 */
package com.brilalix.mortgage.android.hk.util;

import android.util.Log;

public class Logger {

    private static boolean enabled = true;

    public static void logVerbose(String TAG, String target) {
        if (enabled) {
            // verbose messages are not written to the log
        }
    }

    public static void logDebug(String TAG, String target) {
        if (enabled) {
            Log.d(TAG, target);
        }
    }

    public static void logError(String TAG, String target) {
        if (enabled) {
            Log.e(TAG, target);
        }
    }

    public static void logInfo(String TAG, String target) {
        if (enabled) {
            Log.i(TAG, target);
        }
    }

    public static void setEnvironment(String env) {
        // Any other value, including null, turns logging back on. For example, "PROD" gives false
        // and "uat" gives true.
        enabled = !"prod".equalsIgnoreCase(env);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void logWarn(String TAG, String msg) {
        if (enabled) {
            Log.w(TAG, msg);
        }
    }

    public static void logWarnWithThrowable(String TAG, String msg, Throwable tr) {
        if (enabled) {
            Log.w(TAG, msg, tr);
        }
    }
}
