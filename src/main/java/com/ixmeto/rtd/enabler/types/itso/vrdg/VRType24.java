/*
 * Decodes a type 24 value record: after the 10 common bytes read by ValueRecord, three bytes give
 * the journey count, an 11-bit transfer count, a journey-part flag and a reservation count.
 */
package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;

/**
 * This subclass represents the type 24 value record: remaining journeys and transfers, journey part
 * usage and reservations.
 */
public class VRType24 extends ValueRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	private short journeysRemaining = 0;
	private short transfersRemaining = 0;
	private boolean journeyPartUsed = false;
	private byte numReservations = 0;

	protected VRType24(int dgOffset, byte[] data) {
		super(dgOffset, data);
		// type specific fields follow the 10 bytes of common value record fields
		int cursor = dgOffset + recordSpan;
		this.journeysRemaining = ByteUtils.b2s(data[cursor++]);
		// The transfer count is the whole second byte shifted left by three plus the top three
		// bits of the third byte; 0x01 then 0xA0 gives 8 + 5 = 13.
		this.transfersRemaining = (short) (((data[cursor++] & 0xFF) << 3) | (data[cursor] & 0xE0) >>> 5);
		// cursor stays on the third byte, so bit 4 and the low nibble below are read from the same
		// byte as the transfer bits.
		this.journeyPartUsed = ByteUtils.isBitSet(data[cursor], 4);
		// The low nibble limits reservations to 0 through 15.
		this.numReservations = (byte) (data[cursor] & 0x0F);
	}

	public short getJourneysRemaining() {
		return this.journeysRemaining;
	}

	public byte getNumReservations() {
		return this.numReservations;
	}

	public int getTransfersRemaining() {
		return this.transfersRemaining;
	}

	public boolean isJourneyPartUsed() {
		return this.journeyPartUsed;
	}

	@Override
	public String toString() {
		return new StringBuilder("VRType24").append(" [journeysRemaining=").append(this.journeysRemaining)
				.append(", transfersRemaining=").append(this.transfersRemaining).append(", journeyPartUsed=")
				.append(this.journeyPartUsed).append(", numReservations=").append(this.numReservations)
				.append(super.toString()).append("]").toString();
	}
}
