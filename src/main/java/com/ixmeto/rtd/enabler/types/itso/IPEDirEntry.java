package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;

/**
 * Directory entry of an IPE (layout in {@link DirEntry}). Entry i starts in sector i + 1, as the
 * directory's sector chain walk assumes.
 */
public class IPEDirEntry extends DirEntry {

	private static final long serialVersionUID = 1L;

	/** State of the product, from where its sector chain ends */
	public enum ProductState {
		UNUSED, VALID, BLOCKED
	}

	/** Set by the directory once the sector allocation table is read */
	ProductState productState = ProductState.UNUSED;

	public IPEDirEntry(byte[] data, int offset, int index) {
		super(data, offset, index);
	}

	/** @return the product type's sub-type */
	public byte getPTYP() {
		return (byte) ((data[1] & 0xF0) >>> 4);
	}

	/** @return true if value record groups follow the IPE */
	public boolean getHasValueGroup() {
		return ByteUtils.isBitSet(data[1], 3);
	}

	public ProductState getProductState() {
		return productState;
	}

	@Override
	public int getIPEStartingSector() {
		return getIndex() + 1;
	}

	@Override
	public String toString() {
		return "IPEDirEntry [index=" + getIndex() + ", TYP=" + getTYP() + ", PTYP=" + getPTYP()
				+ ", hasValueGroup=" + getHasValueGroup() + ", expiryDate="
				+ CalendarUtils.getRTDSFormattedDateWithTime(getExpiryDate()) + ", productState="
				+ productState + "]";
	}
}
