package com.ixmeto.rtd.enabler.types.card;

/**
 * An APDUHelper for the MIFARE media (Classic and Ultralight), whose helpers add their own reads.
 */
public interface MifareHelper extends APDUHelper {
}
