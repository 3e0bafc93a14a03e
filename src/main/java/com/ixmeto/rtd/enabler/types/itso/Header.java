/*
 * Unpacks a two-byte header into three bit fields: six bits of length, six bits of bitmap
 * straddling the byte boundary, and four bits of format revision.
 */
package com.ixmeto.rtd.enabler.types.itso;

import java.io.Serializable;

public class Header implements Serializable {
	public static final int HEADER_LEN = 2;
	
	private static final long serialVersionUID = 1L;
	
	private byte length = 0;
	private byte bitMap = 0;
	private byte formatRevision = 0;

	public Header(byte[] data, int offset) {
		length = (byte) ((data[offset] & 0xfC) >>> 2);
		// For bytes 0x0B 0x5A: length is 0x08>>>2 = 2, bitMap is (0x03<<4)|(0x50>>>4) = 0x35, and
		// formatRevision is 0xA.
		bitMap = (byte) (((data[offset] & 0x03) << 4) | (data[offset+1] & 0xf0) >>> 4);
		formatRevision = (byte) (data[offset+1] & 0xf);
	}

	public byte getBitMap() {
		return bitMap;
	}

	public byte getFormatRevision() {
		return formatRevision;
	}

	public byte getLength() {
		return length;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("Header [length=").append(length)
				.append(", bitMap=").append(bitMap)
				.append(", formatRevision=").append(formatRevision)
				.append("]").toString();
	}

}
