package com.calvotro.daysmatter.utils;

import android.util.Log;

public class LogHelper {
    private static final String TAG = "LogHelper";

    /**
     * Logs the tag with the current time in milliseconds, to time a piece of work.
     */
    public static void stamp(String tag) {
        Log.d(TAG, tag + System.currentTimeMillis());
    }
}
