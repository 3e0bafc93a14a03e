package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.itso.IPEInstanceID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Defines the fundamental information required for correct retail processing.
 * 
 *
 */
public class VRDG implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The value records data group length (in bytes). */
    private byte vrdgLength = 0;

    /** Defines which fields are present in this IPE's value records data group. */
    private byte vrdgBitMap = 0;

    /** The format revision level of this {@link VRDG}. */
    private byte formatRev = 0;

    /** A {@link VGX}, populated with data contained in this VRDG, if present. */
    private VGX vgExtension = null;

    /** A 64-bit unique identifier. */
    private IPEInstanceID instanceID = null;

    /** A 64-bit SEAL for these value records. */
    private byte[] seal = null;

    /** The value records for this product. */
    private ArrayList<ValueRecord> valueRecords = new ArrayList<ValueRecord>();

    /** The IPE type (as an integer) of this {@link VRDG}. */
    private int ipeType = 0;
    
    /** The index of the newest {@link ValueRecord} in {@code valueRecords} */
    private int newestVRIndex = 0;


    /**
     * Constructs a new reference to an instance of {@link VRDG}, populated
     * with the readable data from a value records data group.
     * 
     * @param ipeType The IPE type to be read (from a bitmap ID of an IPE).
     * @param offset The offset at which to start reading data from.
     * @param vrdgData A byte array containing the raw data from which this VRDG
     *        should be read from.
     */
    public VRDG(int ipeType, int offset, final byte[] vrdgData) {
        int indexPtr;
        this.ipeType = ipeType;
        indexPtr = offset;

        // The top 6 bits of the first byte give a length from 0 to 63. The bitmap takes the low 2
        // bits of the first byte as its bits 5-4 and the high nibble of the second byte as bits
        // 3-0. Example: 0x4B 0x35 gives length 18 and bitmap 0x33.
        vrdgLength = (byte) ((vrdgData[indexPtr] & 0xFC) >>> 2);
        vrdgBitMap = (byte) ((vrdgData[indexPtr] & 0x03) << 4 | (vrdgData[indexPtr + 1] & 0xF0) >>> 4);

        indexPtr += 1;
        // The second byte is shared: its high nibble went into the bitmap and its low nibble is
        // the format revision.
        formatRev = (byte) (vrdgData[indexPtr] & 0x0F);

        indexPtr += 1;

        // Until the list holds the number of supported VRs, read one 15-byte VR each pass
        while (valueRecords.size() < getNumSupportedVRs()) {
            ValueRecord vr = null;
            // For any IPE type other than 2, 22, 23 or 24, vr stays null. The null is still added
            // and 15 bytes are skipped.
            switch (this.ipeType) {
                case 2:
                    vr = new VRType2(indexPtr, vrdgData);
                    break;

                case 22:
                    vr = new VRType22(indexPtr, vrdgData);
                    break;

                case 23:
                    vr = new VRType23(indexPtr, vrdgData);
                    break;

                case 24:
                    vr = new VRType24(indexPtr, vrdgData);
                    break;

            }

            // Every value record occupies 15 bytes whatever its type.
            indexPtr += 15;
            valueRecords.add(vr);
        }

        boolean isNewestVR;
        ValueRecord newestVR;
        ValueRecord currentVR;

        // Search for the newest VR, allowing for wrap-around of the sequence numbers
        for (int vrsIndexPtr = 0; vrsIndexPtr < valueRecords.size(); vrsIndexPtr++) {
            currentVR = valueRecords.get(vrsIndexPtr);
            // Each record is compared against the best found so far. With an empty list the loop
            // never runs and the index stays 0.
            newestVR = valueRecords.get(this.newestVRIndex);

            isNewestVR = false;

            if (currentVR.getTXNSeqNum() > newestVR.getTXNSeqNum()) {
                // A forward gap under 10 is a plain increase. Example: best 5, current 9 makes
                // current newer.
                if (currentVR.getTXNSeqNum() - newestVR.getTXNSeqNum() < 10) {
                    // currentVR is not wrapped
                    isNewestVR = true;
                }
            } else if (currentVR.getTXNSeqNum() < newestVR.getTXNSeqNum()) {
                // A backward gap over 10 is taken as wrap-around. Example: best 250, current 2
                // makes current newer. A gap of exactly 10 in either direction, or equal numbers,
                // keeps the earlier index.
                if (newestVR.getTXNSeqNum() - currentVR.getTXNSeqNum() > 10) {
                    // currentVR has wrapped and is the newer VR
                    isNewestVR = true;
                }
            }

            if (isNewestVR) {
                this.newestVRIndex = vrsIndexPtr;
            }
        }

        if (isVRDGExtensionPresent()) {
            // This header is parsed only to read the reference number. The chosen type then
            // re-reads from the same indexPtr.
            VGX vgxHeader = new VGX(indexPtr, vrdgData);

            switch (vgxHeader.getVGXRefNum()) {
                // This case casts the newest record to VRType24, so it needs an IPE type of 24 and
                // at least one value record. Otherwise it throws ClassCastException or
                // IndexOutOfBoundsException.
                case 3:
                    // Get number of reservations within the newest type 24 VR
                    byte numReservations = ((VRType24)valueRecords.get(this.newestVRIndex)).getNumReservations();

                    // create VGX in associated VGX format
                    vgExtension = new VGX3(numReservations, indexPtr, vrdgData);

                    break;

                case 2:
                    vgExtension = new VGX2(indexPtr, vrdgData);
                    break;

                case 1:
                    vgExtension = new VGX1(indexPtr, vrdgData);
                    break;
            }

            // The extension occupies a whole number of 4-byte blocks
            int vgxLength = vgExtension.getSize();
            // The size is rounded up to the next multiple of 4, e.g. 13 becomes 16. Only reference
            // numbers 1 to 3 set vgExtension, and getSize needs it set.
            while (vgxLength % 4 != 0) {
                vgxLength += 1;
            }

            indexPtr += vgxLength;
        }

        // Alignment is measured from the start of the array, not from offset. Example: 37 becomes
        // 40.
        while (indexPtr % 4 != 0) {
            indexPtr += 1;
        }

        this.instanceID = new IPEInstanceID(indexPtr, vrdgData);
        indexPtr += IPEInstanceID.PARSED_LENGTH;
        // The seal is 8 bytes. copyOfRange pads with zeros if the array ends early and throws if
        // indexPtr is past the end.
        seal = Arrays.copyOfRange(vrdgData, indexPtr, (indexPtr + 8));
    }


    /**
     * Returns whether the transaction sequence number of <i>vr2</i> is newer
     * than that of <i>vr1</i>, allowing for wrap-around.
     * 
     * @param vr1Seq
     *            The transaction sequence number of <i>vr1</i>.
     * @param vr2Seq
     *            The transaction sequence number of <i>vr2</i>.
     * @return True if <i>vr2</i>'s transaction sequence number is newer than
     *         <i>vr1</i>'s.
     */
    private static boolean isTxnSeqNewer(int vr1Seq, int vr2Seq) {

        // This applies the same rule as the loop in the constructor. Examples: (3, 7) and (200, 1)
        // are newer; equal values or a gap of exactly 10 are not.
        boolean isNewest = false;

        if (vr2Seq > vr1Seq) {
            if (vr2Seq - vr1Seq < 10) {
                // vr2 is not wrapped
                isNewest = true;
            }
        } else if (vr2Seq < vr1Seq) {
            if (vr1Seq - vr2Seq > 10) {
                // vr2 has wrapped and is the newer one
                isNewest = true;
            }
        }

        return isNewest;
    }

    /**
     * The Instance ID is a 64-bit unique identifier.
     * 
     * @return The value of the cards instance ID.
     */
    public IPEInstanceID getInstanceID() {
        return instanceID;
    }


    /**
     * Returns the IPE type (as an integer) of this {@link VRDG}.
     * 
     * @return The IPE type (as an integer) of this {@link VRDG}.
     */
    public int getIPEType() {
        return ipeType;
    }
    

    /**
     * Returns the newest {@link ValueRecord} if present, or null if there are
     * no active value records.
     * 
     * @return The newest {@link ValueRecord} if present, or null if there are
     *         no active value records.
     */
    public ValueRecord getNewestVR() {
        // This guards the empty case, because newestVRIndex stays 0 even when there are no
        // records.
        return (valueRecords.size() == 0) ? null : valueRecords.get(newestVRIndex);
    }


    /**
     * Returns the number of value records supported by this IPE instance.
     * 
     * @return A number between 0-5, indicating the number of supported value
     *         records.
     */
    public int getNumSupportedVRs() {
        // Bits 5-1 each mark one supported value record and bit 0 is masked out. Example: 0x33 &
        // 0x3E = 0x32, giving 3 records.
        return (Integer.bitCount(vrdgBitMap & 0x3E));
    }


    /**
     * The SEAL field is used for data integrity.
     * 
     * @return A copy of the cards 64-bit SEAL field.
     */
    public byte[] getSeal() {
        // A copy is returned so callers cannot alter the stored seal.
        return seal.clone();
    }


    /**
     * Whether each value record is present, and whether a value group
     * extension is present (bit 0).
     * 
     * @return The bitmap containing each value records presence.
     */
    public byte getVRDGBitMap() {
        return vrdgBitMap;
    }


    /**
     * The value record group may be extended. This is indicated by bit 0 of
     * the VRDG bitmap.
     * 
     * @return The {@link VGX}, or null if not present
     */
    public VGX getVRDGExtension() {
        return vgExtension;
    }


    /**
     * The length of the value records data group, in bytes.
     * 
     * @return The length of this {@link VRDG} block.
     */
    public byte getVRDGLength() {
        return vrdgLength;
    }


    /**
     * Returns an unmodifiable, read-only view of the current list of value
     * records.
     * 
     * @return The list of value records.
     */
    public List<ValueRecord> getValueRecords() {
        return Collections.unmodifiableList(valueRecords);
    }


    /**
     * Returns whether a {@link VGX} is present.
     * 
     * @return Whether a {@link VGX} is present
     */
    public boolean isVRDGExtensionPresent() {
        return ByteUtils.isBitSet(vrdgBitMap, 0);
    }


    /**
     * Returns a String representation of the ITSO VRDG
     * 
     * @return A String representation of the ITSO VRDG.
     * 
     */
    @Override
    public String toString() {
        StringBuilder vrdgString = new StringBuilder();
        vrdgString.append("VRDG [");

        // VRDG length
        vrdgString.append("length=").append(vrdgLength);

        vrdgString.append(", formatRev=").append(formatRev);

        vrdgString.append(", valueRecords=").append(valueRecords);

        if (isVRDGExtensionPresent()) {
            vrdgString.append(", vgExtension=").append(vgExtension);
        }

        vrdgString.append(", instanceID=").append(instanceID);
        vrdgString.append(", seal=0x").append(ByteUtils.byteArrayToString(seal));

        vrdgString.append("]");
        return vrdgString.toString();
    }

}
