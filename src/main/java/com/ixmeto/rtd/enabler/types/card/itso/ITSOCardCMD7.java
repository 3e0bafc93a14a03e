package com.ixmeto.rtd.enabler.types.card.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.APDUHelper;
import com.ixmeto.rtd.enabler.types.card.APDUResponse;
import com.ixmeto.rtd.enabler.types.itso.Directory;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;

import java.util.logging.Logger;

/**
 * Class representing a CMD7 card: a microcontroller card whose native commands are sent wrapped
 * in ISO 7816-4 APDUs (CLA 90, INS = native command), answering 91 00 on success. The ITSO
 * application holds the shell in file 0 and ITSO sector n in file n + 1.
 */
public final class ITSOCardCMD7 extends ITSOCard {

    private final Logger logger = Logger.getLogger(ITSOCardCMD7.class.getName());

    /** Wrapped native status for success. */
    private static final APDUResponse.SWBytes RESP_NATIVE_OK = new APDUResponse.SWBytes((byte) 0x91, (byte) 0x00);

    /** Native SELECT APPLICATION of the ITSO application. */
    private static final byte[] selectApdu = new byte[] {(byte) 0x90, (byte) 0x5A, 0x00, 0x00, 0x03, 0x49, 0x54, 0x53, 0x00};

    private ITSOShell shell = null;
    private Directory directory = null;

    /**
     * Creates an instance of a CMD7 card.
     *
     * @throws RTDEException If card isn't CMD7
     */
    public ITSOCardCMD7(APDUHelper helper, String name) throws RTDEException {
        super(helper, name);
        logger.info("Checking if card is CMD7...");
        refreshCard();
        logger.info("Card is CMD7");
    }

    @Override
    protected final void reconnect() throws RTDEException {
        super.reconnect();
        APDUResponse response = sendAPDU(selectApdu);
        if (!validateResponse(response)) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
                                    "Unexpected response to SELECT APPLICATION: " + response.swBytes);
        }
        try {
            shell = new ITSOShell(readFile(0), 0);
            Directory dirA = new Directory(shell, readSector(shell.getNumSectors() - 2), 0, false);
            Directory dirB = new Directory(shell, readSector(shell.getNumSectors() - 1), 0, false);
            directory = dirA.isNewerThan(dirB) ? dirA : dirB;
            directory.setShellBlocked(getShellHeader());
        } catch (IndexOutOfBoundsException e) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED),
                                    "Failed to parse shell or directories from CMD7 card", e);
        }
    }

    /**
     * Native replies end in 91 00 rather than 90 00.
     */
    @Override
    public boolean validateResponse(APDUResponse response) {
        return RESP_NATIVE_OK.equals(response.swBytes);
    }

    @Override
    public final ITSOCardType getCardType() {
        return ITSOCardType.CMD7;
    }

    @Override
    public final Directory getDirFile() {
        return directory;
    }

    @Override
    public final ITSOShell getShellHeader() {
        return shell;
    }

    @Override
    public final String getVersion() {
        return ByteUtils.byteArrayToString(fillPattern);
    }

    @Override
    public final byte[] readSector(int sector) throws RTDEException {
        return readFile(sector + 1);
    }

    /**
     * Native READ DATA of a whole file: file number, offset 0 and length 0 (all).
     */
    private byte[] readFile(int fileNo) throws RTDEException {
        byte[] readApdu = new byte[] {(byte) 0x90, (byte) 0xBD, 0x00, 0x00, 0x07, (byte) fileNo, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        APDUResponse response = sendAPDU(readApdu);
        if (validateResponse(response)) {
            return response.bytes;
        }
        throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
                                "Failed to read file " + fileNo + " for CMD7, SW: " + response.swBytes);
    }
}
