/*
 * Pairs card details, fixed at construction, with a status string that setStatus can replace
 * later.
 */
package com.sybevik.smartcard;

import java.io.Serializable;

public final class SmartCardSyncResponse implements Serializable {
    private final SmartCardDetails smartCardDetails;
    private String status;

    public SmartCardSyncResponse(SmartCardDetails smartCardDetails, String status) {
        this.smartCardDetails = smartCardDetails;
        this.status = status;
    }

    public final void setStatus(String status) {
        this.status = status;
    }
}
