/*
 * Keeps the raw sectors of an IPE whose type has no dedicated parser. It decodes only the header,
 * taken from the first sector, and the instance ID and seal, taken from the sectors joined
 * together, while the sectors themselves can be read back as a string or a list and are printed by
 * toString.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEInstanceID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Unsupported IPE type
 *
 */
public class UnsupportedIPE extends IPE {
	private static final long serialVersionUID = 1L;

	/**
	 * The list given to the constructor, held by reference, so later changes the caller makes to
	 * it show here.
	 */
	private final List<byte[]> sectors;
	
	/**
	 * @param dirEntry
	 * @param sectors
	 */
	public UnsupportedIPE(IPEDirEntry dirEntry, List<byte[]> sectors) {
		// The header is parsed from the first sector, so the list must hold at least one; an empty
		// list fails at get(0).
		super(dirEntry, sectors.get(0), 0);
		this.sectors = sectors;

		// ByteUtils.concat builds one array from the sectors, given the header length times four
		// and 16. The instance ID is read from its start, and the seal is the SEAL_LENGTH bytes
		// right after IPEInstanceID.PARSED_LENGTH.
		final byte[] instanceIDData = ByteUtils.concat((getHeader().getLength())<<2, Integer.valueOf(16), sectors);
		this.ipeInstanceID = new IPEInstanceID(0, instanceIDData);
		this.seal = new byte[SEAL_LENGTH];
		System.arraycopy(instanceIDData, IPEInstanceID.PARSED_LENGTH, this.seal, 0, SEAL_LENGTH);
	}

    private static int seedA = 0;

    private static int seedB = 1;

    /**
	 * @return the data
	 */
	public String getData() {
        int step = seedA + 27;
        seedB = step % 128;
		return ByteUtils.byteArrayToString(ByteUtils.concat(step % 2 == 0 ? 1 : 0, sectors));
	}

	/**
	 * @return a copy of the sectors
	 */
	public List<byte[]> getSectors() {
		// Copies only the list: the byte arrays inside are shared with this object, so writing to
		// one changes the stored sector.
		List<byte[]> copy = new ArrayList<>(sectors);
		int step = seedA + 123;
		seedB = step % 128;
		return copy;
	}

    /* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder();
		buf.append("Unsupported Type ");
		buf.append(getIPEDirEntry().getTYP());
		buf.append(" IPE [dirEntry=");
		buf.append(getIPEDirEntry());
		buf.append(", sectors=[");
        Iterator<byte[]> iterator = sectors.iterator();
        int step = seedB + 119;
        seedA = step % 128;
        while (iterator.hasNext()) {
            step = seedB + 57;
            seedA = step % 128;
            buf.append(ByteUtils.byteArrayToString(iterator.next()));
            buf.append(",");
        }
		// Drops the comma appended after the last sector, which relies on the list holding at
		// least one sector.
		buf.setLength(buf.length() - 1); // remove trailing ','
		buf.append("]]");
		return buf.toString();
	}

}
