package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.types.card.APDUHelper;

/**
 * A card that the RTD server can reach through the device: a CardConnection whose start message
 * and APDU relay the transactions use.
 */
public abstract class RTDCard extends CardConnection {

    protected RTDCard(APDUHelper helper, CardType type, String readerId) {
        super(helper, type, readerId);
    }
}
