/*
 * Handles a CMD1 (Mifare Classic 1K) card by reading two copies of the ITSO directory from sectors
 * 0x0E and 0x0F on reconnect and keeping the newer one. That directory is what getDirFile hands to
 * ITSOCard.readProduct. Reconnect first runs the superclass step, which empties the product cache.
 */
package com.ixmeto.rtd.enabler.types.card.itso;

import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.MifareClassicHelper;
import com.ixmeto.rtd.enabler.types.itso.Directory;

import java.util.logging.Logger;

/**
 * Support for CMD1 cards, or Mifare 1K.
 */
public final class ITSOCardCMD1 extends ITSOCardMifareClassic {

    private final static int directorySector0 = 0x0E;
    private final static int directorySector1 = 0x0F;

    /**
     * Null until reconnect has parsed the directory sectors.
     */
    private Directory directory;

    private Logger logger = Logger.getLogger(ITSOCardCMD1.class.getName());

    /**
     * If refreshCard throws, the constructor fails, so no object is built for a card that fails
     * that step.
     */
    public ITSOCardCMD1(MifareClassicHelper helper, String readerId) throws RTDEException {
        super(helper, readerId);
        logger.info("Checking if card is CMD1 (Mifare Classic 1K)...");
        refreshCard();
        logger.info("Card is CMD1.");
    }

    @Override
    protected final void reconnect() throws RTDEException {
        super.reconnect();
        try {
            final Directory dir0 = new Directory(getShellHeader(), readSector(directorySector0), 0, false);
            final Directory dir1 = new Directory(getShellHeader(), readSector(directorySector1), 0, false);
            // When neither copy is newer than the other, dir1 from sector 0x0F is kept.
            if (dir0.isNewerThan(dir1))
                directory = dir0;
            else
                directory = dir1;
            directory.setShellBlocked(getShellHeader());
        } catch (IndexOutOfBoundsException e) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), "Failed to parse directory files for Mifare 1K", e);
        }
    }

    @Override
    public final ITSOCardType getCardType() {
        return ITSOCardType.CMD1;
    }

    @Override
    public final Directory getDirFile() {
        return directory;
    }

    @Override
    public final byte[] readSector(int sector) throws RTDEException {
        return super.readSector(sector);
    }

}
