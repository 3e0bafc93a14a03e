/*
 * Reads an ITSO card that runs as a smart-card application over APDUs. reconnect selects the
 * application and takes the shell and parameter EF from the returned FCI, reading either from the
 * card when it is missing. It then loads the directory copies from the last two sectors and keeps
 * the newer one. readSector sends a SELECT only when currentSector differs from the requested
 * sector, so every step that moves the card's selection resets currentSector to -1. The parameter
 * EF decides whether files are selected by path or by FID.
 */
package com.ixmeto.rtd.enabler.types.card.itso;

import com.ixmeto.rtd.enabler.common.APDUUtils;
import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.OtherUtils;
import com.ixmeto.rtd.enabler.common.tlv.TlvBlock;
import com.ixmeto.rtd.enabler.common.tlv.TlvParser;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.APDUHelper;
import com.ixmeto.rtd.enabler.types.card.APDUResponse;
import com.ixmeto.rtd.enabler.types.itso.Directory;
import com.ixmeto.rtd.enabler.types.itso.FileControlInfo;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;
import com.ixmeto.rtd.enabler.types.itso.ParameterEF;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Class representing a CMD2 (generic microcontroller) ITSO card.
 *
 */
public final class ITSOCardCMD2 extends ITSOCard {
    
    private final Logger logger = Logger.getLogger(ITSOCardCMD2.class.getName());
    
    
    /**
     * Filled by reconnect and null until it has run; readSector and generateStartMessage rely on
     * paramEF and shell being set.
     */
    private ITSOShell shell = null;
    private ParameterEF paramEF = null;
    private Directory directory = null;
    
    /** Sector whose file is currently selected on the card, -1 if none. */
    private int currentSector = -1;
    
    /**
     * One parser is reused for both the FCI response and the parameter EF response.
     */
    private TlvParser parser = new TlvParser();
    
    
    /** SELECT of the ITSO application by AID. */
    private static final byte[] selectApdu = new byte[]{
        (byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) 0x0B, (byte) 0xA0,
        (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x16, (byte) 0x49, (byte) 0x54, (byte) 0x53, (byte) 0x4F,
        (byte) 0x2D, (byte) 0x31, (byte) 0x00};
    
    /** READ BINARY of the parameter EF by short file ID. */
    private static final byte[] paramReadApdu = new byte[]{
        (byte) 0x00, (byte) 0xB0, (byte) 0x8F, (byte) 0x00, (byte) 0x00};
    
    /** GET CHALLENGE for 8 bytes. */
    private static final byte[] challengeApdu = new byte[]{
        (byte) 0x00, (byte) 0x84, (byte) 0x00, (byte) 0x00, (byte) 0x08};
    
    /**
     * Creates an instance of a CMD2 card.
     *
     * @param helper Helper used to exchange APDUs with the card
     * @param name   Name of card
     * @throws RTDEException If card isn't CMD2
     */
    public ITSOCardCMD2(APDUHelper helper, String name) throws RTDEException {
        super(helper, name);
        
        logger.info("Checking if card is CMD2 (Generic uC)...");
        
        // The card counts as CMD2 only if this returns; any RTDEException it raises leaves the
        // constructor.
        refreshCard();
        
        logger.info("Card is CMD2");
    }
    
    @Override
    protected final void reconnect() throws RTDEException {
        super.reconnect();
        
        APDUResponse response = sendAPDU(selectApdu);
        // The SELECT moves the card's selection whatever its outcome, so the cached sector is
        // cleared before the status is checked.
        currentSector = -1;
        
        if (validateResponse(response)) {
            
            try {
                // The FCI TLV list is parsed from offset 0. Any exception is only logged, so
                // fields not yet assigned keep their earlier value (null on a first connection)
                // and the reads below supply them.
                List<TlvBlock> list = parser.parse(response.bytes, 0);
                
                FileControlInfo info = new FileControlInfo(list);
                shell = info.getITSOShell();
                paramEF = info.getParameterEF();
                logger.info("Parsed shell and param EF from FCI");
            } catch (Exception e) {
                logger.warning("IndexOutOfBoundsException when parsing filecontrolinfo, reading shell and param ef.");
                logger.warning(OtherUtils.getStackTrace(e));
            }
            
            if (paramEF == null) {
                // Fallback when the FCI gave no parameter EF. A bad status word and a parse
                // failure both end the connection with an RTDEException.
                APDUResponse paramResponse = sendAPDU(paramReadApdu);
                if (validateResponses(paramResponse)) {
                    
                    try {
                        List<TlvBlock> list = parser.parse(paramResponse.bytes, 0);
                        // ParameterEF gets both the raw bytes and their parsed TLV list.
                        paramEF = new ParameterEF(paramResponse.bytes, list);
                        logger.info("Retreived param ef");
                        
                    } catch (IndexOutOfBoundsException e) {
                        throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED),
                                                "Failed to parse param EF", e);
                    }
                } else {
                    throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
                                            "Invalid SW bytes from CMD2 card when reading param ef, SWs: " + paramResponse.swBytes);
                }
            }
            
