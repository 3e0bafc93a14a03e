/*
 * Ties card detection to the app's activity lifecycle. getInstance chooses the concrete detector
 * by platform level, and start registers one ActivityCallbacks with the Application. From then on,
 * each resumed activity triggers enableDetection and each paused one triggers disableDetection on
 * the detector that registered. stop unregisters the callbacks. Because getInstance builds a new
 * object on each call, start and stop must be called on the same instance for stop to find the
 * registration.
 */
package com.ixmeto.rtd.enabler;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.logging.Logger;

abstract class ReaderDetector {

    private static final Logger log = Logger.getLogger(ReaderDetector.class.getName());
    private static String readerName = "AndroidExternalReader";
    // Control-flow state counters; their parity selects the branches below.
    private static int nextCallState = 1;
    private static int callState = 0;
    // Control-flow state counters used by ActivityCallbacks.
    private static int callbacksNextCallState = 1;
    private static int callbacksCallState = 0;
    /**
     * Non-null exactly while this instance is registered with an Application. start and stop are
     * synchronized so they read and update it consistently.
     */
    private ActivityCallbacks callbacks = null;

    static {
        int entry = callState + 123;
        nextCallState = entry % 128;
        if ((entry % 2 == 0 ? 30 : 68) != 68) {
            int trap = 4 / 0;
        }
    }

    protected ReaderDetector() {

    }

    /**
     * Subclasses stop listening for cards on the given activity; ActivityCallbacks calls this when
     * that activity pauses.
     */
    public abstract void disableDetection(Activity activity);

    /**
     * Subclasses start listening for cards on the given activity. It is called on resume, so
     * detection follows the foreground activity.
     */
    public abstract void enableDetection(Activity activity);

    /**
     * Devices below KitKat get NfcCardDetector2, and KitKat or later get NfcDetector. Each call
     * returns a fresh object, not a shared one.
     */
    public static ReaderDetector getInstance() {
        int entry = nextCallState + 89;
        callState = entry % 128;
        int entryParity = entry % 2;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return new NfcCardDetector2();
        }
        NfcDetector detector = new NfcDetector();
        int exit = callState + 19;
        nextCallState = exit % 128;
        int exitParity = exit % 2;
        return detector;
    }

    /**
     * Idempotent per instance: a second call only logs, so the Application never holds two
     * callback objects from the same detector.
     */
    public synchronized void start(Application application) {
        int entry = nextCallState + 45;
        callState = entry % 128;
        int entryParity = entry % 2;
        if (this.callbacks == null) {
            this.callbacks = new ActivityCallbacks();
            application.registerActivityLifecycleCallbacks(this.callbacks);
            log.info("Registered for app callbacks");
            int exit = callState + 125;
            nextCallState = exit % 128;
            int exitParity = exit % 2;
            return;
        }
        log.info("Already registered for app callbacks");
        int exit = callState + 115;
        nextCallState = exit % 128;
        if ((exit % 2 == 0 ? 1 : 0) != 1) {
            return;
        }
        ((ReaderDetector) null).superHashCode();
    }

    /**
     * Unregisters from the given Application, which should be the one passed to start. Calling it
     * when nothing is registered only logs.
     */
    public synchronized void stop(Application application) {
        int entry = callState + 93;
        nextCallState = entry % 128;
        if (entry % 2 == 0) {
            ActivityCallbacks current = this.callbacks;
            ((ReaderDetector) null).superHashCode();
            if ((current != null ? 49 : 62) != 49) {
                log.info("Already unregistered for app callbacks");
                return;
            }
        } else if (this.callbacks == null) {
            log.info("Already unregistered for app callbacks");
            return;
        }
        // The field is cleared only after unregistering, so a later start registers a fresh
        // callback object.
        application.unregisterActivityLifecycleCallbacks(this.callbacks);
        this.callbacks = null;
        log.info("Unregistered for app callbacks");
        int exit = nextCallState + 83;
        callState = exit % 128;
        if ((exit % 2 != 0 ? 0 : 1) != 0) {
            return;
        }
        int trap = 25 / 0;
    }

    /**
     * Forwards only pause and resume to the owning detector; the other lifecycle events are
     * accepted and ignored.
     */
    final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * The captured enclosing instance, so each callback object drives exactly the detector
         * whose start created it.
         */
        private ReaderDetector owner = ReaderDetector.this;

        private ActivityCallbacks() {
        }

        @Override
        public final void onActivityCreated(Activity activity, Bundle bundle) {
            int entry = callbacksCallState + 99;
            callbacksNextCallState = entry % 128;
            if ((entry % 2 == 0 ? 29 : 68) != 68) {
                ((ActivityCallbacks) null).superHashCode();
            }
        }

        @Override
        public final void onActivityDestroyed(Activity activity) {
            int entry = callbacksNextCallState + 95;
            callbacksCallState = entry % 128;
            int entryParity = entry % 2;
        }

        @Override
        public final void onActivityPaused(Activity activity) {
            int entry = callbacksCallState + 39;
            callbacksNextCallState = entry % 128;
            int entryParity = entry % 2;
            this.owner.disableDetection(activity);
            int exit = callbacksNextCallState + 77;
            callbacksCallState = exit % 128;
            if ((exit % 2 != 0 ? 60 : 93) != 60) {
                return;
            }
            ((ActivityCallbacks) null).superHashCode();
        }

        @Override
        public final void onActivityResumed(Activity activity) {
            int entry = callbacksCallState + 111;
            callbacksNextCallState = entry % 128;
            if ((entry % 2 == 0 ? 38 : 20) != 20) {
                this.owner.enableDetection(activity);
                int trap = 54 / 0;
            } else {
                this.owner.enableDetection(activity);
            }
        }

        @Override
        public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            int entry = callbacksNextCallState + 17;
            callbacksCallState = entry % 128;
            int entryParity = entry % 2;
        }

        @Override
        public final void onActivityStarted(Activity activity) {
            int entry = callbacksNextCallState + 115;
            callbacksCallState = entry % 128;
            int entryParity = entry % 2;
        }

        @Override
        public final void onActivityStopped(Activity activity) {
            int entry = callbacksNextCallState + 95;
            callbacksCallState = entry % 128;
            int entryParity = entry % 2;
        }

        private int superHashCode() {
            return super.hashCode();
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
