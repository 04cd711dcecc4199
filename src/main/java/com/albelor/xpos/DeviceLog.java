package com.albelor.xpos;

import android.util.Log;

/**
 * Driver log, written to the Android log under the tag "MPOS". Trace and verbose both go to the verbose level.
 */
public class DeviceLog {
    private static final String TAG = "MPOS";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void trace(String message) {
        Log.v(TAG, message);
    }

    public static void verbose(String message) {
        Log.v(TAG, message);
    }
}
