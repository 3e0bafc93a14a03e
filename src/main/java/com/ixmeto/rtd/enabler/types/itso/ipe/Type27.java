/*
 * Decodes a fixed-layout byte array into the fields of one ITSO IPE record and exposes them
 * through getters and toString. The constructor reads fixed offsets 2 to 23: an issue date, two
 * flag bits, a passback nibble, an amount, four more flags, then either twelve fare bytes or three
 * LOCE locations, two event codes and a last-use timestamp. An optional sequence number follows,
 * and the layout is padded to a block boundary. After that come the instance ID, the seal, a
 * 3-byte photocard number and a one-byte expiry offset. toString mirrors the same choices, so only
 * the fields actually decoded are shown.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEInstanceID;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver.EventTypeCode;
import com.ixmeto.rtd.enabler.types.itso.LOCE;

import java.util.Arrays;
import java.util.Calendar;

public class Type27 extends IPE {

    private static final long serialVersionUID = 1L;
    private static final int fareBytesLength = 12;

    private Calendar issueDate;
    private boolean euro = false;
    private boolean child = false;
    private byte passbackTime;
    private Amount amountPaid;
    private boolean offPeakOnly = false;
    private boolean weekdayOnly = false;
    private boolean firstClass = false;
    private boolean ownerDefinedExpiry = false;
    private boolean fareValue = false;
    private String fareBytes;
    private LOCE geoValidityOrigin;
    private LOCE geoValidityDest;
    private LOCE geoValidityVia;
    private EventTypeCode event1;
    private EventTypeCode event2;
    private Calendar lastUseDTS;
    private String photocardNumber;
    private short expiryDateOffset;
    private short seqNum = 0; /* present in optional bitMap */

    Type27(IPEDirEntry ipeDirEntry, byte[] ipeData, int offset) {
        super(ipeDirEntry, ipeData, 0);
        // The date is 14 bits: all of byte 2, then the top six bits of byte 3. For example, bytes
        // 0x01,0x04 give 256+4=260, and 260>>>2=65. The low two bits of byte 3 are read next as
        // the euro and child flags.
        int issueDateBits = ((ipeData[2] & 0xff) << 8) | (ipeData[3] & 0xfc);
        this.issueDate = CalendarUtils.createITSODate(issueDateBits >>> 2);
        this.euro = ByteUtils.isBitSet(ipeData[3], 1);
        this.child = ByteUtils.isBitSet(ipeData[3], 0);
        // The passback time is the high nibble of byte 4, so it ranges from 0 to 15.
        this.passbackTime = (byte) ((ipeData[4] & 0xF0) >>> 4);
        /***** Amount LinStruct: begin *****/
        byte methodOfPayment = (byte) (ipeData[4] & 0xF);
        // Byte 5 is the high byte and byte 6 the low byte of the amount. The low nibble of byte 4
        // above is the method of payment.
        int amountValue = (ipeData[5] << 8) | (ipeData[6] & 0xFF);
        this.amountPaid = new Amount(methodOfPayment, (short) 0, (byte) 0, amountValue);
        /***** Amount LinStruct: end *****/
        byte flags = (byte) ((ipeData[7] & 0xF0) >>> 4);
        this.offPeakOnly = ByteUtils.isBitSet(flags, 0);
        this.weekdayOnly = ByteUtils.isBitSet(flags, 1);
        this.firstClass = ByteUtils.isBitSet(flags, 2);
        this.ownerDefinedExpiry = ByteUtils.isBitSet(flags, 3);

        int geoValidityOffset = (ipeData[7] & 0xF);
        // A zero selector means the record carries fare bytes, and the three LOCE fields stay
        // null. toString relies on that null to pick which group to print.
        if (geoValidityOffset == 0) {
            fareValue = ByteUtils.isBitSet(ipeData[8], 7);
            // This clears the flag bit in the caller's array, so fareBytes covers bytes 8 to 19
            // without bit 7 of byte 8.
            ipeData[8] &= ~0x80; /* turn off most significant bit */
            fareBytes = ByteUtils.byteArrayToString(ipeData, 8, fareBytesLength);
        } else {
            // A nonzero low nibble of byte 7 selects this branch; it is added to 200 and passed to
            // every LOCE as its type, each LOCE read 4 bytes from 8, 12 and 16.
            byte loceType = (byte) ((ipeData[7] & 0xF) + 200);
            geoValidityOrigin = new LOCE(8, ipeData, loceType, 4);
            geoValidityDest = new LOCE(12, ipeData, loceType, 4);
            geoValidityVia = new LOCE(16, ipeData, loceType, 4);
        }
        // Each nibble of byte 20 is used as an index into the enum constants. A nibble beyond the
        // last constant throws ArrayIndexOutOfBoundsException.
        this.event1 = EventTypeCode.values()[(ipeData[20] & 0xF0) >>> 4];
        this.event2 = EventTypeCode.values()[(ipeData[20] & 0xF)];
        this.lastUseDTS = CalendarUtils.byteArrayToDTS(ipeData, 21);

        // The fixed part ends at byte 24. Everything after it is placed relative to this running
        // length.
        int ipeDataCurrentLength = 24;
        // This reads the header bitmap, so the super constructor must have set the header first.
        // When the bit is set, byte 24 is the sequence number and the length becomes 25.
        if (this.isSeqNumPresent()) {
            ipeDataCurrentLength++;
            this.seqNum = ByteUtils.b2s(ipeData[24]);
        }
        // This rounds the length up to the next multiple of BYTES_PER_BLOCK, leaving it unchanged
        // if it is already a multiple.
        while (ipeDataCurrentLength % BYTES_PER_BLOCK != 0) {
            ipeDataCurrentLength++;
        }
        this.ipeInstanceID = new IPEInstanceID(ipeDataCurrentLength, ipeData);
        ipeDataCurrentLength += IPEInstanceID.PARSED_LENGTH;
        // The seal starts right after the instance ID. The photocard number and the expiry offset
        // follow it, so the order of these reads fixes each offset.
        seal = Arrays.copyOfRange(ipeData, ipeDataCurrentLength, ipeDataCurrentLength + SEAL_LENGTH);
        ipeDataCurrentLength += seal.length;
        photocardNumber = ByteUtils.byteArrayToString(ipeData, ipeDataCurrentLength, 3);
        ipeDataCurrentLength += 3;
        expiryDateOffset = ByteUtils.b2s(ipeData[ipeDataCurrentLength]);
    }

    public Amount getAmountPaid() {
        return amountPaid;
    }

    public EventTypeCode getEvent1() {
        return event1;
    }

    public EventTypeCode getEvent2() {
        return event2;
    }

    public short getExpiryDateOffset() {
        return expiryDateOffset;
    }

    public String getFareBytes() {
        return fareBytes;
    }

    public LOCE getGeoValidityDest() { return geoValidityDest; }

    public LOCE getGeoValidityOrigin() { return geoValidityOrigin; }

    public LOCE getGeoValidityVia() { return geoValidityVia; }

    public Calendar getIssueDate() {
        return issueDate;
    }

    public Calendar getLastUseDTS() {
        return lastUseDTS;
    }

    public byte getPassbackTime() {
        return passbackTime;
    }

    public String getPhotocardNumber() {
        return photocardNumber;
    }

    /**
     * @return the seqNum
     */
    public short getSeqNum() {
        return seqNum;
    }

    public boolean isChild() {
        return child;
    }

    public boolean isEuro() {
        return euro;
    }

    public boolean isFareValue() {
        return fareValue;
    }

    public boolean isFirstClass() {
        return firstClass;
    }

    public boolean isOffPeakOnly() {
        return offPeakOnly;
    }

    public boolean isOwnerDefinedExpiryTime() {
        return ownerDefinedExpiry;
    }

    /**
     * Bit 7 of the header bitmap marks the optional sequence number. Both the constructor and
     * toString use it to decide whether that byte exists.
     */
    public boolean isSeqNumPresent() {
        return ByteUtils.isBitSet(super.getHeader().getBitMap(), 7);
    }

    public boolean isWeekdayOnly() {
        return weekdayOnly;
    }

    @Override
    public String toString() {
        // The output starts with the base class text and ends with "]". The fields are printed in
        // their decoded order.
        StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", issueDate=");
        sb.append(CalendarUtils.getRTDSFormattedDateWithTime(issueDate));
        sb.append(", isEuro=");
        sb.append(euro);
        sb.append(", isChild=");
        sb.append(child);
        sb.append(", passbackTime=");
        sb.append(passbackTime);
        sb.append(", amountPaid=");
        sb.append(amountPaid);
        sb.append(", offPeakOnly=");
        sb.append(offPeakOnly);
        sb.append(", weekdayOnly=");
        sb.append(weekdayOnly);
        sb.append(", firstClass=");
        sb.append(firstClass);
        sb.append(", ownerExpiry=");
        sb.append(ownerDefinedExpiry);
        // A non-null fareBytes means the zero-selector branch ran. Otherwise the three locations
        // are printed.
        if (fareBytes != null) {
            sb.append(", isFareValue=");
            sb.append(fareValue);
            sb.append(", fareBytes=");
            sb.append("0x");
            sb.append(fareBytes);
        } else {
            sb.append(", geoValidityOrigin=");
            sb.append(geoValidityOrigin);
            sb.append(", geoValidityDest=");
            sb.append(geoValidityDest);
            sb.append(", geoValidityVia=");
            sb.append(geoValidityVia);
        }
        sb.append(", event1=");
        sb.append(event1);
        sb.append(", event2=");
        sb.append(event2);
        sb.append(", lastUseDTS=");
        sb.append(CalendarUtils.getRTDSFormattedDateWithTime(lastUseDTS));
        sb.append(", photocardNumber=");
        sb.append("0x");
        sb.append(photocardNumber);
        sb.append(", expiryDateOffset=");
        sb.append(expiryDateOffset);
        // The check is on the bitmap, not on seqNum, so a stored sequence number of 0 is still
        // printed when present.
        if (isSeqNumPresent()) {
            sb.append(", seqNum=");
            sb.append(seqNum);
        }
        sb.append(", instanceID=");
        sb.append(ipeInstanceID);
        sb.append(", seal=0x");
        sb.append(ByteUtils.byteArrayToString(seal));
        sb.append("]");
        return sb.toString();
    }
}
