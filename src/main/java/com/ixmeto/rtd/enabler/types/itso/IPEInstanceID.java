/*
 * Extends the base instance ID parse with an ISAM sequence number: the base fields are read first
 * at the parse index, then the three bytes right after them are turned into a string by ByteUtils.
 */
package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;

public class IPEInstanceID extends InstanceID implements Serializable {
	public static final int PARSED_LENGTH = 8;

	private static final long serialVersionUID = 1L;

	private String isamSeqNum;
	
	public IPEInstanceID(int currentParseIndex, byte[] data) {
		super(currentParseIndex, data);
		int start = currentParseIndex+InstanceID.PARSED_LENGTH;
		// Arrays.copyOfRange pads with zero bytes if the three bytes run past the end of the
		// array, and throws if start itself lies beyond it.
		isamSeqNum = ByteUtils.byteArrayToString(Arrays.copyOfRange(data, start, start+3));
	}

	public String getISAMSeqNum() {
		return isamSeqNum;
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
				.append("IPEInstanceID [")
				.append("Key ID=").append(getKID())
				.append(", ")
				.append("Iteration Number=").append(getIterationNum())
				.append(", ")
				.append("ISAM ID=0x").append(getISAMID())
				.append(", ")
				.append("ISAM Sequence Number=0x").append(isamSeqNum).append("]").toString();
	}

}
