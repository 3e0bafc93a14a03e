package com.capture.analytics.log;

import android.util.Log;

/**
 * Logger for the recording classes.
 */
public final class Logger2 {

    private Logger2() {
    }

    /**
     * Logs at error level with the throwable's stack trace.
     */
    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
