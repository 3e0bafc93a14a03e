/*
 * Decodes one Type 29 IPE record from the sector bytes of a card, filling its fields in the
 * constructor and exposing them through getters and toString. The header's format revision, parsed
 * by the IPE superclass before any field here is read, picks between two layouts. Revision 1
 * carries a payment amount, a usage record and a 13-bit quantity, while other revisions carry
 * journey limits, counters, two date-times and an 8-bit quantity. The low nibble of byte 7 picks
 * between a fare-value string and two LOCE area codes. Two bits of the header bitmap decide
 * whether a sequence number and a scaled quantity backup are present, which shifts where the
 * instance ID and seal are read.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEInstanceID;
import com.ixmeto.rtd.enabler.types.itso.LOCE;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Type29 IPE
 *
 */
public class Type29 extends IPE {
	private static final long serialVersionUID = 1L;

    private static final int BLOCK_SIZE = 8;

    private static final int HEADER_LEN = 4;

    private static int seedA = 1;

    private static int seedB;

	private Calendar issueDate;

    private boolean euro = false;

    private boolean coupon;

	private byte scalingFactor = 0;

    private byte passbackTime;

    private byte maxDailyJourneys;

    private byte maxTransfers;

    private boolean offPeakOnly = false;

    private boolean weekdayOnly = false;

	private boolean firstClass = false;

    private boolean ownerExpiry = false;

    private boolean fareValue = false;

	/**
	 * Set only in the fare-value branch of the constructor; toString tests it for null to tell
	 * which byte 7 layout was read.
	 */
	private String fareBytes = null;

	/**
	 * Set, with areaValidityDest, only when the low nibble of byte 7 is non-zero; otherwise both
	 * stay null.
	 */
	private LOCE areaValidityOrigin = null;

	private LOCE areaValidityDest = null;

    /**
     * Remaining quantity after undoing the stored complement, so a larger value means more left;
     * it stays 0 until the constructor sets it.
     */
    private short qtyRemaining = 0;

	/**
	 * Only non-revision-1 layouts read this and lastUseDTS, so for revision 1 both keep the ITSO
	 * base date.
	 */
	private Calendar comDTS = CalendarUtils.createITSOBaseDate();

    private byte transferCounter = 0;

    private byte dailyJnyCounter = 0;

	private Calendar lastUseDTS = CalendarUtils.createITSOBaseDate();

    private String scaledQtyBackup = null;

	private boolean recordAlighting;

	private LOCE usageRec = null;

    private short seqNum = 0;

    /**
     * Set only for format revision 1 and stays null otherwise.
     */
    private Amount amountPaid;
	
