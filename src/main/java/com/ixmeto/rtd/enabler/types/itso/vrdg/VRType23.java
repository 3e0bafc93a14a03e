/*
 * Decodes a type 23 value record: after the 10 common bytes read by ValueRecord, three single
 * bytes hold the remaining ride count, the transfer count and the flags, each widened to short
 * through ByteUtils.b2s.
 */
package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;

/**
 * This subclass represents the type 23 value record: remaining rides, transfers and flags.
 */
public class VRType23 extends ValueRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private final short countRemainingRides;
	private final short countTransfers;
	private final short valueFlags;

	protected VRType23(int dgOffset, byte[] data) {
		super(dgOffset, data);
		// type specific fields follow the 10 bytes of common value record fields
		int cursor = dgOffset + recordSpan;
		this.countRemainingRides = ByteUtils.b2s(data[cursor++]);
		this.countTransfers = ByteUtils.b2s(data[cursor++]);
		// cursor is not advanced past this last byte, so the type-specific part spans exactly
		// three bytes.
		this.valueFlags = ByteUtils.b2s(data[cursor]);
	}

	public short getCountRemainingRides() {
		return this.countRemainingRides;
	}

	public short getCountTransfers() {
		return this.countTransfers;
	}

	public short getValueFlags() {
		return this.valueFlags;
	}

	/**
	 * The two flag accessors test bits 0 and 1 of the stored flag byte through ByteUtils.isBitSet.
	 */
	public boolean isAutoRenewEnabled() {
		return ByteUtils.isBitSet(this.valueFlags, 0);
	}

	public boolean isUsed() {
		return ByteUtils.isBitSet(this.valueFlags, 1);
	}

	@Override
	public String toString() {
		return new StringBuilder("VRType23").append(" [RemainingRides=").append(this.countRemainingRides)
				.append(", Transfers=").append(this.countTransfers).append(", isAutoRenewEnabled=")
				.append(this.isAutoRenewEnabled()).append(", isUsed=").append(this.isUsed())
				.append(super.toString()).append("]").toString();
	}
}
