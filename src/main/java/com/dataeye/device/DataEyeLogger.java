package com.dataeye.device;

import android.util.Log;

/**
 * Debug log of the device look-ups, under the single tag DataEye.
 */
class DataEyeLogger {
    private static final String TAG = "DataEye";

    static void log(String message) {
        Log.d(TAG, message);
    }
}