	/**
	 * Reads every field in a fixed byte order and relies on the superclass having already parsed
	 * the header, because the revision and bitmap checks call getHeader(). The constructor writes
	 * into sectorData, clearing bit 7 of byte 8 or the high nibble of byte 7 depending on the
	 * branch, so a caller that reuses the array sees those bits zeroed.
	 */
	Type29(IPEDirEntry dirEntry, byte[] sectorData, int pos) {
		super(dirEntry, sectorData, 0);
		int amount;
		int offset;
		int paymentMeans;
		byte itemValid;

		// The issue date is the 14-bit value formed by byte 2 and the top six bits of byte 3; the
		// low two bits of byte 3 are the euro and coupon flags. For bytes 0x12 and 0x34 the value
		// is 0x1234 >>> 2 = 1165.
		issueDate = CalendarUtils.createITSODate(((sectorData[2] & 0xFF) << 8 | (sectorData[3] & 0xFC)) >>> 2);
		// Read isEuro
		euro = ByteUtils.isBitSet(sectorData[3], 1);

		// Check for Coupon/Scaling-Factor or PN
		if (super.getHeader().getFormatRevision() == 1) {
			// Revision 1 layout: bit 0 of byte 3 is the coupon flag, byte 4 splits into scaling
			// factor (high nibble) and payment means (low nibble), and bytes 5 and 6 give the
			// amount big-endian; byte 4 = 0x23 with bytes 0x01 0x2C gives factor 2, means 3 and
			// amount 300.
			coupon = ByteUtils.isBitSet(sectorData[3], 0);
			scalingFactor = (byte) ((sectorData[4] & 0xF0) >>> 4);
			paymentMeans = sectorData[4] & 0xF;
			amount = (sectorData[5] & 0xFF) << 8 | (sectorData[6] & 0xFF);
			amountPaid = new Amount((byte) paymentMeans, (short) 0, (byte) 0, amount);
		} else {
			// Other revisions pack four nibbles into bytes 4 and 5: passback time, maximum daily
			// journeys, maximum transfers, then scaling factor, so the scaling factor sits in a
			// different byte than in revision 1.
			passbackTime = (byte)((sectorData[4] & 0xF0) >>> 4);
			maxDailyJourneys = (byte)(sectorData[4] & 0xF);
			maxTransfers = (byte)((sectorData[5] & 0xF0) >>> 4);
			scalingFactor = (byte)(sectorData[5] & 0xF);
		}
		// Check Fare Item Valid
		itemValid = (byte) ((sectorData[7] & 0xF0) >>> 4);
		// Gather Item Valid information
		offPeakOnly = ByteUtils.isBitSet(itemValid, 0);
		// The item-valid flags are bits 0 to 3 of the high nibble of byte 7, in the order
		// off-peak, weekday, first class, owner expiry; a nibble of 0x5 sets off-peak and first
		// class.
		weekdayOnly = ByteUtils.isBitSet(itemValid, 1);
		firstClass = ByteUtils.isBitSet(itemValid, 2);
		ownerExpiry = ByteUtils.isBitSet(itemValid, 3);

		// Differentiate between IsFareValue
		if ((sectorData[7] & 0xF) == 0) {
			// Read First Validity Bit + Set as False, read Field as String
			fareValue = ByteUtils.isBitSet(sectorData[8], 7);
			// Clearing the flag bit before conversion keeps it out of fareBytes, so the 8-byte
			// string from offset 8 holds only the remaining bits.
			sectorData[8] &= ~0x80;
			fareBytes = ByteUtils.byteArrayToString(sectorData, 8, 8);
		} else {
			// Set bits 4 to 7 to 0 to mask all but required information
			sectorData[7] &= ~0xF0;
			// The code passed to both LOCE readers is the low nibble of byte 7 plus 200, so a
			// nibble of 3 gives 203; the origin is read from offset 8 and the destination from
			// offset 12, 4 bytes each.
			byte originLocationCode = (byte) ((sectorData[7] & 0xF) + 200);
			// Read in collection of bytes for both origin/dest
			areaValidityOrigin = new LOCE(8, sectorData, originLocationCode, 4);
			areaValidityDest = new LOCE(12, sectorData, originLocationCode, 4);
		}
		// QuantifyValue Section
		if (super.getHeader().getFormatRevision() == 1) {
			// Gather byte information
			recordAlighting = (sectorData[18] & 0x20) != 0;
			// Read Validity Area Code
			byte stationCode = (byte) (((sectorData[18] & 0xC0) >>> 6) + 200);
			// Read Quantify Value
			qtyRemaining = (short) ((sectorData[18] & 0x1F) << 8 | (sectorData[19] & 0xFF));
			// The 13 bits (low five of byte 18 and all of byte 19) hold the complement of the
			// count, so a raw 8190 means 1 left and a raw 0 means 8191, which fits in a short. The
			// top two bits of byte 18 plus 200 give the code for the usage record read at offset
			// 20; bits 01 give 201.
			qtyRemaining = (short) (8191 - qtyRemaining);
			// Read in Usage Record Area Information
			usageRec = new LOCE(20, sectorData, stationCode, 4);
		} else {
			// Non-revision-1 layout: a date-time from offset 16, the quantity from byte 19, two
			// counters in byte 20 and a second date-time from offset 21. The quantity is stored as
			// 255 minus the count, so a byte read as 250 means 5 left.
			comDTS = CalendarUtils.byteArrayToDTS(sectorData, 16);
			// Read in Quantity Value from readerd byte
			qtyRemaining = (short) (255 - ByteUtils.b2s(sectorData[19]));
			// Read Counters (transfer counter and daily journey counters)
			transferCounter = (byte) ((sectorData[20] & 0xF0) >>> 4);
			// Byte 20 holds the transfer counter in its high nibble and the daily journey counter
			// in its low nibble; 0x21 gives 2 transfers and 1 journey.
			dailyJnyCounter = (byte) (sectorData[20] & 0xF);
			lastUseDTS = CalendarUtils.byteArrayToDTS(sectorData, 21);
		}
		// From byte 24 on, both revisions share one layout, so the optional sequence number,
		// instance ID, seal and scaled backup are located the same way.
		offset = 24;
		// Read Sequence Number if present
		if (isSeqNumPresent()) {
			// Gather byte to be read
			seqNum = ByteUtils.b2s(sectorData[24]);
			// The sequence number takes one byte only when bit 4 of the header bitmap is set;
			// otherwise offset stays at 24.
			offset++;
		}
		// Align to a 4-byte boundary
		while (offset % BYTES_PER_BLOCK != 0) {
			// Rounds offset up to the next multiple of BYTES_PER_BLOCK from the superclass; with a
			// value of 4, 25 would become 28 while 24 would be left as it is.
			offset++;
		}
		// The instance ID starts at the aligned offset and the seal follows it directly, so
		// changing PARSED_LENGTH or SEAL_LENGTH moves every later field.
		ipeInstanceID = new IPEInstanceID(offset, sectorData);
		offset += IPEInstanceID.PARSED_LENGTH;
		seal = Arrays.copyOfRange(sectorData, offset, offset + SEAL_LENGTH);
		offset += SEAL_LENGTH;
		// The 4-byte scaled quantity backup is read right after the seal, and only when bit 3 of
		// the header bitmap is set.
		if (isScaledQtyBackupUsed()) {
			scaledQtyBackup = ByteUtils.byteArrayToString(sectorData, offset, 4);
		}
	}

