package com.norritec.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import com.capture.analytics.log.Logger2;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Starts touch and text-change recording on every activity of the app: each window's callback is
 * wrapped in a WindowCallbackWrapper observed by one TouchManager, and each text field gets a
 * TextChangeWatcher observed by one TextChangeManager. The session is stopped when the app's last
 * activity stops.
 */
public final class Recorder implements Application.ActivityLifecycleCallbacks {

    /** Manifest meta-data (in application) holding the collector's URL. */
    public static final String COLLECTOR_URL = "com.norritec.analytics.COLLECTOR_URL";

    private final TouchManager touchManager = new TouchManager();
    private final TextChangeManager textChangeManager = new TextChangeManager();
    /**
     * Weak keys let destroyed activities be collected. add() returns false for an activity already
     * seen, so its fields are set up only once.
     */
    private final Set<Activity> watchedActivities = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * The tree is walked again after every layout, so this set makes sure each field gets only one
     * watcher.
     */
    private final Set<EditText> watchedFields = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Activities started and not yet stopped. When it reaches zero, none of the app's activities
     * is visible.
     */
    private int startedActivities = 0;

    private Recorder() {
    }

    /** Starts a session with an empty record and records the app's activities into it. */
    public static void start(Application app) {
        // The record lives in static fields, so each start clears whatever an earlier session left
        // in them.
        EventResult.textChangeCount = EventResult.touchCount = 0;
        EventResult.moveEntryCount = EventResult.downUpEntryCount = 0;
        EventResult.textEntryCount = EventResult.runEntryCount = 0;
        EventResult.touchEntries = EventResult.textEntries = "";
        EventResult.touchChecksum = EventResult.textChecksum = 0;
        Constants.sessionStopped = false;
        Constants.lastResetUptime = SystemClock.uptimeMillis();
        // If NameNotFoundException is thrown, the collector URL keeps whatever value it already
        // had.
        try {
            AutoPoster.collectorUrl = app.getPackageManager()
                    .getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(COLLECTOR_URL);
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("Recorder", "Exception in reading the collector URL", e);
        }
        // Only activities created after this call get a wrapped window callback.
        app.registerActivityLifecycleCallbacks(new Recorder());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Window window = activity.getWindow();
        // Each created activity's window gets its own wrapper, and all of them report to the one
        // TouchManager.
        WindowCallbackWrapper wrapper = new WindowCallbackWrapper(window.getCallback());
        wrapper.addObserver(touchManager);
        window.setCallback(wrapper);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Text fields can be added at any time (React Native adds them after the first render), so
        // the window's views are looked through again after each layout.
        if (watchedActivities.add(activity)) {
            final View decor = activity.getWindow().getDecorView();
            watchTextFields(decor);
            // This runs on every layout and walks the whole tree. watchedFields keeps the watchers
            // from stacking up.
            decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> watchTextFields(decor));
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
        // During a configuration change the old activity stops before the new one starts. The
        // count touches zero then, but that must not end the session.
        if (startedActivities == 0 && !activity.isChangingConfigurations()) {
            Constants.sessionStopped = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private void watchTextFields(View view) {
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            if (watchedFields.add(field)) {
                // A field with no id gives View.NO_ID, so all such fields report the same
                // sourceId.
                TextChangeWatcher watcher = new TextChangeWatcher(field.getId(), true);
                watcher.addObserver(textChangeManager.observer);
                field.addTextChangedListener(watcher);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                watchTextFields(group.getChildAt(i));
            }
        }
    }
}
