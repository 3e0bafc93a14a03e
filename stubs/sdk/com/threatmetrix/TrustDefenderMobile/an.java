// Stand-in for ThreatMetrix TrustDefenderMobile's profile handle (an): the status of a profile just started.
package com.threatmetrix.TrustDefenderMobile;

public class an {

    private final String status;

    an(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return status;
    }
}
