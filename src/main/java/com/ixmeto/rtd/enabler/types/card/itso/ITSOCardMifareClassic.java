package com.ixmeto.rtd.enabler.types.card.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.MifareClassicHelper;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Common part of the MIFARE Classic cards (CMD1 1K, CMD3 4K): the shell sits in blocks 1 and 2
 * of card sector 0; a sector is read block by block after Key A authentication, without its
 * trailer block.
 */
public abstract class ITSOCardMifareClassic extends ITSOCard {

    /** Key A of the ITSO sectors, in the reversed byte order the helper takes. */
    private static final byte[] reversedKeyA = new byte[] {(byte) 0xA5, (byte) 0xA4, (byte) 0xA3, (byte) 0xA2, (byte) 0xA1, (byte) 0xA0};

    private static final int blockSize = 16;

    private final MifareClassicHelper helper;

    private ITSOShell shell;

    public ITSOCardMifareClassic(MifareClassicHelper helper, String readerId) {
        super(helper, readerId);
        this.helper = helper;
    }

    @Override
    protected void reconnect() throws RTDEException {
        super.reconnect();
        byte[] sector0 = readCardSector(0);
        try {
            shell = new ITSOShell(Arrays.copyOfRange(sector0, blockSize, 3 * blockSize), 0);
        } catch (IndexOutOfBoundsException e) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), "Failed to parse shell for Mifare Classic", e);
        }
    }

    @Override
    public ITSOShell getShellHeader() {
        return shell;
    }

    @Override
    public String getVersion() {
        return ByteUtils.byteArrayToString(fillPattern);
    }

    /**
     * The first block of a card sector: sectors 0 to 31 have 4 blocks, the sectors above 16.
     */
    protected int firstBlockOf(int physicalSector) {
        if (physicalSector < 32) {
            return physicalSector * 4;
        }
        return 128 + (physicalSector - 32) * 16;
    }

    /**
     * The data blocks of a card sector, joined.
     */
    public byte[] readSector(int physicalSector) throws RTDEException {
        return readCardSector(physicalSector);
    }

    private byte[] readCardSector(int physicalSector) throws RTDEException {
        int firstBlock = firstBlockOf(physicalSector);
        int dataBlocks = physicalSector < 32 ? 3 : 15;
        helper.authenticateSectorWithKeyA(reversedKeyA, firstBlock);
        ByteArrayOutputStream sector = new ByteArrayOutputStream(dataBlocks * blockSize);
        for (int block = firstBlock; block < firstBlock + dataBlocks; block++) {
            byte[] data = helper.readBlock(block);
            sector.write(data, 0, data.length);
        }
        return sector.toByteArray();
    }
}