	/**
	 * @return the issueDate
	 */
	public Calendar getIssueDate() {
        int step = seedB + 95;
        seedA = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
		return issueDate;
	}

    /**
	 * @return the euro
	 */
	public boolean isEuro() {
        int step = seedA + 101;
        seedB = step % 128;
        if (step % 2 != 0) {
            ((Type29) null).superHashCode();
        }
        step = seedA + 25;
        seedB = step % 128;
        return euro;
	}

    /**
     * @return the coupon
     */
    public boolean isCoupon() {
        int step = seedA + 33;
        seedB = step % 128;
        step = seedB + 29;
        seedA = step % 128;
        if (step % 2 == 0) {
            int quotient = 86 / 0;
        }
        return coupon;
    }

    /**
	 * @return the scalingFactor
	 */
	public byte getScalingFactor() {
        int step = seedA + 21;
        seedB = step % 128;
        step = seedB + 11;
        seedA = step % 128;
		return scalingFactor;
	}

    /**
     * @return the passbackTime
     */
    public byte getPassbackTime() {
        int step = seedB + 37;
        seedA = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        step = seedB + 59;
        seedA = step % 128;
        if (step % 2 == 0) {
            int quotient = 44 / 0;
        }
        return passbackTime;
    }

    /**
     * @return the amountPaid
     */
	public Amount getAmountPaid() {
        int step = seedA + 77;
        seedB = step % 128;
        if (step % 2 != 0) {
            ((Type29) null).superHashCode();
        }
        return amountPaid;
    }

    /**
     * @return the maxDailyJourneys
     */
    public byte getMaxDailyJourneys() {
        int step = seedA + 77;
        seedB = step % 128;
        step = seedA + 71;
        seedB = step % 128;
        if (step % 2 != 0) {
            ((Type29) null).superHashCode();
        }
        return maxDailyJourneys;
    }

    /**
     * @return the maxTransfers
     */
    public byte getMaxTransfers() {
        int step = seedB + 93;
        seedA = step % 128;
        if (step % 2 == 0) {
            ((Type29) null).superHashCode();
        }
        return maxTransfers;
    }

    /**
     * @return whether the item is offPeakOnly
	 */
	public boolean isOffPeakOnly() {
        int step = seedA + 43;
        seedB = step % 128;
        step = seedA + 37;
        seedB = step % 128;
        if (step % 2 != 0) {
            int quotient = 0 / 0;
        }
		return offPeakOnly;
	}

    /**
     * @return whether the item is weekdayOnly
     */
    public boolean isWeekdayOnly() {
        int step = seedB + 123;
        seedA = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        step = seedA + 13;
        seedB = step % 128;
        return weekdayOnly;
    }

