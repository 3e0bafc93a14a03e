// Stand-in for ThreatMetrix TrustDefenderMobile's completion notifier (l): told the result when a profile ends.
package com.threatmetrix.TrustDefenderMobile;

public interface l {
    void a(aa result);
}
