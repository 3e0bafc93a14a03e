/*
 * Decodes a type 22 value record: the ValueRecord constructor reads the 10 common bytes, then this
 * constructor unpacks five more bit-packed bytes starting at dgOffset plus recordSpan. Both expiry
 * dates are day counts added to the ITSO base date, and the flag accessors test bits of the
 * unpacked 6-bit flag value.
 */
package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.io.Serializable;
import java.util.Calendar;

/**
 * This subclass represents the type 22 value record: remaining passes, pass flags and expiry dates.
 */
public class VRType22 extends ValueRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private byte remainingPasses = 0;
	private byte valueFlags = 0;
	private Calendar storedPassesExpiryDate = CalendarUtils.createITSOBaseDate();
	private Calendar currentPassExpiryDate = CalendarUtils.createITSOBaseDate();

	protected VRType22(int dgOffset, byte[] data) {
		super(dgOffset, data);
		// type specific fields follow the 10 bytes of common value record fields
		int cursor = dgOffset + recordSpan;
		// The top six bits of the first byte give the pass count, so it ranges from 0 to 63.
		this.remainingPasses = (byte) ((data[cursor] & 0xFC) >>> 2);
		// The flags straddle two bytes: the low two bits of the first byte become bits 5-4 and the
		// high nibble of the second byte becomes bits 3-0.
		this.valueFlags = (byte) (((data[cursor++] & 3) << 4) | ((data[cursor] & 0xF0) >>> 4));
		// This 14-bit day offset joins the low nibble of the second byte, all of the third and the
		// top two bits of the fourth; for example, 0x01, 0x02 and 0x40 give 1024 + 8 + 1 = 1033
		// days after the base date.
		this.storedPassesExpiryDate.add(Calendar.DATE, ((data[cursor++] & 0xF) << 10) | (data[cursor++] & 0xFF) << 2
				| (data[cursor] & 0xC0) >>> 6);
		// The remaining six bits of the fourth byte and all of the fifth form a second 14-bit day
		// offset.
		this.currentPassExpiryDate
				.add(Calendar.DATE, ((data[cursor++] & 0x3F) << 8) | (data[cursor++] & 0xFF));
	}

	public Calendar getCurrentPassExpiry() {
		return this.currentPassExpiryDate;
	}

	public Calendar getExpiryDateSP() {
		return this.storedPassesExpiryDate;
	}

	public byte getNumRemainingPasses() {
		return this.remainingPasses;
	}

	public byte getValueFlags() {
		return this.valueFlags;
	}

	public boolean isAutoRenewEnabled() {
		return ByteUtils.isBitSet(this.valueFlags, 0);
	}

	public boolean isStoredPassesEnabled() {
		return ByteUtils.isBitSet(this.valueFlags, 1);
	}

	@Override
	public String toString() {
		return new StringBuilder("VRType22").append(" [RemainingPasses=").append(this.remainingPasses)
				.append(", isAutoRenewEnabled=").append(this.isAutoRenewEnabled())
				.append(", isStoredPassesEnabled=").append(this.isStoredPassesEnabled())
				.append(", StoredPassesExpiryDate=")
				.append(CalendarUtils.getRTDSFormattedDateWithTime(this.storedPassesExpiryDate))
				.append(", CurrentPassExpiryDate=")
				.append(CalendarUtils.getRTDSFormattedDateWithTime(this.currentPassExpiryDate))
				.append(super.toString()).append("]").toString();
	}
}
