/*
 * Decodes one record from a raw byte array into typed fields, all parsed once in the constructor
 * and then exposed through getters and toString. The fixed part is read at set offsets. The low
 * nibble of byte 7 picks between fare bytes and two area-validity LOCEs. Bit 7 of the header
 * bitmap decides whether a sequence byte exists, and that moves the aligned start of the instance
 * ID, seal and expiry ticks. The constructor also writes to the caller's array, clearing bits in
 * bytes 7 and 8.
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

public class Type28 extends IPE {
	private boolean euro = false;
	private Calendar issueDate;
	private byte passbackTime = 0;
	private Amount amountPaid;
	private boolean offPeakOnly = false;
	private boolean weekdayOnly = false;
	private boolean firstClass = false;
	private boolean ownerDefinedExpiryTime = false;

	// set when the low nibble of byte 7 is zero
	private boolean fareValue = false;
	/**
	 * Non-null only in the fare branch; toString uses null here to know the area LOCEs were parsed
	 * instead.
	 */
	private String fareBytes = null;
	// otherwise the area validity LOCEs are set
	private LOCE areaValidityOrigin = null;
	private LOCE areaValidityDest = null;

	private Calendar lastUseDTS;
	private byte expiryTick1 = 0;
	private byte expiryTick2 = 0;
	private byte expiryTick3 = 0;
	private byte expiryTick4 = 0;
	private byte expiryTick5 = 0;
	private byte expiryTick6 = 0;
	private boolean validOnDayOfIssue = false;
	private boolean validOnDayOfExpiry = false;

	/**
	 * Stays 0 when the header bitmap says no sequence byte is present.
	 */
	private short seqNum = 0;

	private final static int BLOCK_SIZE = 8; // 64 BITS

	private static final long serialVersionUID = 1L;

	Type28(IPEDirEntry dirEntry, byte[] data, int index) {
		super(dirEntry, data, 0);
		int issueDays;
		byte fareOrSettlementAcctType;
		int offsetFixed;
		// first 4 bytes.............
		issueDays = (((data[2] & 0xFF) << 8) | (data[3] & 0xFC)) >>> 2;
		issueDate = CalendarUtils.createITSODate(issueDays);
		// Bit 1 of byte 3 sits just below the date bits, so it is not part of issueDays.
		euro = ByteUtils.isBitSet(data[3], 1);
		// Byte 4 splits into nibbles: the high one is the passback time, the low one is the
		// account type handed to Amount.
		passbackTime = (byte) ((data[4] & 0xF0) >>> 4);
		fareOrSettlementAcctType = (byte) (data[4] & 0x0F);
		// The high byte is not masked, so the value is signed 16-bit: bytes 0xFF,0xFE give -2, not
		// 65534.
		int amount = (((data[5]) << 8) | (data[6] & 0xFF));
		this.amountPaid = new Amount(fareOrSettlementAcctType, (short) 0, (byte) 0, amount);

		// The high nibble of byte 7 holds four flags, bit 0 to bit 3 in the order assigned below.
		byte flags = (byte) ((data[7] & 0xF0) >>> 4);
		offPeakOnly = ByteUtils.isBitSet(flags, 0);
		weekdayOnly = ByteUtils.isBitSet(flags, 1);
		firstClass = ByteUtils.isBitSet(flags, 2);
		ownerDefinedExpiryTime = ByteUtils.isBitSet(flags, 3);

		// A zero low nibble means bytes 8 to 15 hold fare data; any other value is a LOCE type
		// offset.
		if ((data[7] & 0x0F) == 0) {
			fareValue = ByteUtils.isBitSet(data[8], 7);
			// This writes back into the caller's array, so fareBytes and any later reader of data
			// see bit 7 cleared.
			data[8] = (byte) (data[8] & 0x7F);// always reset isfare
			// Reads 8 bytes starting at offset 8.
			fareBytes = ByteUtils.byteArrayToString(data, 8, 8);
		} else {
			// Also modifies the caller's array, leaving only the low nibble in byte 7.
			data[7] = (byte) (data[7] & 0x0F);
			byte loceType = (byte) 200;
			// Byte arithmetic: with nibble 3 the stored value is -53, which read unsigned is 203;
			// nibble 15 gives 215, still within one unsigned byte.
			loceType += data[7] & 0x0F;
			// Origin starts at offset 8 and destination at 12, the same region the fare branch
			// reads as fareBytes.
			areaValidityOrigin = new LOCE(8, data, loceType, 4);
			areaValidityDest = new LOCE(12, data, loceType, 4);
		}

		// Read at byte 21 in both branches, so the branch choice does not shift later fields.
		lastUseDTS = CalendarUtils.byteArrayToDTS(data, 21);

		// after now everything is populated on offset.

		if (isSeqNumPresent()) {
			// The optional sequence byte is at 24, so the fixed section ends at 25 with it and at
			// 24 without it.
			offsetFixed = 25;
			seqNum = ByteUtils.b2s(data[24]);
		} else {
			offsetFixed = 24;
		}

		// Rounds up to a multiple of BYTES_PER_BLOCK; an offset already on a boundary is left
		// where it is.
		while (offsetFixed % BYTES_PER_BLOCK != 0) { // make the offsetFixed point to next multiply of 4 position.
			offsetFixed++;
		}
		ipeInstanceID = new IPEInstanceID(offsetFixed, data);
		// Instance ID and seal follow each other, and each advance of offsetFixed has to happen in
		// this order for the expiry ticks to be read from the right place.
		offsetFixed += IPEInstanceID.PARSED_LENGTH;
		seal = Arrays.copyOfRange(data, offsetFixed, offsetFixed + SEAL_LENGTH);
		offsetFixed += SEAL_LENGTH;
		// Six 5-bit ticks fill the top 30 bits of four bytes, read big-endian; e.g. tick2 is the
		// low 3 bits of the first byte followed by the top 2 bits of the second. Each tick is at
		// most 31, so it fits a byte without going negative.
		expiryTick1 = (byte) ((data[offsetFixed] & 0xF8) >>> 3);
		expiryTick2 = (byte) (((data[offsetFixed] & 0x07) << 2) | ((data[offsetFixed + 1] & 0xC0) >>> 6));
		expiryTick3 = (byte) ((data[offsetFixed + 1] & 0x3E) >>> 1);
		expiryTick4 = (byte) (((data[offsetFixed + 1] & 0x01) << 4) | ((data[offsetFixed + 2] & 0xF0) >>> 4));
		expiryTick5 = (byte) (((data[offsetFixed + 2] & 0x0F) << 1) | ((data[offsetFixed + 3] & 0x80) >>> 7));
		expiryTick6 = (byte) ((data[offsetFixed + 3] & 0x7C) >>> 2);
		// The two bits left after the ticks are the day-of-issue and day-of-expiry flags.
		validOnDayOfIssue = ByteUtils.isBitSet(data[offsetFixed + 3], 1);
		validOnDayOfExpiry = ByteUtils.isBitSet(data[offsetFixed + 3], 0);
	}

	/**
	 * @return the amountPaid
	 */
	public Amount getAmountPaid() {
		return amountPaid;
	}

	/**
	 * @return the areaValidityDest
	 */
	public LOCE getAreaValidityDest() {
		return areaValidityDest;
	}

	/**
	 * @return the areaValidityOrigin
	 */
	public LOCE getAreaValidityOrigin() {
		return areaValidityOrigin;
	}

	/**
	 * @return the fareBytes
	 */
	public String getFareBytes() {
		return fareBytes;
	}

	/**
	 * @return the instance ID
	 */
	public IPEInstanceID getInstanceID() {
		return ipeInstanceID;
	}

	/**
	 * @return the issueDate
	 */
	public Calendar getIssueDate() {
		return issueDate;
	}

	/**
	 * @return the lastUseDTS
	 */
	public Calendar getLastUseDTS() {
		return lastUseDTS;
	}

	/**
	 * @return the passbackTime
	 */
	public byte getPassbackTime() {
		return passbackTime;
	}

	/**
	 * @return the sequence number
	 */
	public short getSeqNum() {
		return seqNum;
	}

	/**
	 * @return the expiryTick1
	 */
	public byte getexpiryTick1() {
		return expiryTick1;
	}

	/**
	 * @return the expiryTick2
	 */
	public byte getexpiryTick2() {
		return expiryTick2;
	}

	/**
	 * @return the expiryTick3
	 */
	public byte getexpiryTick3() {
		return expiryTick3;
	}

	/**
	 * @return the expiryTick4
	 */
	public byte getexpiryTick4() {
		return expiryTick4;
	}

	/**
	 * @return the expiryTick5
	 */
	public byte getexpiryTick5() {
		return expiryTick5;
	}

	/**
	 * @return the expiryTick6
	 */
	public byte getexpiryTick6() {
		return expiryTick6;
	}

	/**
	 * @return the euro
	 */
	public boolean isEuro() {
		return euro;
	}

	/**
	 * @return the fareValue
	 */
	public boolean isFareValue() {
		return fareValue;
	}

	/**
	 * @return the firstClass
	 */
	public boolean isFirstClass() {
		return firstClass;
	}

	/**
	 * @return the offPeakOnly
	 */
	public boolean isOffPeakOnly() {
		return offPeakOnly;
	}

	/**
	 * @return the ownerDefinedExpiryTime
	 */
	public boolean isOwnerDefinedExpiryTime() {
		return ownerDefinedExpiryTime;
	}

	/**
	 * @return the seqNumPresent
	 */
	public boolean isSeqNumPresent() {
		// Read from the header bitmap on each call rather than stored, so it already works inside
		// the constructor once super has run.
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 7);
	}

	/**
	 * @return the validOnDayOfExpiry
	 */
	public boolean isValidOnDayOfExpiry() {
		return validOnDayOfExpiry;
	}

	/**
	 * @return the validOnDayOfIssue
	 */
	public boolean isValidOnDayOfIssue() {
		return validOnDayOfIssue;
	}

	/**
	 * @return the weekdayOnly
	 */
	public boolean isWeekdayOnly() {
		return weekdayOnly;
	}

	@Override
	public String toString() {
		// Adds to the parent's text and closes it with "]" at the end.
		final StringBuilder buf = new StringBuilder(super.toString());
		buf.append(", issueDate=");
		buf.append(CalendarUtils.getRTDSFormattedDateWithTime(issueDate));
		buf.append(", isEuro=");
		buf.append(euro);
		buf.append(", passbackTime=");
		buf.append(passbackTime);
		buf.append(", amountPaid=");
		buf.append(amountPaid);
		buf.append(", offPeakOnly=");
		buf.append(offPeakOnly);
		buf.append(", weekdayOnly=");
		buf.append(weekdayOnly);
		buf.append(", firstClass=");
		buf.append(firstClass);
		buf.append(", ownerExpiry=");
		buf.append(ownerDefinedExpiryTime);

		// Mirrors the constructor's branch: it shows either the area LOCEs or the fare flag and
		// bytes, never both.
		if (fareBytes == null) {
			buf.append(", areaValidityOrigin=");
			buf.append(areaValidityOrigin);
			buf.append(", areaValidityDest=");
			buf.append(areaValidityDest);
		} else {
			buf.append(", isFareValue=");
			buf.append(fareValue);
			buf.append(", fareBytes=0x");
			buf.append(fareBytes);
		}

		buf.append(", lastUseDTS=");
		buf.append(CalendarUtils.getRTDSFormattedDateWithTime(lastUseDTS));
		buf.append(", expiryTick1=");
		buf.append(expiryTick1);
		buf.append(", expiryTick2=");
		buf.append(expiryTick2);
		buf.append(", expiryTick3=");
		buf.append(expiryTick3);
		buf.append(", expiryTick4=");
		buf.append(expiryTick4);
		buf.append(", expiryTick5=");
		buf.append(expiryTick5);
		buf.append(", expiryTick6=");
		buf.append(expiryTick6);
		buf.append(", validOnDayOfIssue=");
		buf.append(validOnDayOfIssue);
		buf.append(", validOnDayOfExpiry=");
		buf.append(validOnDayOfExpiry);

		// seqNum is printed only when the bitmap marks it present, which keeps its default 0 from
		// being shown as real data.
		if (this.isSeqNumPresent()) {
			buf.append(", seqNum=");
			buf.append(seqNum);
		}

		buf.append(", instanceID=");
		buf.append(ipeInstanceID);
		buf.append(", seal=0x");
		buf.append(ByteUtils.byteArrayToString(seal));
		buf.append("]");
		return buf.toString();
	}
}
