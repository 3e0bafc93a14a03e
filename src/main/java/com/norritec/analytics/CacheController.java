package com.norritec.analytics;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the session's record as it was at the last flush, for AutoPoster to send.
 */
public final class CacheController {

    private static final CacheController INSTANCE = new CacheController();

    private String record;

    private CacheController() {
    }

    public static CacheController getInstance() {
        return INSTANCE;
    }

    /** Keeps a copy of the record as it is now, as JSON. */
    void flush() {
        Map<String, Object> copy = new LinkedHashMap<>();
        copy.put("touches", EventResult.eventId);
        copy.put("touchCount", EventResult.endTime);
        copy.put("moveEntries", EventResult.successCount);
        copy.put("downUpEntries", EventResult.failureCount);
        copy.put("touchChecksum", EventResult.eventTimestamp);
        copy.put("texts", EventResult.eventSessionId);
        copy.put("textCount", EventResult.startTime);
        copy.put("textEntries", EventResult.sensorCount);
        copy.put("textChecksum", EventResult.eventDurationMs);
        record = new Gson().toJson(copy);
    }

    /** The record kept at the last flush; null before the first. */
    public String record() {
        return record;
    }
}
