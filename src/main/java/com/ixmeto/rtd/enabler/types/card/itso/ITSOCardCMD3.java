package com.ixmeto.rtd.enabler.types.card.itso;

import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.MifareClassicHelper;
import com.ixmeto.rtd.enabler.types.itso.Directory;

import java.util.logging.Logger;

/**
 * Class representing CMD3 Mifare Classic 4K cards.
 *
 */
public class ITSOCardCMD3 extends ITSOCardMifareClassic {
    
    /** Sector on CMD3 holding the two directory copies. */
    private final static int directorySector = 38;
    
    /** Map of ITSO sector numbers to the card's sector numbers on CMD3. */
    private final static int[] sectorMap = {16, 1, 17, 18, 19, 20, 21, 22, 23, 24, 32, 33, 34, 35, 2, 3, 4, 5, 6, 7,
                                            8, 9, 10, 11, 12, 13, 14, 15, 25, 26, 27, 28, 29, 30, 31, 36, 37, 38, 39, 0};
    
    /**
     * Set by reconnect(). Null until the first successful parse.
     */
    private Directory directory;
    
    /**
     * Per-instance logger.
     */
    private Logger logger = Logger.getLogger(ITSOCardCMD3.class.getName());
    
    /**
     * Creates an instance of a CMD3 card.
     *
     * @param helper Helper used to access the Mifare Classic card
     * @param name   Name of card
     * @throws RTDEException If card isn't CMD3
     */
    public ITSOCardCMD3(MifareClassicHelper helper, String name) throws RTDEException {
        // The superclass constructor runs before this class's field initialisers, so logger and
        // directory are assigned only after super() returns.
        super(helper, name);
        
        logger.info("Checking if card is CMD3 (Mifare Classic 4K)...");
        
        // Any failure in reconnect() throws out of the constructor, so only a card that reads as
        // CMD3 yields an instance.
        refreshCard();
        
        logger.info("Card is CMD3.");
    }
    
    @Override
    protected final void reconnect() throws RTDEException {
        super.reconnect();
        
        // readSector is the mapping override, so ITSO sector 38 is read from card sector 39.
        byte[] dirSector = readSector(directorySector);
        
        // Each directory copy is 112 bytes. The copies start at offsets 0 and 128 of the directory
        // sector, which must be at least 240 bytes, or arraycopy throws.
        byte[] dir_a = new byte[112];
        byte[] dir_b = new byte[112];
        
        System.arraycopy(dirSector, 0, dir_a, 0, 112);
        System.arraycopy(dirSector, 128, dir_b, 0, 112);
        
        try {
            Directory dir1 = new Directory(getShellHeader(), dir_a, 0, false);
            Directory dir2 = new Directory(getShellHeader(), dir_b, 0, false);
            
            // If neither copy is newer, the second copy (dir2) is used.
            if (dir1.isNewerThan(dir2)) {
                directory = dir1;
            }
            else {
                directory = dir2;
            }
            
            directory.setShellBlocked(getShellHeader());
        } catch (IndexOutOfBoundsException e) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED),
                                    "Failed to parse directory files for Mifare 4K", e);
        }
    }
    
    @Override
    public ITSOCardType getCardType() {
        return ITSOCardType.CMD3;
    }
    
    @Override
    public Directory getDirFile() {
        return directory;
    }
    
    @Override
    public int getSectorSize(int sectorNum) {
        // The data blocks (3, or 15 from card sector 32 on) of the mapped card sector, 16 bytes
        // each. An ITSO sector outside 0..39 throws ArrayIndexOutOfBoundsException.
        return (sectorMap[sectorNum] < 32 ? 3 : 15) << 4;
    }
    
    @Override
    public byte[] readSector(int sectorNum) throws RTDEException {
        // The ITSO sector number is translated to the physical Mifare sector. For example, ITSO
        // sector 0 maps to card sector 16.
        return super.readSector(sectorMap[sectorNum]);
    }
}
