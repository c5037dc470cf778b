/*
 * Writes every library message at debug level under one fixed tag, which the tests filter the log
 * by.
 */
package com.tapsdk.tapconnect.utils;

import android.util.Log;

public class LogUtil {
    public static final String TAG = "TapConnect";

    public static void logd(String msg) {
        Log.d(TAG, msg);
    }
}
