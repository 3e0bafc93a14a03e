/*
 * Serializable holder for a card's formatted ISRN and blocked flag, filled in by
 * CardInformationMapper. Before that, the ISRN is null and the flag is false.
 */
package com.sybevik.smartcard;

import java.io.Serializable;

public final class CardInformation implements Serializable {

    private String formattedISRN;
    private boolean isBlocked;

    public final String getFormattedISRN() {
        return this.formattedISRN;
    }

    public final boolean isBlocked() {
        return this.isBlocked;
    }

    public final void setBlocked(boolean isBlocked) {
        this.isBlocked = isBlocked;
    }

    public final void setFormattedISRN(String formattedISRN) {
        this.formattedISRN = formattedISRN;
    }
}
