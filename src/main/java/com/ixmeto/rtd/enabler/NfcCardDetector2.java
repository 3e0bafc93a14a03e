package com.ixmeto.rtd.enabler;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;

import java.util.logging.Logger;

/**
 * Detector for devices without reader mode (below API 19): foreground dispatch of the three card
 * technologies to a broadcast, whose receiver hands each tag to NfcCardDetector.
 */
final class NfcCardDetector2 extends ReaderDetector {

    private static final Logger logger = Logger.getLogger(NfcCardDetector2.class.getName());
    private static final String ACTION_TAG = NfcCardDetector2.class.getName() + ".TAG";
    private static final String[][] TECH_LISTS = new String[][] {
            {IsoDep.class.getName()}, {MifareClassic.class.getName()}, {MifareUltralight.class.getName()}};

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            intent.putExtra(NfcCardDetector.READER_NAME_KEY, "AndroidExternalReader");
            NfcCardDetector.onTagDiscovered(intent);
        }
    };

    NfcCardDetector2() {
    }

    @Override
    public void disableDetection(Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        if (nfcAdapter == null) {
            logger.warning("No nfc adapter, failed to disable detection");
            return;
        }
        nfcAdapter.disableForegroundDispatch(activity);
        activity.getApplicationContext().unregisterReceiver(receiver);
        logger.info("NFC Detection Disabled");
    }

    @Override
    public void enableDetection(Activity activity) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        if (nfcAdapter == null) {
            logger.warning("No nfc adapter, failed to enable detection");
            return;
        }
        Context context = activity.getApplicationContext();
        context.registerReceiver(receiver, new IntentFilter(ACTION_TAG));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(ACTION_TAG).setPackage(context.getPackageName()), 0);
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent,
                new IntentFilter[] {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)}, TECH_LISTS);
        logger.info("NFC Detection Enabled");
    }
}
