/*
 * A background loop that keeps the helper's IsoDep busy with empty transceives, one every 100 ms.
 * It stops after MAX_EMPTY_TRANSCEIVES transceives, when the helper's current presence thread is
 * interrupted, or when its own sleep is interrupted.
 */
package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.types.card.APDUHelper;

import java.io.IOException;

final class PresenceThread
    extends Thread
{
    private AndroidAPDUHelper helper;

    PresenceThread(AndroidAPDUHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void run() {
        // A byte counter is enough because the limit of 100 stays below its maximum of 127.
        byte count = 0;
        boolean done;
        for (done = false; !done &&
            !this.helper.presenceThread.isInterrupted(); done = (count == AndroidAPDUHelper.MAX_EMPTY_TRANSCEIVES)) {
            try {
                APDUHelper.logger.finest("Firing Empty Transceive: " + count);
                byte[] empty = new byte[0];
                this.helper.getTagTechnology().transceive(empty);
            } catch (IOException ignored) {
                // a failed empty transceive is ignored
            }

            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                return;
            }

            count++;
        }
    }
}
