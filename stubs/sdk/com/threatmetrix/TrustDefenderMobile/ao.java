// Stand-in for ThreatMetrix TrustDefenderMobile's profiler (ao): profiles the device for an org and a session, prints what it gathered, and ends on the config's context's main thread by telling the config's notifier the session id and status.
package com.threatmetrix.TrustDefenderMobile;

import android.os.Build;
import android.os.Handler;

import java.util.LinkedHashMap;
import java.util.Map;

public class ao {

    private final String orgId;
    private i config;

    public ao(String orgId) {
        this.orgId = orgId;
    }

    public void a(i config) {
        this.config = config;
    }

    /** Starts profiling the session; the returned handle says it has started. */
    public an a(final String sessionId) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("org", orgId);
        profile.put("session", sessionId);
        profile.put("fingerprintUrl", config.fingerprintUrl);
        profile.put("flag", config.flag);
        profile.put("package", config.context.getPackageName());
        profile.put("device", Build.MANUFACTURER + " " + Build.MODEL);
        profile.put("sdk", Build.VERSION.SDK_INT);
        System.out.println("ThreatMetrix profile started " + profile);

        final l notifier = config.notifier;
        new Handler(config.context.getMainLooper()).post(() -> {
            aa result = new aa(sessionId, "OK");
            System.out.println("ThreatMetrix profile ended with status " + result.b() + " and session id " + result.a());
            notifier.a(result);
        });
        return new an("STARTED");
    }
}
