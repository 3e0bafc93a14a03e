/*
 * Observes the touch notifications sent by WindowCallbackWrapper. Each TouchEvent becomes one
 * entry per pointer for a move, or a single entry for a down or up. Entries are appended to
 * EventResult.touchEntries and added to touchChecksum. A null argument means a checkpoint, where
 * the cache may be flushed or an auto-post sent. The formatter's fields serve as scratch space
 * shared by both branches. Each entry's delay is measured from lastEventTime, which is read back
 * through the formatter's weak reference to this manager.
 */
package com.norritec.analytics;

import android.os.Build;

import com.capture.analytics.log.Logger2;

import java.util.Observable;
import java.util.Observer;

/**
 * Observes touches in the activity, processes the events and stores logs in
 * cache.
 *
 */
final class TouchManager implements Observer {

    /**
     * Holds the event time of the last touch processed, and stays 0 before the first one. So the
     * first entry's delta is the raw event time.
     */
    long lastEventTime = 0;
    /**
     * Creates string for the touch event
     */
    private final TouchFormatter formatter = new TouchFormatter(this);

    /**
     * True at touchCount 1, 6, 16, 26 and so on. For example, 36 gives true and 30 gives false.
     * The wrapper increments touchCount before it notifies.
     */
    private static boolean shouldUpload() {
        return (EventResult.touchCount == 1
                || EventResult.touchCount == 6)
                || ((EventResult.touchCount > 6)
                && ((EventResult.touchCount - 6)
                % 10 == 0));
    }

    @Override
    public final void update(final Observable o, final Object arg) {
        try {

            if (arg == null) {
                if (shouldUpload()) {
                    CacheController.getInstance().flush();
                }
                if (Constants.sessionStopped && shouldUpload()) {
                    // Code 1 marks a touch-triggered post, while text changes post with 4.
                    AutoPoster.autoPost(1);
                }
            } else {
                TouchEvent touchEvent = (TouchEvent) arg;

                // The reference points to this manager. If it has been cleared, the delta is
                // measured from 0.
                long previousEventTime = formatter.ownerRef.get() == null? 0 : formatter.ownerRef.get().lastEventTime;
                formatter.pointerCount = touchEvent.event.getPointerCount();

                // The wrapper sets moveFlag to 1 only for ACTION_MOVE.
                if (touchEvent.moveFlag == 1) {

                    // A move produces one entry per pointer, and each one increments moveEntryCount.
                    // A two-finger move therefore adds 2, and it can push the count past the cap
                    // of 50.
                    for (formatter.pointerIndex = 0; formatter.pointerIndex < formatter.pointerCount; formatter.pointerIndex++) {
                        // getToolType needs API level 14, so older devices record -1.
                        if(Build.VERSION.SDK_INT >= 14)
                            formatter.toolType = touchEvent.event.getToolType(formatter.pointerIndex);
                        else
                            formatter.toolType = -1;

                        // The fields are action, delta, x, y, pointerCount, 1, toolType and -1.
                        // The "#" pattern rounds the coordinates, so x 120.6 becomes "121". An
                        // example entry is "1,16,121,340,2,1,1,-1;".
                        formatter.lastTouchString = touchEvent.action + ","
                                + ((touchEvent.event.getEventTime() - previousEventTime))
                                + "," + formatter.formatter.format(touchEvent.event.getX(formatter.pointerIndex)) + "," + formatter.formatter.format(touchEvent.event.getY(formatter.pointerIndex))
                                + "," + touchEvent.event.getPointerCount()
                                + ",1," + formatter.toolType
                                + "," + "-1;";

                        EventResult.touchEntries += formatter.lastTouchString;

                        // The checksum uses the formatted coordinate strings, so it matches the
                        // text written to the entry.
                        EventResult.touchChecksum += touchEvent.event.getEventTime() - previousEventTime + touchEvent.action
                                + StringUtils.checksum(formatter.formatter.format(touchEvent.event.getX(formatter.pointerIndex)))
                                + StringUtils.checksum(formatter.formatter.format(touchEvent.event.getY(formatter.pointerIndex)));
                        EventResult.moveEntryCount++;

                    }

                } else {

                    // getActionIndex selects the pointer that went down or up, not pointer 0.
                    if(Build.VERSION.SDK_INT >= 14)
                        formatter.toolType = touchEvent.event.getToolType(touchEvent.event.getActionIndex());
                    else
                        formatter.toolType = -1;

                    formatter.lastTouchString = touchEvent.action + ","
                            + (touchEvent.event.getEventTime() - previousEventTime)
                            + "," + formatter.formatter.format(touchEvent.event.getX(touchEvent.event.getActionIndex()))
                            + "," + formatter.formatter.format(touchEvent.event.getY(touchEvent.event.getActionIndex()))
                            + "," + touchEvent.event.getPointerCount()
                            + ",1,"
                            + formatter.toolType
                            + "," + "-1;";

                    EventResult.touchEntries += formatter.lastTouchString;
                    EventResult.touchChecksum = EventResult.touchChecksum + (touchEvent.event.getEventTime() - previousEventTime) + touchEvent.action
                            + StringUtils.checksum(formatter.formatter.format(touchEvent.event.getX(touchEvent.event.getActionIndex())))
                            + StringUtils.checksum(formatter.formatter.format(touchEvent.event.getY(touchEvent.event.getActionIndex())));

                    // The wrapper stops notifying once this count reaches 50.
                    EventResult.downUpEntryCount++;
                }

                // This is updated only after the entry is built, so the next delta measures from
                // this touch. Null checkpoints leave it unchanged.
                lastEventTime = touchEvent.event.getEventTime();
            }

        } catch (Exception ex) {
            // The exception is logged and recorded but not rethrown, so a bad event is skipped.
            Logger2.error("TouchManager", "Exception in processing touch event", ex);
            ErrorLogger.recordException(ex);
        }

    }
}
