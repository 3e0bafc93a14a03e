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
        copy.put("touches", EventResult.touchEntries);
        copy.put("touchCount", EventResult.touchCount);
        copy.put("moveEntries", EventResult.moveEntryCount);
        copy.put("downUpEntries", EventResult.downUpEntryCount);
        copy.put("touchChecksum", EventResult.touchChecksum);
        copy.put("texts", EventResult.textEntries);
        copy.put("textCount", EventResult.textChangeCount);
        copy.put("textEntries", EventResult.textEntryCount);
        copy.put("textChecksum", EventResult.textChecksum);
        record = new Gson().toJson(copy);
    }

    /** The record kept at the last flush; null before the first. */
    public String record() {
        return record;
    }
}
