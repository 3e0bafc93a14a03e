package com.norritec.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
    public void now() {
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
                EventResult.touchEntries);
        assertEquals(3, EventResult.touchCount);
        assertEquals(1, EventResult.moveEntryCount);
        assertEquals(2, EventResult.downUpEntryCount);
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP), appGot);
    }

    @Test
    public void typingIsRecorded() {
        screen();
        long since = SystemClock.uptimeMillis() - Constants.lastResetUptime;

        field.append("h");
        field.append("i");
        field.append(" there");

        assertEquals("2," + since + ",7;2," + since + ",7;2," + since + ",7,1;", EventResult.textEntries);
        assertEquals(3, EventResult.textChangeCount);
        assertEquals(3, EventResult.textEntryCount);

        // a field whose tracking is off reports nothing
        List<Object> reported = new ArrayList<>();
        TextChangeWatcher off = new TextChangeWatcher(9, false);
        off.addObserver((watcher, event) -> reported.add(event));
        off.onTextChanged("abc", 0, 0, 3);
        assertEquals(List.of(), reported);
    }

    @Test
    public void textRunsFieldsAddedLaterAndTheCap() {
        Activity activity = screen().get();
        for (int i = 0; i < 10; i++) {
            field.append("a");
        }
        // Nine entries for one uninterrupted run in a field; every change is still counted.
        assertEquals(9, EventResult.textEntries.split(";").length);
        assertEquals(10, EventResult.textChangeCount);

        // A field that appears after the screen is shown (as React Native adds them) is watched
        // too, and moving to it starts a new run.
        EditText later = new EditText(activity);
        later.setId(8);
        ((LinearLayout) field.getParent()).addView(later);
        shadowOf(Looper.getMainLooper()).idle();
        later.append("b");
        assertTrue(EventResult.textEntries.endsWith(",8;"));
        assertEquals(10, EventResult.textEntryCount);

        // Only the first 50 changes are reported.
        EventResult.textChangeCount = 50;
        later.append("c");
        assertEquals(10, EventResult.textEntryCount);
    }

    @Test
    public void afterTheLastActivityStopsTheRecordIsFlushedAndPosted() throws Exception {
        Collector collector = Collector.start(RuntimeEnvironment.getApplication());
        try {
            ActivityController<Activity> controller = screen();
            Activity activity = controller.get();
            // Count 1 is on the schedule, but nothing is flushed or posted while the session runs.
            touch(activity, MotionEvent.ACTION_DOWN, t, 10, 300);
            touch(activity, MotionEvent.ACTION_MOVE, t + 10, 10, 310);
            touch(activity, MotionEvent.ACTION_UP, t + 20, 10, 310);
            controller.pause().stop();
            assertTrue(Constants.sessionStopped);

            // Counts 4 and 5 are off the schedule; 6 flushes and posts the whole record.
            touch(activity, MotionEvent.ACTION_DOWN, t + 500, 20, 300);
            touch(activity, MotionEvent.ACTION_MOVE, t + 510, 20, 320);
            touch(activity, MotionEvent.ACTION_UP, t + 520, 20, 320);
            String posted = collector.next();
            assertTrue(posted, posted.startsWith("POST /record?kind=1 {\"touches\":\"" + EventResult.touchEntries + "\","));
            assertTrue(posted, posted.contains("\"touchCount\":6,"));
            assertEquals(CacheController.getInstance().record(), posted.substring(posted.indexOf('{')));

            // Then 7 to 15 are off the schedule and 16 is on it.
            EventResult.touchCount = 14;
            touch(activity, MotionEvent.ACTION_DOWN, t + 600, 20, 300);
            touch(activity, MotionEvent.ACTION_UP, t + 610, 20, 300);
            assertTrue(collector.next().contains("\"touchCount\":16,"));

            // A text change on the schedule (count 1) posts too.
            field.append("x");
            posted = collector.next();
            assertTrue(posted, posted.startsWith("POST /record?kind=4 "));
            assertTrue(posted, posted.contains("\"texts\":\"" + EventResult.textEntries + "\","));
        } finally {
            collector.stop();
        }
    }

    @Test
    public void secondPointersCancelAndTheCaps() {
        Activity activity = screen().get();
        Window.Callback callback = activity.getWindow().getCallback();
        touch(activity, MotionEvent.ACTION_DOWN, t, 10, 300);
        EventResult.touchEntries = "";

        // A second finger's down and up describe that finger; a move has one entry per finger.
        callback.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 10, 0));
        callback.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, t + 20, 5));
        callback.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 30, 5));
        assertEquals("2,10,50,300,2,1,1,-1;1,10,15,305,2,1,1,-1;1,10,55,305,2,1,1,-1;3,10,55,305,2,1,1,-1;",
                EventResult.touchEntries);
        assertEquals(2, EventResult.moveEntryCount);

        // A cancel is neither counted nor recorded; moves and downs/ups past 50 are counted, not recorded.
        touch(activity, MotionEvent.ACTION_CANCEL, t + 40, 10, 300);
        EventResult.moveEntryCount = 50;
        EventResult.downUpEntryCount = 50;
        touch(activity, MotionEvent.ACTION_DOWN, t + 50, 10, 300);
        touch(activity, MotionEvent.ACTION_MOVE, t + 60, 10, 310);
        assertEquals(4, EventResult.touchEntries.split(";").length);
        assertEquals(6, EventResult.touchCount);

        // The app still got every touch.
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_MOVE), appGot);
    }

    /** Fingers at (10 + shift, 300 + shift) and (50 + shift, 300 + shift). */
    private MotionEvent twoFingers(int action, long time, int shift) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 10 + 40 * i + shift;
            coords[i].y = 300 + shift;
        }
        return MotionEvent.obtain(t, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void theSessionStopsOnlyWhenTheLastActivityStops() {
        ActivityController<Activity> first = screen();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        assertFalse(Constants.sessionStopped);

        // Rotating recreates the activity; that is no stop of the app.
        second.recreate();
        assertFalse(Constants.sessionStopped);

        second.pause().stop();
        assertTrue(Constants.sessionStopped);
    }
}
