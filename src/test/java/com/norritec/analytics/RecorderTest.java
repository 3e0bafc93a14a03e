package com.norritec.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import collector.Collector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

    private final List<Integer> appGot = new ArrayList<>();
    private EditText field;
    private long t;

    @Before
    public void newSession() {
        // The record is static and outlives each test's app; start every test from an empty one.
        EventResult.startTime = EventResult.endTime = 0;
        EventResult.successCount = EventResult.failureCount = 0;
        EventResult.sensorCount = EventResult.sampleCount = 0;
        EventResult.eventId = EventResult.eventSessionId = "";
        EventResult.eventTimestamp = EventResult.eventDurationMs = 0;
        Constants.sessionStopped = false;
        t = SystemClock.uptimeMillis();
    }

    /** The app's activity, started, with a text field (id 7) above an area whose own touch handler notes each touch. */
    private ActivityController<Activity> screen() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        Activity activity = controller.get();
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        field = new EditText(activity);
        field.setId(7);
        content.addView(field);
        content.setOnTouchListener((view, event) -> appGot.add(event.getActionMasked()));
        activity.setContentView(content);
        controller.start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void touch(Activity activity, int action, long time, float x, float y) {
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    @Test
    public void touchesAreRecordedAndStillReachTheApp() {
        Activity activity = screen().get();
        assertTrue(activity.getWindow().getCallback() instanceof WindowCallbackWrapper);

        touch(activity, MotionEvent.ACTION_DOWN, t, 10, 300);
        touch(activity, MotionEvent.ACTION_MOVE, t + 16, 12.6f, 310);
        touch(activity, MotionEvent.ACTION_UP, t + 40, 12.6f, 310);

        assertEquals("2," + t + ",10,300,1,1,0,-1;1,16,13,310,1,1,0,-1;3,24,13,310,1,1,0,-1;",
                EventResult.eventId);
        assertEquals(3, EventResult.endTime);
        assertEquals(1, EventResult.successCount);
        assertEquals(2, EventResult.failureCount);
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), appGot);
    }
}
