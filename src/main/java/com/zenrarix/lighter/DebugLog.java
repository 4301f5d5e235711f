/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package com.zenrarix.lighter;

import android.util.Log;

public class DebugLog {

    private static final String TAG = "Lighter";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