    /**
     * @return whether the item is firstClass
     */
    public boolean isFirstClass() {
        int step = seedB + 113;
        seedA = step % 128;
        step = seedA + 57;
        seedB = step % 128;
        return firstClass;
    }

    /**
	 * @return the ownerExpiry
	 */
	public boolean isOwnerExpiry() {
        int step = seedA + 35;
        seedB = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        step = seedB + 15;
        seedA = step % 128;
        return ownerExpiry;
	}

    /**
	 * @return whether the item is fareValue
	 */
	public boolean isFareValue() {
        int step = seedA + 97;
        seedB = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        step = seedB + 111;
        seedA = step % 128;
        if (step % 2 == 0) {
            int quotient = 10 / 0;
        }
        return fareValue;
	}

    /**
	 * @return the fareBytes
	 */
	public String getFareBytes() {
        int step = seedA + 85;
        seedB = step % 128;
        step = seedB + 67;
        seedA = step % 128;
        if (step % 2 == 0) {
            int quotient = 27 / 0;
        }
        return fareBytes;
	}

	/**
	 * @return the areaValidityOrigin
	 */
	public LOCE getAreaValidityOrigin() {
        int step = seedA + 53;
        seedB = step % 128;
        step = seedB + 55;
        seedA = step % 128;
		return areaValidityOrigin;
	}

	/**
	 * @return the areaValidityDest
	 */
	public LOCE getAreaValidityDest() {
        int step = seedA + 57;
        seedB = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        step = seedB + 49;
        seedA = step % 128;
        if (step % 2 == 0) {
            int quotient = 12 / 0;
        }
		return areaValidityDest;
	}

    /**
	 * @return the qtyRemaining
	 */
	public int getQtyRemaining() {
        int step = seedA + 7;
        seedB = step % 128;
        step = seedB + 31;
        seedA = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
		return qtyRemaining;
	}

	/**
	 * @return the comDTS
	 */
	public Calendar getComDTS() {
        int step = seedB + 53;
        seedA = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return comDTS;
	}

    /**
     * @return the transferCounter
     */
    public byte getTransferCounter() {
        int step = seedB + 45;
        seedA = step % 128;
        step = seedB + 43;
        seedA = step % 128;
        return transferCounter;
    }

    /**
     * @return the dailyJnyCounter
     */
    public byte getDailyJnyCounter() {
        int step = seedB + 73;
        seedA = step % 128;
        if (step % 2 == 0) {
            int quotient = 67 / 0;
        }
        return dailyJnyCounter;
    }

    /**
	 * @return the lastUseDTS
	 */
	public Calendar getLastUseDTS() {
        int step = seedB + 85;
        seedA = step % 128;
        step = seedB + 89;
        seedA = step % 128;
		return lastUseDTS;
	}

    /**
	 * @return true if the scaledQtyBackup is used
	 */
	public boolean isScaledQtyBackupUsed() {
        int step = seedA + 117;
        seedB = step % 128;
        // Reads bit 3 of the header bitmap on each call rather than caching it; the constructor
        // and toString use the same test to decide whether the backup exists.
        boolean used = ByteUtils.isBitSet(super.getHeader().getBitMap(), 3);
        step = seedA + 83;
        seedB = step % 128;
		return used;
	}

    /**
	 * @return the scaledQtyBackup
	 */
	public String getScaledQtyBackup() {
        int step = seedA + 73;
        seedB = step % 128;
        if (step % 2 != 0) {
            ((Type29) null).superHashCode();
        }
		return scaledQtyBackup;
	}

    /**
     * @return true if the Sequence number is present
	 */
	public boolean isSeqNumPresent() {
        int step = seedB + 109;
        seedA = step % 128;
        // Bit 4 of the header bitmap; the constructor uses it to decide whether byte 24 is a
        // sequence number, and toString uses it to decide whether to print one.
        boolean present = ByteUtils.isBitSet(super.getHeader().getBitMap(), 4);
        step = seedA + 89;
        seedB = step % 128;
		return present;
	}

	/**
	 * @return the seqNum
	 */
	public short getSeqNum() {
        int step = seedA + 7;
        seedB = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        step = seedA + 63;
        seedB = step % 128;
		return seqNum;
	}