            if (shell == null) {
                // The shell file is reached by path (P1 0x08) when the parameter EF asks for it,
                // otherwise by selecting the ITSO DF by FID (P1 0x00).
                if (paramEF.isSelectByPath()) {
                    // Path data is the ITSO DF path followed by file 0x01 0x00, the same file
                    // readSector(0) selects; for example, a 2-byte DF path gives 4 bytes of data.
                    // currentSector is left at -1, so a later readSector(0) selects again.
                    byte[] data = Arrays.copyOf(paramEF.getITSODF(), paramEF.getITSODF().length + 2);
                    
                    data[data.length - 2] = (byte) 0x01;
                    data[data.length - 1] = (byte) 0x00;
                    
                    APDUResponse pathResponse = sendAPDU(APDUUtils.constructAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x08,
                                                                                 (byte) 0x00, data, (byte) 0x00));
                    
                    if (!validateResponse(pathResponse)) {
                        throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
                                                "Failed to select ITSO shell DF by path, SW: " + pathResponse.swBytes);
                    }
                } else {
                    APDUResponse fidResponse = sendAPDU(APDUUtils.constructAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x00,
                                                                                (byte) 0x00, paramEF.getITSODF(),
                                                                                (byte) 0x00));
                    
                    if (!validateResponse(fidResponse)) {
                        throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
                                                "Failed to select ITSO shell DF by FID, SW: " + fidResponse.swBytes);
                    }
                }
                
                // Setting bit 0x80 in P1 makes READ BINARY address the EF by its short file ID;
                // for example, short ID 3 gives P1 0x83.
                APDUResponse shellResponse = sendAPDU(APDUUtils.constructAPDU((byte) 0x00, (byte) 0xB0,
                                                                              (byte) (paramEF.getStorageEFShortFID() | 0x80),
                                                                              (byte) 0x0, null));
                
                if (validateResponses(shellResponse)) {
                    
                    try {
                        shell = new ITSOShell(shellResponse.bytes, 0);
                        logger.info("Retreived shell");
                    } catch (IndexOutOfBoundsException e) {
                        throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED),
                                                "Failed to parse shell", e);
                    }
                } else {
                    throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
                                            "Invalid SW bytes from CMD2 card when reading shell, SWs: " + shellResponse.swBytes);
                }
            }
            
            // The last two sectors hold the directory copies; the newer one is used
            try {
                // shell must be non-null here. For example, numSectors 16 reads sectors 14 and 15.
                // When dirA is not newer, dirB is used, so a tie goes to dirB. After these reads
                // currentSector holds the last sector.
                Directory dirA = new Directory(shell, readSector(shell.getNumSectors() - 2), 0, false);
                Directory dirB = new Directory(shell, readSector(shell.getNumSectors() - 1), 0, false);
                
                if (dirA.isNewerThan(dirB)) {
                    directory = dirA;
                } else {
                    directory = dirB;
                }
                // The chosen directory takes its blocked state from the shell header.
                directory.setShellBlocked(getShellHeader());
            } catch (IndexOutOfBoundsException e) {
                throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED),
                                        "Failed to parse directories from CMD2 card", e);
            }
        } else {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
                                    "Unexpected response to SELECT ITSO: " + response.swBytes);
        }
    }
    
    @Override
    public final String generateStartMessage(int failure, String hasRead, String text) throws RTDEException {
        // The result is the superclass message, then the shell bytes and ',', then the parameter
        // EF bytes and ',', then the challenge appended at the end.
        StringBuilder builder = new StringBuilder(super.generateStartMessage(failure, hasRead, text))
                .append(ByteUtils.byteArrayToString(getShellHeader().getFullShell())).append(",")
                .append(ByteUtils.byteArrayToString(getParamEF().getFullParamEF())).append(",");
        
        // The application is re-selected before GET CHALLENGE, since a preceding readSector may
        // have left a sector EF selected. Afterwards no sector's file is selected.
        APDUResponse[] responses = sendAPDUs(selectApdu, challengeApdu);
        currentSector = -1;
        // Both the SELECT and the GET CHALLENGE must pass; the error message quotes both status
        // words.
        boolean challengeOkay = validateResponses(responses);
        
        if (!challengeOkay) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
                                    "Failed to get challenge response for CMD2, SW: " + responses[0].swBytes +
                                    ", " +
                                    responses[1].swBytes);
        }
        
        // Appends the challenge returned by the card
        return builder.append(ByteUtils.byteArrayToString(responses[1].bytes)).toString();
    }
    
    @Override
    public final ITSOCardType getCardType() {
        return ITSOCardType.CMD2;
    }
    
    @Override
    public final Directory getDirFile() {
        // Null until reconnect has picked the newer directory copy.
        return directory;
    }
    
    public final ParameterEF getParamEF() {
        return paramEF;
    }
    
    @Override
    public final ITSOShell getShellHeader() {
        return shell;
    }
    
    @Override
    public final String getVersion() {
        // The version is the inherited fillPattern rendered as a string by ByteUtils.
        return ByteUtils.byteArrayToString(fillPattern);
    }
    
    @Override
    public final byte[] readSector(int sector) throws RTDEException {
        
        //Select sector if we haven't already
        if (currentSector != sector) {
            // The high byte is the sector's upper byte with bit 0 forced on, and the low byte is
            // the sector's low byte. For example, sector 5 gives 0x01 0x05 and sector 0x200 gives
            // 0x03 0x00.
            byte file_hi = (byte) ((0xff & sector >> 8) | 1);
            byte file_low = (byte) sector;
            
            if (paramEF.isSelectByPath()) {
                logger.info("Selecting sector " + sector + " by path.");
                
                byte[] path = paramEF.getITSODF();
                // A single SELECT carries the ITSO DF path plus the two-byte sector file ID.
                byte[] data = Arrays.copyOf(path, path.length + 2);
                
                data[data.length - 2] = file_hi;
                data[data.length - 1] = file_low;
                
                APDUResponse response = sendAPDU(APDUUtils.constructAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x08,
                                                                         (byte) 0x00, data, (byte) 0x00));
                
                if (!validateResponse(response)) {
                    throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
                                            "Failed to select sector " + sector + " by path, SW: " + response.swBytes);
                }
            }
            else {
                // The ITSO DF is selected by FID first, then the sector file by its two-byte ID
                // with P1 0x08. A failure in either step throws before currentSector changes.
                logger.info("Selecting sector " + sector + " by FID.");
                
                APDUResponse response = sendAPDU(APDUUtils.constructAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x00,
                                                                         (byte) 0x00, paramEF.getITSODF(),
                                                                         (byte) 0x00));
                
                if (!validateResponse(response)) {
                    throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
                                            "Failed to select data file for sector " + sector + " by FID, SW: " +
                                            response.swBytes);
                }
                response = sendAPDU(APDUUtils.constructAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x00,
                                                            new byte[]{file_hi, file_low}, (byte) 0x00));
                
                if (!validateResponse(response)) {
                    throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
                                            "Failed to select elementary file for sector " + sector + " by FID, SW: " +
                                            response.swBytes);
                }
            }
            // Recorded only after a successful select, so repeated reads of the same sector skip
            // the SELECT.
            currentSector = sector;
        }
        
        //Read
        logger.info("Reading sector " + sector);
        // The read always goes through the storage EF short file ID with bit 0x80 set, whichever
        // sector file is selected.
        APDUResponse response1 = sendAPDU(APDUUtils.constructAPDU((byte) 0x00, (byte) 0xB0,
                                                                  (byte) (((byte) paramEF.getStorageEFShortFID()) | 0x80),
                                                                  (byte) 0x00, null));
        logger.info("Read sector " + sector);
        
        // Only the sector data bytes are returned; a bad status word throws instead.
        if (validateResponse(response1)) {
            return response1.bytes;
        }
        throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
                                "Failed to read sector " + sector + " for CMD2, SW: " + response1.swBytes);
    }
    
}
