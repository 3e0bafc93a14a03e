package card;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNfcAdapter;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an ITSO card in the NFC field: the card image (itso-card.txt: the shell and the
 * ITSO sectors) laid out as one of the customer media types, answering the commands a reader
 * sends to that medium. {@link #tag()} gives the Android Tag that reaches the app; the shadows in
 * {@link CardShadows} route the tag technologies' calls here.
 * <ul>
 * <li>CMD2 (IsoDep, ISO 7816-4): SELECT of the ITSO application by AID answers the FCI (shell
 * and parameter EF: DF 2000, storage EF short id 1); SELECT of the DF, of file 01nn (ITSO sector
 * nn); READ BINARY of the selected file; GET CHALLENGE.</li>
 * <li>CMD7 (IsoDep, native commands wrapped with CLA 90, status 91 00): SELECT APPLICATION 495453,
 * READ DATA of file 0 (the shell) or file n + 1 (ITSO sector n).</li>
 * <li>CMD1 / CMD3 (MIFARE Classic 1K / 4K): the shell in blocks 1-2 of sector 0; CMD1 keeps ITSO
 * sector n in card sector n, CMD3 in the card sector its sector map names, with both directory
 * copies in card sector 39; Key A A5A4A3A2A1A0 opens every sector.</li>
 * <li>CMD4 (MIFARE Ultralight): page 6 holds the shell (header and FVC) and an empty directory
 * entry.</li>
 * </ul>
 */
public final class ItsoCard {

    public enum Medium { CMD1, CMD2, CMD3, CMD4, CMD7, UNSUPPORTED }

    private static final int NFC_A = 1, ISO_DEP = 3, MIFARE_CLASSIC = 8, MIFARE_ULTRALIGHT = 9;
    private static final byte[] KEY_A = {(byte) 0xA5, (byte) 0xA4, (byte) 0xA3, (byte) 0xA2, (byte) 0xA1, (byte) 0xA0};
    private static final byte[] ITSO_AID = hex("A0000002164954534F2D31");
    private static final byte[] DF_FID = {0x20, 0x00};
    /** CMD3: card sector of each ITSO sector. */
    private static final int[] CMD3_SECTORS = {16, 1, 17, 18, 19, 20, 21, 22, 23, 24, 32, 33, 34, 35, 2, 3, 4, 5, 6, 7,
            8, 9, 10, 11, 12, 13, 14, 15, 25, 26, 27, 28, 29, 30, 31, 36, 37, 38, 39, 0};

    private static final Map<Tag, ItsoCard> cards = new HashMap<>();

    public final Medium medium;
    private final byte[] shell;
    private final Map<Integer, byte[]> sectors = new HashMap<>();
    /** MIFARE Classic memory, 16-byte blocks. */
    private byte[] blocks;
    private int authenticatedSector = -1;
    /** CMD2: selected DF and file. */
    private boolean dfSelected;
    private int selectedFile = -1;
    /** CMD7: application selected. */
    private boolean appSelected;

    public ItsoCard(Medium medium) throws IOException {
        this.medium = medium;
        byte[] shellBytes = null;
        for (String line : Files.readAllLines(new File("stubs/host/card/itso-card.txt").toPath())) {
            String[] p = line.trim().split(" ");
            if (p[0].equals("shell")) {
                shellBytes = hex(p[1]);
            } else if (p[0].equals("sector")) {
                sectors.put(Integer.parseInt(p[1]), hex(p[2]));
            }
        }
        shell = shellBytes;
        if (medium == Medium.CMD1 || medium == Medium.CMD3) {
            layOutClassic();
        }
    }

    /** The Tag a reader sees for this card. */
    public Tag tag() {
        int[] techs;
        switch (medium) {
            case CMD2: case CMD7: techs = new int[] {NFC_A, ISO_DEP}; break;
            case CMD1: case CMD3: techs = new int[] {NFC_A, MIFARE_CLASSIC}; break;
            case CMD4: techs = new int[] {NFC_A, MIFARE_ULTRALIGHT}; break;
            default: techs = new int[] {NFC_A};
        }
        Bundle[] extras = new Bundle[techs.length];
        for (int i = 0; i < extras.length; i++) {
            extras[i] = new Bundle();
        }
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[] {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66}),
                ClassParameter.from(int[].class, techs),
                ClassParameter.from(Bundle[].class, extras),
                ClassParameter.from(long.class, 1L));
        synchronized (cards) {
            cards.put(tag, this);
        }
        return tag;
    }

    /** Gives the device an NFC controller; call before an activity resumes. */
    public static void deviceHasNfc(Context context) {
        Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
    }

    /** Brings the card to the reader: the NFC adapter's reader-mode callback gets its tag. */
    public void tap(Context context) {
        Shadows.shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(tag());
    }

    static ItsoCard of(Tag tag) {
        synchronized (cards) {
            return cards.get(tag);
        }
    }

    // ---- IsoDep ----

    synchronized byte[] transceive(byte[] apdu) throws IOException {
        switch (medium) {
            case CMD2: return cmd2(apdu);
            case CMD7: return cmd7(apdu);
            case CMD1: case CMD3: return classicRaw(apdu);
            case CMD4: return ultralightRaw(apdu);
            default: throw new IOException("Transceive failed");
        }
    }

    private byte[] cmd2(byte[] apdu) {
        if (apdu.length < 4 || apdu[0] != 0x00) {
            return sw(0x6E00);
        }
        int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (ins == 0xA4) {
            if (p1 == 0x04 && Arrays.equals(data, ITSO_AID)) {
                dfSelected = false;
                selectedFile = -1;
                byte[] paramEf = hex("C30101C602" + hexOf(DF_FID));
                byte[] a5 = concat(tlv(0xC0, shell), tlv(0xE0, paramEf));
                return concat(tlv(0x6F, tlv(0xA5, a5)), sw(0x9000));
            }
            if (p1 == 0x00 && Arrays.equals(data, DF_FID)) {
                dfSelected = true;
                selectedFile = -1;
                return sw(0x9000);
            }
            if (p1 == 0x08 && dfSelected && data.length == 2 && data[0] == 0x01 && sectors.containsKey(data[1] & 0xFF)) {
                selectedFile = data[1] & 0xFF;
                return sw(0x9000);
            }
            return sw(0x6A82);
        }
        if (ins == 0xB0) {
            if (dfSelected && (p1 & 0x80) != 0 && (p1 & 0x1F) == 1) {
                // Unlike an ISO 7816-4 READ BINARY, the offset in P2 and the Le are ignored: the
                // whole file comes back.
                byte[] file = selectedFile < 0 ? shell : sectors.get(selectedFile);
                return concat(file, sw(0x9000));
            }
            return sw(0x6986);
        }
        if (ins == 0x84) {
            // An Le of 00 gives an empty challenge here; ISO 7816-4 reads it as 256 bytes.
            byte[] challenge = new byte[apdu.length > 4 ? apdu[4] & 0xFF : 8];
            new SecureRandom().nextBytes(challenge);
            return concat(challenge, sw(0x9000));
        }
        return sw(0x6D00);
    }

    private byte[] cmd7(byte[] apdu) {
        if (apdu.length < 5 || (apdu[0] & 0xFF) != 0x90) {
            return sw(0x6E00);
        }
        int ins = apdu[1] & 0xFF;
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        if (ins == 0x5A) {
            appSelected = Arrays.equals(data, new byte[] {0x49, 0x54, 0x53});
            return sw(appSelected ? 0x9100 : 0x91A0);
        }
        if (ins == 0xBD && appSelected) {
            int fileNo = data[0] & 0xFF;
            // The offset and length of a DESFire READ DATA are ignored, and the whole file comes
            // back in one answer.
            byte[] file = fileNo == 0 ? shell : sectors.get(fileNo - 1);
            return file == null ? sw(0x91F0) : concat(file, sw(0x9100));
        }
        return sw(0x911C);
    }

    // ---- MIFARE Classic ----

    private int cardSector(int itsoSector) {
        return medium == Medium.CMD3 ? CMD3_SECTORS[itsoSector] : itsoSector;
    }

    private static int firstBlock(int sector) {
        return sector < 32 ? sector * 4 : 128 + (sector - 32) * 16;
    }

    static int blockToSector(int block) {
        return block < 128 ? block / 4 : 32 + (block - 128) / 16;
    }

    private void layOutClassic() {
        int sectorCount = medium == Medium.CMD3 ? 40 : 16;
        blocks = new byte[firstBlock(sectorCount) * 16];
        System.arraycopy(new byte[] {0x04, 0x11, 0x22, 0x33, 0x44}, 0, blocks, 0, 5);
        System.arraycopy(shell, 0, blocks, 16, shell.length);
        int dirA = shell[17] - 2, dirB = shell[17] - 1;
        for (Map.Entry<Integer, byte[]> sector : sectors.entrySet()) {
            int n = sector.getKey();
            if (medium == Medium.CMD3 && (n == dirA || n == dirB)) {
                // both directory copies in ITSO sector 38 (card sector 39), at bytes 0 and 128
                writeData(CMD3_SECTORS[38], n == dirA ? 0 : 128, sector.getValue());
            } else {
                writeData(cardSector(n), 0, sector.getValue());
            }
        }
        for (int s = 0; s < sectorCount; s++) {
            int trailer = firstBlock(s) + (s < 32 ? 3 : 15);
            System.arraycopy(KEY_A, 0, blocks, trailer * 16, 6);
        }
    }

    /** Writes into a sector's data blocks (trailer skipped) from a byte offset within them. */
    private void writeData(int sector, int offset, byte[] data) {
        for (int i = 0; i < data.length; i++) {
            int pos = offset + i;
            blocks[(firstBlock(sector) + pos / 16) * 16 + pos % 16] = data[i];
        }
    }

    public int classicSize() {
        return medium == Medium.CMD3 ? 4096 : 1024;
    }

    synchronized boolean authenticateSectorWithKeyA(int sector, byte[] key) {
        int trailer = firstBlock(sector) + (sector < 32 ? 3 : 15);
        // Only key A is compared; the access bits in the trailer are not checked, unlike a real
        // card.
        boolean ok = Arrays.equals(key, Arrays.copyOfRange(blocks, trailer * 16, trailer * 16 + 6));
        authenticatedSector = ok ? sector : -1;
        return ok;
    }

    synchronized byte[] readBlock(int block) throws IOException {
        if (blockToSector(block) != authenticatedSector) {
            throw new IOException("Block " + block + " not authenticated");
        }
        // A real MIFARE Classic reads key A in a sector trailer as zeros; this returns the stored
        // key.
        return Arrays.copyOfRange(blocks, block * 16, block * 16 + 16);
    }

    /** Raw MIFARE READ (30 nn) of an authenticated block. */
    private byte[] classicRaw(byte[] command) throws IOException {
        if (command.length == 2 && command[0] == 0x30) {
            return readBlock(command[1] & 0xFF);
        }
        throw new IOException("Transceive failed");
    }

    // ---- MIFARE Ultralight ----

    /** Four pages (16 bytes) from the page, wrapping after page 15. */
    synchronized byte[] readPages(int page) {
        byte[] memory = new byte[64];
        System.arraycopy(new byte[] {0x04, 0x11, 0x22, (byte) 0xBB}, 0, memory, 0, 4);
        // page 6: shell header (2 bytes) and FVC, then an empty directory entry
        memory[24] = shell[0];
        memory[25] = shell[1];
        memory[26] = shell[11];
        byte[] pages = new byte[16];
        for (int i = 0; i < 16; i++) {
            pages[i] = memory[(page * 4 + i) % 64];
        }
        return pages;
    }

    private byte[] ultralightRaw(byte[] command) throws IOException {
        if (command.length == 2 && command[0] == 0x30) {
            return readPages(command[1] & 0xFF);
        }
        throw new IOException("Transceive failed");
    }

    // ---- bytes ----

    private static byte[] tlv(int tag, byte[] value) {
        return concat(new byte[] {(byte) tag, (byte) value.length}, value);
    }

    private static byte[] sw(int sw) {
        return new byte[] {(byte) (sw >> 8), (byte) sw};
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hexOf(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }
}
