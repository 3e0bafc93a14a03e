/*
 * Reads a Mifare Ultralight ITSO card page by page through UltralightHelper. reconnect parses the
 * shell and directory from one read at page 6. readSector assembles the card's one 44-byte ITSO
 * sector from fixed page ranges in a set order. The sector number is ignored, so every request
 * returns the same bytes.
 */
package com.ixmeto.rtd.enabler.types.card.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.UltralightHelper;
import com.ixmeto.rtd.enabler.types.itso.Directory;
import com.ixmeto.rtd.enabler.types.itso.DirectoryCMD4;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;
import com.ixmeto.rtd.enabler.types.itso.ITSOShellCMD4;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Class representing CMD4 Mifare Ultralight card.
 *
 */
public final class ITSOCardCMD4 extends ITSOCard {
    
    /** Byte size of 1 ITSO sector on CMD4 card, 11 pages of 4 bytes.  */
    private static final int sectorBytes = 44;
    
    /** Page number ITSO shell and directory begin on CMD4 card. */
    private static final int firstPage = 6;
    
    /**
     * Filled by reconnect; null before it runs.
     */
    private ITSOShellCMD4 shell = null;
    private DirectoryCMD4 directory = null;
    
    /**
     * Kept as UltralightHelper for page reads; the same object is also passed to the superclass.
     */
    private final UltralightHelper helper;
    
    private static final Logger logger = Logger.getLogger(ITSOCardCMD4.class.getName());
    
    /**
     * Creates an instance of a CMD4 card.
     *
     * @param helper Helper used to read pages of the card
     * @param name   Name of card
     * @throws RTDEException If card isn't CMD4
     */
    public ITSOCardCMD4(UltralightHelper helper, String name) throws RTDEException {
        super(helper, name);
        
        this.helper = helper;
        
        logger.info("Checking if card is CMD4 (Mifare Ultra Light)...");
        
        refreshCard();
        
        logger.info("Card is CMD4.");
    }
    
    @Override
    protected final void reconnect() throws RTDEException {
        super.reconnect();
        
        // Bytes 0 to 2 of this read hold the shell and bytes 3 to 7 the directory. If the read is
        // shorter, copyOfRange pads with zeros.
        byte[] shellAndDir = helper.readPages(firstPage);
        
        try {
            shell = new ITSOShellCMD4(Arrays.copyOfRange(shellAndDir, 0, 3));
        } catch (IndexOutOfBoundsException e) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED),
                                    "Failed to parse shell for Mifare Ultralight", e);
        }
        
        try {
            directory = new DirectoryCMD4(Arrays.copyOfRange(shellAndDir, 3, 8), 0);
        } catch (IndexOutOfBoundsException e) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED),
                                    "Failed to parse directory for Mifare Ultralight", e);
        }
    }
    
    @Override
    public final ITSOCardType getCardType() {
        return ITSOCardType.CMD4;
    }
    
    @Override
    public final Directory getDirFile() {
        return directory;
    }
    
    @Override
    public final int getSectorSize(int sectorNum) {
        // Same size for every sector number, matching what readSector builds.
        return sectorBytes;
    }
    
    @Override
    public final ITSOShell getShellHeader() {
        return shell;
    }
    
    @Override
    public final String getVersion() {
        // The version is the inherited fillPattern rendered by ByteUtils.
        return ByteUtils.byteArrayToString(fillPattern);
    }
    
    @Override
    public final byte[] readSector(int sectorNum) throws RTDEException {
        // The card holds a single sector, assembled from fixed pages
        ByteArrayOutputStream sector = new ByteArrayOutputStream(sectorBytes);
        // Page 3 and pages 4 and 5 come from this one read, taken at page offsets 0 and 1 below.
        byte[] firstPages = helper.readPages(3);
        
        // Assembled page order is 10-13, 4-5, 8-9, 14-15, then 3: 4+2+2+2+1 = 11 pages, or 44
        // bytes. write throws IndexOutOfBoundsException if a read returns fewer bytes than are
        // taken.
        sector.write(helper.readPages(10), 0, 4 * UltralightHelper.PAGE_LEN);
        sector.write(firstPages, 1 * UltralightHelper.PAGE_LEN, 2 * UltralightHelper.PAGE_LEN);
        sector.write(helper.readPages(8), 0, UltralightHelper.PAGE_LEN * 2);
        sector.write(helper.readPages(14), 0, UltralightHelper.PAGE_LEN * 2);
        sector.write(firstPages, 0, UltralightHelper.PAGE_LEN);
        
        return sector.toByteArray();
    }
}
