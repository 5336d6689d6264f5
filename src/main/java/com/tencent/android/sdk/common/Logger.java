/*
 * Static wrappers over android.util.Log that use the OpenSdkLog tag when none is given; the one-
 * and two-argument error overloads also call dev, which logs at error level as well.
 */
package com.tencent.android.sdk.common;

import android.util.Log;

public class Logger {
    public static final String OpenSns = "OpenSdkLog";

    public static void error(String TAG, String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    public static void error(String TAG, String msg) {
        // dev logs at error level too, so this message is written twice with the same tag.
        dev(TAG, msg);
        Log.e(TAG, msg);
    }

    public static void error(String msg) {
        dev(msg);
        Log.e(OpenSns, msg);
    }

    public static void debug(String TAG, String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(OpenSns, msg);
    }

    public static void logD(String TAG, String str) {
        Log.d(TAG, str);
    }

    public static void dev(String TAG, String msg) {
        Log.e(TAG, msg);
    }

    public static void dev(String msg) {
        Log.e(OpenSns, msg);
    }
}
