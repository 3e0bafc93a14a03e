package com.ixmeto.rtd.enabler;

import android.nfc.tech.IsoDep;

/**
 * Runs on a connected IsoDep tag before the card type probes send their commands.
 */
public interface IsoDepDetectionHook {

    void performPreDetection(IsoDep isoDep);
}
