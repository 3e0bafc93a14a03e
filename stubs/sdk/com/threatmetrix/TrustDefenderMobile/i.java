// Stand-in for ThreatMetrix TrustDefenderMobile's profiling config (i): holds the context, fingerprint URL, notifier and flag it is given.
package com.threatmetrix.TrustDefenderMobile;

import android.content.Context;

public class i {

    Context context;
    String fingerprintUrl;
    l notifier;
    boolean flag;

    public i a(Context context) {
        this.context = context;
        return this;
    }

    public i a(String fingerprintUrl) {
        this.fingerprintUrl = fingerprintUrl;
        return this;
    }

    public i a(l notifier) {
        this.notifier = notifier;
        return this;
    }

    public i a(boolean flag) {
        this.flag = flag;
        return this;
    }
}
