package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Location element: the body of a location of the given type (a LOC1 type byte, or 200 plus a
 * code for area validity). The first two body bytes are the national location code, four BCD
 * digits.
 */
public class LOCE implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte type;
	private final byte[] body;

	public LOCE(int offset, byte[] data, byte type, int length) {
		this.type = type;
		this.body = Arrays.copyOfRange(data, offset, offset + length);
	}

	/** @return the national location code, four digits */
	public String getNLC() {
		return ByteUtils.byteArrayToString(body, 0, 2);
	}

	@Override
	public String toString() {
		return "LOCE [type=" + type + ", NLC=" + getNLC() + ", body=0x"
				+ ByteUtils.byteArrayToString(body) + "]";
	}
}
