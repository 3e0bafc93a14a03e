package com.norritec.analytics;

import com.capture.analytics.log.Logger2;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts the record kept by CacheController to the collector, off the calling thread.
 */
final class AutoPoster {

    /** The collector's URL, from the manifest meta-data (see Recorder). */
    static String collectorUrl;

    private static final ExecutorService POSTER = Executors.newSingleThreadExecutor();

    private AutoPoster() {
    }

    /**
     * Posts the kept record as JSON to the collector.
     *
     * @param kind what triggered the post: 1 a touch, 4 a text change
     */
    static void autoPost(final int kind) {
        final String record = CacheController.getInstance().record();
        final String url = collectorUrl;
        POSTER.execute(() -> post(url + "?kind=" + kind, record));
    }

    private static void post(String url, String record) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(record.getBytes(StandardCharsets.UTF_8));
            }
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            Logger2.error("AutoPoster", "Exception in posting the record", e);
            ErrorLogger.recordException(e);
        }
    }
}
