/*
 * Splits bytes, from a given offset, into a list of TlvBlock values.
 */
package com.ixmeto.rtd.enabler.common.tlv;

import java.util.List;

public interface BlockParser {

	List<TlvBlock> parse(byte[] data, int offset);
}