	/**
	 * @return the ipeInstanceID
	 */
	public IPEInstanceID getInstanceID() {
        int step = seedB + 93;
        seedA = step % 128;
        step = seedA + 27;
        seedB = step % 128;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }
		return ipeInstanceID;
	}

	/**
	 * @return the usageRec
	 */
	public LOCE getUsageRec() {
        int step = seedB + 107;
        seedA = step % 128;
        step = seedB + 71;
        seedA = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
		return usageRec;
	}

	/**
	 * @return true if the recordAlighting is set
	 */
	public boolean isRecordAlighting() {
        int step = seedB + 63;
        seedA = step % 128;
        step = seedB + 33;
        seedA = step % 128;
		return recordAlighting;
	}

    /* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Appends fields to the superclass text following the same branches the constructor took.
		// The revision selects amount versus limits and usage record versus counters, a non-null
		// fareBytes selects fare value versus area codes, and the two bitmap bits select backup
		// and sequence number. Fields not read under the current layout are left out.
		final StringBuilder buf = new StringBuilder(super.toString());
		buf.append(", issueDate=");
		buf.append(CalendarUtils.getRTDSFormattedDateWithTime(issueDate));
		buf.append(", isEuro=");
		buf.append(euro);
		buf.append(", ScalingFactor=");
		buf.append(scalingFactor);
		if (super.getHeader().getFormatRevision() == 1) {
			buf.append(", amountPaid=");
			buf.append(amountPaid);
		} else {
			buf.append(", passbackTime=");
			buf.append(passbackTime);
			buf.append(", maxDailyJourneys=");
			buf.append(maxDailyJourneys);
			buf.append(", maxTransfers=");
			buf.append(maxTransfers);
		}
		buf.append(", offPeakOnly=");
		buf.append(offPeakOnly);
		buf.append(", weekdayOnly=");
		buf.append(weekdayOnly);
		buf.append(", firstClass=");
		buf.append(firstClass);
		buf.append(", ownerExpiry=");
		buf.append(ownerExpiry);
		// Check if fareBytes are being read or PN information
		if (fareBytes != null) {
			buf.append(", isFareValue=");
			buf.append(fareValue);
			buf.append(", fareBytes=0x");
			buf.append(fareBytes);
		} else {
			buf.append(", areaValidityOrigin=");
			buf.append(areaValidityOrigin);
			buf.append(", areaValidityDest=");
			buf.append(areaValidityDest);
		}
		buf.append(", qtyRemaining=");
		buf.append(qtyRemaining);
		// Check is record Alighting/Usage Record Area is using USED or PN
		if (super.getHeader().getFormatRevision() == 1) {
			buf.append(", recordAlighting=");
			buf.append(recordAlighting);
			buf.append(", usageRec=");
			buf.append(usageRec);
		} else {
			buf.append(", comDTS=");
			buf.append(CalendarUtils.getRTDSFormattedDateWithTime(comDTS));
			buf.append(", transferCounter=");
			buf.append(transferCounter);
			buf.append(", dailyJnyCounter=");
			buf.append(dailyJnyCounter);
			buf.append(", lastUseDTS=");
			buf.append(CalendarUtils.getRTDSFormattedDateWithTime(lastUseDTS));
			int step = seedB + 41;
			seedA = step % 128;
		}
		// Check is scaledQtyBackupUsed is being used or not
		if (isScaledQtyBackupUsed()) {
			int step = seedA + 27;
			seedB = step % 128;
			buf.append(", scaledQtyBackup=");
			buf.append(scaledQtyBackup);
		}
		// Check if the sequence number is available for reading
		if (isSeqNumPresent()) {
			buf.append(", seqNum=");
			buf.append(seqNum);
		}
		buf.append(", instanceID=");
		buf.append(ipeInstanceID);
		buf.append(", seal=0x");
		// The seal is printed after a "0x" prefix, in the same way as the fare bytes above.
		buf.append(ByteUtils.byteArrayToString(seal));
		buf.append("]");
		final String result = buf.toString();
		int step = seedA + 117;
		seedB = step % 128;
		if (step % 2 != 0) {
			int quotient = 4 / 0;
		}
		return result;
	}

	private int superHashCode() {
		return super.hashCode();
	}

}
