/*
 * A tagged data block that exposes its tag, raw bytes, nested blocks and a length check.
 */
package com.ixmeto.rtd.enabler.common.tlv;

import java.util.List;

public interface TlvBlock {

	List<TlvBlock> asBlocks();

	byte asByte();

	void assertLength(int length);

	byte[] getData();

	byte getTag();
}
