/*
 * Turns Android NFC reader mode on and off for an activity and passes each discovered tag to
 * NfcCardDetector. enableDetection registers one shared static callback that polls NFC-A only,
 * skips NDEF checks and uses a fixed presence-check delay, while disableDetection leaves reader
 * mode. Both methods log a warning and return when the device has no NFC adapter. The callback
 * wraps each tag in an Intent with a fixed reader name before handing it on.
 */
package com.ixmeto.rtd.enabler;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import java.util.logging.Logger;

final class NfcDetector extends ReaderDetector {
    // Counters whose parity decides the guarded branches below
    private static int branchCounter = 0;
    private static int branchState = 1;
    /**
     * Presence-check delay in milliseconds, passed to the adapter through options as
     * EXTRA_READER_PRESENCE_CHECK_DELAY.
     */
    private static final int PRESENCE_TIMEOUT = 1000;
    /**
     * Polls only NFC-A tags and skips the platform's NDEF check, so tags are handed over without
     * first being read for NDEF data.
     */
    private static final int READER_FLAGS = NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;

    private static final Logger logger = Logger.getLogger(NfcDetector.class.getName());
    /**
     * A single static callback is shared by every detector instance.
     */
    private static final NfcReaderCallback callback = new NfcReaderCallback();

    private final Bundle options = new Bundle();

    static {
        int i = branchState + 29;
        branchCounter = i % 128;
        if (i % 2 != 0) {
            int unused = 90 / 0;
        }
    }

    /**
     * The options bundle is filled once here and reused on each enableDetection call.
     */
    NfcDetector() {
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, PRESENCE_TIMEOUT);
    }

    @Override
    public final void disableDetection(Activity activity) {
        int i = branchCounter + 89;
        branchState = i % 128;
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        if (nfcAdapter == null) {
            logger.warning("No nfc adapter, failed to enable detection");
            return;
        }
        int i2 = branchState + 115;
        branchCounter = i2 % 128;
        nfcAdapter.disableReaderMode(activity);
        logger.info("NFC Detection Disabled");
    }

    @Override
    public final void enableDetection(Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        if (nfcAdapter == null) {
            logger.warning("No nfc adapter, failed to enable detection");
            int i = branchState + 91;
            branchCounter = i % 128;
            if (i % 2 != 0) {
                int unused = 58 / 0;
            }
            return;
        }
        int i2 = branchState + 115;
        branchCounter = i2 % 128;
        // Reader mode is bound to the given activity, and tags arrive through the callback rather
        // than as intents.
        nfcAdapter.enableReaderMode(activity, callback, READER_FLAGS, options);
        logger.info("NFC Detection Enabled");
    }

    static final class NfcReaderCallback implements NfcAdapter.ReaderCallback {
        private static int branchCounter = 0;
        private static int branchState = 1;

        private NfcReaderCallback() {
        }

        @Override
        public final void onTagDiscovered(Tag tag) {
            // Repackages the tag as an Intent, with the fixed reader name under READER_NAME_KEY
            // and the tag under EXTRA_TAG, which is the form NfcCardDetector.onTagDiscovered
            // takes.
            Intent intent = new Intent();
            intent.putExtra(NfcCardDetector.READER_NAME_KEY, "AndroidExternalReader");
            intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
            NfcCardDetector.onTagDiscovered(intent);
            int i = branchCounter + 105;
            branchState = i % 128;
        }
    }

}
