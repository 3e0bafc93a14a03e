package com.ixmeto.rtd.enabler.common.tlv;

import com.ixmeto.rtd.enabler.TlvValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads flat blocks with a one-byte tag and a one-byte length; nested blocks are read on demand
 * through TlvBlock.asBlocks.
 */
public final class TlvParser implements BlockParser {
    
    private static int counter;
    private static int toggle = 1;

	@Override
	public final List<TlvBlock> parse(byte[] source, int offset) {

	    int step = counter + 9;
	    toggle = step % 128;
	    if ((step % 2) == 0) {
	        ((TlvParser) null).baseHashCode();
	    }
	    
		// An offset at or past the end of source yields an empty list.
		List<TlvBlock> result = new ArrayList<TlvBlock>();
		int position = offset;
		// Loop through all available source array and parse all tlv blocks
		while (position < source.length) {
			// Each block needs at least the tag byte and the length byte.
			if (source.length - position < 2) {
				throw new IllegalArgumentException("Truncated tlv block header at offset " + position);
			}
			// Index 0 - Tag
			byte tag = source[position++];
			// Index 1 - Length
			int length = source[position++] & 0xFF;
			// The length byte is read unsigned, so a block holds 0 to 255 bytes and must fit in
			// what is left.
			if (length > source.length - position) {
				throw new IllegalArgumentException("Tlv block length " + length + " exceeds remaining "
						+ (source.length - position) + " bytes");
			}
			// Data block with length n
			byte[] data = new byte[length];
			// Example: source 01 02 AA BB at offset 0 gives one block with tag 01 and data AA BB.
			System.arraycopy(source, position, data, 0, length);
			// Add to result
			result.add(new TlvValue(this, tag, data));
			// Increase total offset counter with length n
			position += length;
		}
		return result;
	}

	private int baseHashCode() {
		return super.hashCode();
	}

}
