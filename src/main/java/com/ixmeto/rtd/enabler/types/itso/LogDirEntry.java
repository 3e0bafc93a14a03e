package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

/**
 * Directory entry of a cyclic log (layout in {@link DirEntry}); its TYP is 0x22. The log lives
 * in the sector given as its slot.
 */
public class LogDirEntry extends DirEntry {

	private static final long serialVersionUID = 1L;

	/** Sector holding the log */
	private final int slot;

	public LogDirEntry(byte[] data, int offset, int index, int slot) {
		super(data, offset, index);
		this.slot = slot;
	}

	/** @return true if the log is written in normal (cyclic) mode */
	public boolean isNormalMode() {
		return ByteUtils.isBitSet(data[4], 7);
	}

	/** @return the position one past the newest record */
	public int getRecordOffset() {
		return data[4] & 0x0F;
	}

	@Override
	public int getIPEStartingSector() {
		return slot;
	}

	@Override
	public String toString() {
		return "LogDirEntry [index=" + getIndex() + ", TYP=" + getTYP() + ", slot=" + slot
				+ ", normalMode=" + isNormalMode() + ", recordOffset=" + getRecordOffset() + "]";
	}
}
