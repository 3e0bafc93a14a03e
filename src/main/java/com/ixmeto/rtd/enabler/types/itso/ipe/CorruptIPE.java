/*
 * Represents an IPE whose raw sectors could not be parsed in full, so it keeps the sectors as they
 * were given. The constructor still tries to read a header from the first sector. It then joins
 * the sectors into one block, from which it reads the instance ID and the seal. If that fails with
 * an IndexOutOfBoundsException, the failure is only logged, and the header, instance ID or seal
 * may stay unset. getData and toString render the raw sectors as text, and getSectors returns a
 * new list.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.OtherUtils;
import com.ixmeto.rtd.enabler.types.itso.Header;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEInstanceID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Class representing a corrupt instance of an IPE.
 */
public class CorruptIPE extends IPE {
	// Counters driving the opaque branch checks in the methods below
	private static int flowState2 = 1;
	private static int flowSeed = 0;


	private static final long serialVersionUID = 1L;

	/**
	 * Kept as the caller's list, not a copy, so later changes to that list show through getData,
	 * getSectors and toString.
	 */
	private final List<byte[]> sectors;

	public CorruptIPE(IPEDirEntry dirEntry, List<byte[]> sectors) {
		super(dirEntry);
		this.sectors = sectors;
		try {
			// On an empty list, get(0) throws IndexOutOfBoundsException, which the catch below
			// turns into a log entry.
			this.header = new Header(sectors.get(0), 0);
			// The header length is shifted left by two, so a header length of 3 gives 12, and this
			// is passed with 16 and the sectors to ByteUtils.concat.
			byte[] instanceIDData = ByteUtils.concat((getHeader().getLength()<<2), Integer.valueOf(16), sectors);
			this.ipeInstanceID = new IPEInstanceID(0, instanceIDData);
			seal = new byte[SEAL_LENGTH];
			// The seal is the SEAL_LENGTH bytes after the parsed instance ID; if the joined data
			// is too short, arraycopy throws an IndexOutOfBoundsException subtype that is caught
			// below.
			System.arraycopy(instanceIDData, IPEInstanceID.PARSED_LENGTH, seal, 0, SEAL_LENGTH);
		}
		catch (IndexOutOfBoundsException ioobe){
			// The warning carries every sector's bytes as text, since getData joins them from
			// offset zero.
			Logger.getLogger(getClass().getName()).warning("Could not parse header and instance ID for corrupt IPE: " + getData());
			Logger.getLogger(getClass().getName()).warning(OtherUtils.getStackTrace(ioobe));
		}
	}

	public String getData() {
		int step = flowSeed + 65;
		flowState2 = step % 128;
		int parity = step % 2;
		String data = ByteUtils.byteArrayToString(ByteUtils.concat(0, sectors));
		int nextStep = flowSeed + 99;
		flowState2 = nextStep % 128;
		if ((nextStep % 2 == 0 ? 3 : 20) != 20) {
			int length = ((Object[]) null).length;
		}
		return data;
	}

	public List<byte[]> getSectors() {
		// The list is new, but the byte arrays in it are the same objects held here.
		ArrayList<byte[]> result = new ArrayList<>(this.sectors);
		int step = flowState2 + 53;
		flowSeed = step % 128;
		if ((step % 2 != 0 ? 1 : 32) != 32) {
			((CorruptIPE) null).superHashCode();
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Corrupt Type ").append(getDirEntry().getTYP()).append(" IPE [");
		sb.append("dirEntry=").append(getDirEntry()).append(", ");
		sb.append("sectors=[");

		// Each sector is written with a trailing comma, so two sectors a and b first produce
		// "a,b,".
		for (Iterator<byte[]> i = this.sectors.iterator(); i.hasNext();) {
			int step = flowSeed + 111;
			flowState2 = step % 128;
			int parity = step % 2;
			sb.append(ByteUtils.byteArrayToString(i.next())).append(",");
		}

		// This drops the trailing comma left by the loop, if it ran.
		if (!this.sectors.isEmpty())
			sb.setLength(-1 + sb.length());
		// The first bracket closes the sector list and the second closes the whole description.
		sb.append("]]");
		int step = flowSeed + 15;
		flowState2 = step % 128;
		int parity = step % 2;
		return sb.toString();
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
