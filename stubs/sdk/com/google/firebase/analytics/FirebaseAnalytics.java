// Stand-in for Firebase Analytics (FirebaseAnalytics): it prints and keeps every event it is given.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** Every event logged, in order, as its name followed by its params. */
    public final List<String> logged = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Only keeps and prints the event, unlike Firebase Analytics, which queues it for upload.
     */
    public void logEvent(String name, Bundle params) {
        String line = name + " " + params;
        logged.add(line);
        System.out.println("Firebase Analytics logged " + line);
    }
}
