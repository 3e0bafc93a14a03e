package com.norritec.analytics;

import android.util.Log;

/**
 * Where the recorders send the exceptions they catch.
 */
final class ErrorLogger {

    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {
    }

    static void recordException(Exception e) {
        Log.e(TAG, "Exception while recording", e);
    }
}
