package com.norritec.analytics;

/**
 * The session's record, shared by the touch and text-change recorders. The names are not what
 * the fields hold; each field's comment says what it holds.
 */
public final class EventResult {

    /** Text changes seen so far, in every field. */
    public static int startTime = 0;

    /** Touches seen so far (down, move and up). */
    public static int endTime = 0;

    /** Move entries recorded (one per pointer). */
    public static int successCount = 0;

    /** Down and up entries recorded. */
    public static int failureCount = 0;

    /** Text-change entries recorded. */
    public static int sensorCount = 0;

    /** Text-change entries recorded in the current run of changes in one field. */
    public static int sampleCount = 0;

    /** Touch entries, "action,delta,x,y,pointerCount,1,toolType,-1;" each. */
    public static String eventId = "";

    /** Text-change entries, "type,timeDelta,sourceId[,1];" each. */
    public static String eventSessionId = "";

    /** Running checksum of the touch entries. */
    public static long eventTimestamp = 0;

    /** Running checksum of the text-change entries. */
    public static long eventDurationMs = 0;

    private EventResult() {
    }
}
