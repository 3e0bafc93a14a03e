package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

/**
 * One 5-byte directory entry. Layout, most significant bit first:
 * <pre>
 * byte 0      TYP
 * byte 1      bits 7-4 PTYP, bit 3 value group present, bits 2-0 unused
 * bytes 2-3   top 14 bits: expiry date (days after the ITSO base date), low 2 bits unused
 * byte 4      log entries: bit 7 normal mode, bits 3-0 record offset; unused for IPEs
 * </pre>
 * An all-zero entry is empty and is never made into a DirEntry.
 */
public abstract class DirEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Length of an entry in bytes */
	public static final int LENGTH = 5;

	/** The entry's own copy of its 5 bytes (the directory reuses its buffer) */
	protected final byte[] data;

	/** 0-based position of the entry in the directory */
	private final int index;

	protected DirEntry(byte[] data, int offset, int index) {
		this.data = Arrays.copyOfRange(data, offset, offset + LENGTH);
		this.index = index;
	}

	/** @return the product type */
	public short getTYP() {
		return ByteUtils.b2s(data[0]);
	}

	/** @return the 0-based position of the entry in the directory */
	public int getIndex() {
		return index;
	}

	/** @return the 1-based ITSO sector the product starts in */
	public abstract int getIPEStartingSector();

	/** @return the expiry date held in the entry */
	public Calendar getExpiryDate() {
		return CalendarUtils.createITSODate(((data[2] & 0xFF) << 8 | (data[3] & 0xFC)) >>> 2);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		DirEntry other = (DirEntry) o;
		return index == other.index && Arrays.equals(data, other.data);
	}

	@Override
	public int hashCode() {
		return 31 * index + Arrays.hashCode(data);
	}
}
