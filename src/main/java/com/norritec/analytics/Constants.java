package com.norritec.analytics;

/**
 * Session flags and time base.
 */
final class Constants {

    /** True once the app's last activity has stopped; the next event then flushes the record. */
    static boolean sessionStopped = false;

    /** The uptimeMillis() at which recording started; text-change times count from it. */
    static long lastResetUptime = 0;

    /** Set to 1 on every touch. */
    static int retryCount = 0;

    /** Set to 1 on every touch. */
    static int eventCount = 0;

    private Constants() {
    }
}
