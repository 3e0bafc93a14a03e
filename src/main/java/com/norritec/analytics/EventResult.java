package com.norritec.analytics;

/**
 * The session's record, shared by the touch and text-change recorders.
 */
public final class EventResult {

    /** Text changes seen so far, in every field. */
    public static int textChangeCount = 0;

    /** Touches seen so far (down, move and up). */
    public static int touchCount = 0;

    /** Move entries recorded (one per pointer). */
    public static int moveEntryCount = 0;

    /** Down and up entries recorded. */
    public static int downUpEntryCount = 0;

    /** Text-change entries recorded. */
    public static int textEntryCount = 0;

    /** Text-change entries recorded in the current run of changes in one field. */
    public static int runEntryCount = 0;

    /** Touch entries, "action,delta,x,y,pointerCount,1,toolType,-1;" each. */
    public static String touchEntries = "";

    /** Text-change entries, "type,timeDelta,sourceId[,1];" each. */
    public static String textEntries = "";

    /** Running checksum of the touch entries. */
    public static long touchChecksum = 0;

    /** Running checksum of the text-change entries. */
    public static long textChecksum = 0;

    private EventResult() {
    }
}
