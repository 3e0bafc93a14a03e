/*
 * Sends command APDUs to a card over Android's IsoDep and wraps each reply in an APDUResponse. A
 * fixed keep-alive command also starts a PresenceThread that keeps issuing empty transceives on
 * the same IsoDep, and any other command interrupts and drops that thread. The helper and the
 * thread therefore share the presenceThread field. Transport failures surface as RTDEException
 * with a card-not-present or an I/O outcome.
 */
package com.ixmeto.rtd.enabler;

import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Build;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.APDUHelper;
import com.ixmeto.rtd.enabler.types.card.APDUResponse;

import java.io.IOException;
import java.util.Arrays;

class AndroidAPDUHelper
    extends TagTechnologyHelper<IsoDep>
    implements APDUHelper {
    /**
     * Compared byte for byte against each outgoing APDU. A match is what starts the presence
     * thread.
     */
    private final byte[] keepAliveApdu = new byte[] { -112, 10, 0, 0, 1, 1, 0 };
    /**
     * Package-visible because PresenceThread reads it. It holds the single running presence
     * thread, or null when none runs.
     */
    PresenceThread presenceThread = null;
    /**
     * Upper bound on the empty transceives one PresenceThread fires before it ends on its own.
     */
    static final int MAX_EMPTY_TRANSCEIVES = 100;
    private static final int MAX_SUPPRESS_ATTEMPTS = 100;

    public AndroidAPDUHelper(IsoDep isoDep) {
        super(isoDep);
    }

    private void startPresenceSuppression() {
        if (AndroidConfigManager.appContext.getPackageManager().hasSystemFeature("com.nxp.mifare") | (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN)) {
            return;
        }
        logger.fine("StartSupressPresenceCheck");
        if (this.presenceThread != null) {
            this.presenceThread.interrupt();
        }
        this.presenceThread = new PresenceThread(this);
        this.presenceThread.start();
    }

    private void stopPresenceSuppression() {
        if (this.presenceThread != null) {
            logger.finest("StopSupressPresenceCheck");
            this.presenceThread.interrupt();
            this.presenceThread = null;
        }
    }

    @Override
    public synchronized APDUResponse sendAPDU(byte[] apdu) throws RTDEException {
        try {
            // the keep-alive APDU starts a thread of empty transceives; any other APDU stops it
            if (Arrays.equals(apdu, this.keepAliveApdu)) {
                // The thread is started only when the device lacks the com.nxp.mifare system
                // feature and runs an API level above Jelly Bean. Otherwise the keep-alive is sent
                // on its own. Any earlier thread is interrupted first, so at most one stays
                // referenced.
                boolean hasMifare = AndroidConfigManager.appContext.getPackageManager().hasSystemFeature("com.nxp.mifare");
                if (!hasMifare &&
                    Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    logger.fine("StartSupressPresenceCheck");
                    if (this.presenceThread != null) {
                        this.presenceThread.interrupt();
                    }
                    this.presenceThread = new PresenceThread(this);
                    this.presenceThread.start();
                }
            }
            else if (this.presenceThread != null) {
                logger.finest("StopSupressPresenceCheck");
                this.presenceThread.interrupt();
                this.presenceThread = null;
            }

            // This check comes after the thread handling, so even a rejected APDU stops a running
            // presence thread. The IllegalArgumentException is unchecked and is not caught by the
            // clauses below.
            if (apdu == null || apdu.length == 0) {
                throw new IllegalArgumentException("APDU cannot be null or 0-length");
            }

            logger.finest("NFC->CM: " + ByteUtils.byteArrayToString(apdu));

            byte[] responseBytes = getTagTechnology().transceive(apdu);
            APDUResponse response = new APDUResponse(responseBytes);
            logger.finest("NFC<-CM: " + ByteUtils.byteArrayToString(response.bytes) + "," + response.swBytes);
            return response;
        } catch (TagLostException e) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_NOT_PRESENT), "Card removed while sending APDUs", e);
        } catch (IOException e) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_IO), "Exception while sending APDUs", e);
        }
    }
}
