/*
 * Parses an instance identifier from 5 bytes starting at offset. The high nybble of the first byte
 * is the key ID and its low nybble the iteration number. The next 4 bytes become the ISAM ID
 * string.
 */
package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;

public class InstanceID implements Serializable {

/**
 * The number of bytes the constructor reads, so a caller can step past this field.
 */
public static final int PARSED_LENGTH = 5;

private static final long serialVersionUID = 1L;

private final byte keyId;
private final byte iterationNum;
private final String isamId;

public InstanceID(int offset, byte[] data) {
  // The first byte is masked and shifted, so both nybbles come out as 0 to 15; for example 0x23
  // gives key ID 2 and iteration 3.
  keyId = (byte) ((data[offset] & 0xF0) >>> 4);
  iterationNum = (byte) (data[offset++] & 0x0F);
  // After this step offset points past the ISAM ID, so the copy takes the 4 bytes just before it.
  offset = offset + 4;
  byte[] isamByte = Arrays.copyOfRange(data, offset - 4, offset);
  isamId = ByteUtils.byteArrayToString(isamByte);
}

public String getISAMID() {
  return isamId;
}

public byte getIterationNum() {
  return iterationNum;
}

public byte getKID() {
  return keyId;
}

@Override
public String toString() {
  return "InstanceID [Key ID=" + keyId + ", Iteration Number=" + iterationNum + ", ISAM ID=0x" + isamId
          + "]";
}
}
