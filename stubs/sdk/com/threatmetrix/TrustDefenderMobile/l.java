// Stand-in for ThreatMetrix TrustDefenderMobile's completion notifier (l), which no registry here serves: told the result when a profile ends.
package com.threatmetrix.TrustDefenderMobile;

public interface l {
    void a(aa result);
}
