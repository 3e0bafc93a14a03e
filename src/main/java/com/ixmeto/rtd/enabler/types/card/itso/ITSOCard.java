/*
 * Reads ITSO products (IPEs and cyclic logs) from a card by following its directory and sector
 * chain table, leaving card access, the shell header and the directory to subclasses. readProduct
 * looks up a directory entry, reads its first sector with readSector, walks further sectors
 * through the directory's SCT array, then parses the bytes into a CyclicLog or an IPE. Parsed
 * products are cached per directory entry under the object's lock, and reconnect empties that
 * cache.
 */
package com.ixmeto.rtd.enabler.types.card.itso;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.RTDCard;
import com.ixmeto.rtd.enabler.common.OtherUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.APDUHelper;
import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.itso.CyclicLog;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.Directory;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;
import com.ixmeto.rtd.enabler.types.itso.LogDirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.types.itso.ipe.IPE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

public abstract class ITSOCard extends RTDCard {

    /**
     * One slot per directory entry, indexed by DirEntry.getIndex(); a null slot means not read
     * yet, and an empty list means the slots have not been created since the last reconnect.
     */
    private final ArrayList<Product> productCache = new ArrayList<Product>();
    private final Logger logger = Logger.getLogger(ITSOCard.class.getName());

    public ITSOCard(APDUHelper cmdConnection, String readerId) {
        super(cmdConnection, CardType.ITSO, readerId);
    }

    @Override
    protected synchronized void reconnect() throws RTDEException {
        // Emptying the cache makes the next readProduct re-create its slots and read every product
        // again rather than return ones parsed before reconnecting.
        this.productCache.clear();
    }

    public CardInformation getCardInformation() {
        return new CardInformation(this);
    }

    public abstract ITSOCardType getCardType();
    public abstract Directory getDirFile();

    @Override
    public final String getRTDId() {
        // The RTD id is the ISRN taken from the shell header, so it needs getShellHeader to return
        // a parsed header.
        return getShellHeader().getISRN();
    }

    public int getSectorSize(int sector) {
        return getShellHeader().getSectorSize();
    }

    public abstract ITSOShell getShellHeader();
    public abstract byte[] readSector(int sector) throws RTDEException;
    public abstract String getVersion();
    static final byte[] fillPattern = new byte[] {0x00, (byte) 0xA5, (byte) 0x5A, (byte) 0xA5, (byte) 0x5A, (byte) 0xA5, (byte) 0x5A, (byte) 0xA5};

    @Override
    public final boolean isSupportedByRTD() {
        return getCardType().isSupportedByRTD();
    }

    /**
     * Returns the cached product when there is one; otherwise it reads and parses it and caches
     * the result. It returns null, caching nothing, when parsing hits an
     * IndexOutOfBoundsException, so a later call tries again.
     */
    public final Product readProduct(int dirEntryIndex) throws RTDEException {
        synchronized (this) {
            // set up cache
            if (this.productCache.size() == 0) {
                // Slots are created lazily from the shell header's directory entry count.
                for (int i = 0; i < getShellHeader().getNumDirEntries(); i++)
                    productCache.add(null);
            }
            // grab dir entry
            final DirEntry dirEntry = getDirFile().getDirEntry(dirEntryIndex);
            if (dirEntry == null) throw new NullPointerException("Dir entry cannot be null");
            // if cache is populated then use this
            if (productCache.get(dirEntry.getIndex()) != null) {
                logger.info("Returning cached IPE for Dir Entry " + dirEntry.getIndex());
                return productCache.get(dirEntry.getIndex());
            }
            logger.info("Reading TYP" + dirEntry.getTYP() + " IPE (Dir Entry " + dirEntry.getIndex() + ")...");
            // SCT entries are one-based by sector: the entry for sector n is at index n - 1 and
            // holds the number of the next sector.
            int outboundSct = dirEntry.getIPEStartingSector();
            // log whether the IPE continues beyond its first sector
            if (getDirFile().getSct() != null && getDirFile().getSct().length > outboundSct) {
                if (getDirFile().getSct()[outboundSct - 1] != outboundSct)
                    logger.info("First sector of IPE is " + outboundSct + ", next is sector " + getDirFile().getSct()[outboundSct - 1]);
                else logger.info("IPE is in sector " + outboundSct);
            } else logger.info("IPE is in sector " + outboundSct);
            final ArrayList<byte[]> sectors = new ArrayList<byte[]>();
            // read the first sector
            sectors.add(readSector(outboundSct));
            // follow the SCT chain to read further sectors
            if (getDirFile().getSct() != null && getDirFile().getSct().length > outboundSct) {
                // Example: the start sector is 3, sct[2] is 5 and sct[4] is 5. Sector 3 is read,
                // then 5, and the loop stops because sector 5's entry points to itself.
                byte nextSct = getDirFile().getSct()[outboundSct - 1];
                // The chain stops when an entry points to itself, is zero or negative, or reaches
                // the last two sectors; for example with 16 sectors only sectors 1 to 13 are
                // followed. Entries are bytes, so values above 127 read as negative and end the
                // chain. A chain longer than the card's sector count loops and is an error.
                while (outboundSct != nextSct && nextSct < getShellHeader().getNumSectors() - 2 && nextSct > 0) {
                    // The check runs before each extra read, so at most getNumSectors() sectors
                    // are gathered.
                    if (sectors.size() >= getShellHeader().getNumSectors())
                        throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_IO), "IPE's SCT chain loops");
                    // read sector
                    logger.info("Reading sector " + nextSct + " of IPE, next is sector " + getDirFile().getSct()[nextSct - 1]);
                    sectors.add(readSector(nextSct));
                    // move to next outbound sector
                    outboundSct = nextSct;
                    nextSct = getDirFile().getSct()[outboundSct - 1];
                }
                // A zero next entry is accepted only for a cyclic log (TYP 0x22); any other
                // product ending on zero fails.
                if (nextSct == 0 && dirEntry.getTYP() != 0x22) {
                    throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_IO), "IPE had next SCT entry of 0");
                }
            }
            try {
                if (dirEntry.getTYP() == 0x22) {
                    // cyclic log - need to split the sectors apart
                    // only for a CMD7
                    if (getCardType().equals(ITSOCardType.CMD7)) {
                        // On a CMD7 one sector read holds the whole log, so its first 96 bytes are
                        // cut into two 48-byte parts and passed as two sectors.
                        final byte[] sect = sectors.get(0);
                        sectors.clear();
                        sectors.add(Arrays.copyOfRange(sect, 0, 48));
                        sectors.add(Arrays.copyOfRange(sect, 48, 96));
                    }
                    final CyclicLog log = new CyclicLog((LogDirEntry) dirEntry, sectors);
                    // A log with no current record is still cached and returned; only an error is
                    // logged.
                    if (log.getCurrentRecord() == null)
                        logger.severe("Failed to parse records for log");
                    productCache.set(dirEntry.getIndex(), log);
                    return log;
                } else {
                    final IPE ipe = IPE.getInstance((IPEDirEntry) dirEntry, sectors);
                    productCache.set(dirEntry.getIndex(), ipe);
                    return ipe;
                }
            } catch (IndexOutOfBoundsException e) {
                logger.severe("Failed to parse product");
                logger.severe(OtherUtils.getStackTrace(e));
            }
            return null;
        }
    }

}
