// Stand-in for ThreatMetrix TrustDefenderMobile's profile result (aa): the session id and the status a profile ended with.
package com.threatmetrix.TrustDefenderMobile;

public class aa {

    private final String sessionId;
    private final String status;

    aa(String sessionId, String status) {
        this.sessionId = sessionId;
        this.status = status;
    }

    /** The profiled session's id. */
    public String a() {
        return sessionId;
    }

    /** The status the profile ended with. */
    public String b() {
        return status;
    }
}
