/*
 * Parses a length-prefixed LOC1 record: a type byte, a length byte, then a LOCE body of that many
 * bytes. The record keeps the parsed LOCE and a copy of the whole record.
 */
package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;

public class LOC1 implements Serializable {

private static final long serialVersionUID = 1L;

private final LOCE loce;
private final byte fullLoc1[];

public LOC1(int offset, byte[] data) {
  final byte locType = data[offset++];
  final short length = ByteUtils.b2s(data[offset++]);
  this.loce = new LOCE(offset, data, locType, length);
  // The offset now points past the two prefix bytes, so the copy starts 2 back and holds 2 +
  // length bytes, type and length included.
  fullLoc1 = Arrays.copyOfRange(data, offset - 2, offset + length);
}

public byte[] getFullLOC1() {
  return this.fullLoc1.clone();
}

public LOCE getLOCE() {
  return this.loce;
}

@Override
public String toString() {
  return "LOC1 [" + "Length=" + fullLoc1[1] + ", " + "LOCE=" + loce + ", " + "Full LOC1=0x"
          + ByteUtils.byteArrayToString(fullLoc1) + "]";
}

}
