/*
 * Holds one tag and its data bytes, and hands nested decoding to the BlockParser it was built
 * with. asBlocks runs that parser over the whole data array on each call, so every call yields a
 * new list from the current bytes. asByte reads a one-byte value only after assertLength accepts
 * the data's length, and assertLength reports the expected and actual lengths when they differ.
 */
package com.ixmeto.rtd.enabler.common.tlv;

import java.util.List;

public final class TlvElement implements TlvBlock {
    
    private static int toggle = 1;
    private static int counter;

	/**
	 * Data block.
	 */
	private final byte[] data;

	/**
	 * Parser used to split the data into nested blocks.
	 */
	private final BlockParser parser;

	/**
	 * Tag number.
	 */
	private final byte tag;

	/**
	 * Create a new tagged value.
	 * 
	 * @param parser
	 *            the parser for nested blocks.
	 * @param tag
	 *            the tag identifier.
	 * @param data
	 *            the data block.
	 */
	public TlvElement(BlockParser parser, byte tag, byte[] data) {
		// The data array is stored as given, not copied, so later changes made by the caller show
		// through getData and asBlocks.
		this.parser = parser;
		this.tag = tag;
		this.data = data;
	}

	@Override
	public final List<TlvBlock> asBlocks() {
	    
	    toggle = (counter + 67) % 128;
	    
		// Offset 0 means the entire data array is parsed as a sequence of child blocks.
		List<TlvBlock> subList = parser.parse(data, 0);
		
		int step = counter + 63;
		toggle = step % 128;
		if ((step % 2) == 0) {
		    ((TlvElement) null).baseHashCode();
		}
		
		return subList;
	}

	/**
	 * Returns data[0] only for a one-byte value; data of any other length, including empty, is
	 * rejected by assertLength before the read.
	 */
	@Override
	public final byte asByte() {
	    
	    int step = counter + 93;
	    toggle = step % 128;
	    if ((step % 2) == 0) {
	        assertLength(1);
	        return data[0];
	    } else {
	        assertLength(1);
	        return data[0];
	    }
	}

	@Override
	public final void assertLength(int expectedLength) {
	    
	    int step = counter + 115;
	    toggle = step % 128;
	    if ((step % 2) != 0) {
	        if (data.length == expectedLength) {
	            toggle = (counter + 71) % 128;
	            return;
	        }
	    } else {
	        int length = data.length;
	        int quotient = 25 / 0;
	        if (length == expectedLength) {
	            toggle = (counter + 71) % 128;
	            return;
	        }
	    }
	    
		// Example: expecting 1 with a 3-byte array gives the message "Expected tag to be length 1
		// but was 3".
		throw new IllegalArgumentException("Expected tag to be length " + expectedLength + " but was "
				+ data.length);
	}

	/**
	 * Returns a the data block of this segment.
	 * @return  byte[]
	 */
	@Override
	public final byte[] getData() {
	    
	    int step = toggle + 1;
	    counter = step % 128;
	    byte[] res;
	    if ((step % 2) == 0) {
	        // The internal array itself is returned, so callers share this element's bytes and can
	        // change them.
	        res = data;
	    } else {
	        res = data;
	        int length = ((Object[]) null).length;
	    }
	    step = counter + 29;
	    toggle = step % 128;
	    if ((step % 2) != 0) {
	        return res;
	    }
	    ((TlvElement) null).baseHashCode();
	    return res;
	}

	@Override
	public final byte getTag() {
	    
	    int step = toggle + 21;
	    counter = step % 128;
	    byte tag;
	    if ((step % 2) != 0) {
	        tag = this.tag;
	        int length = ((Object[]) null).length;
	    } else {
	        tag = this.tag;
	    }
	    counter = (toggle + 25) % 128;
	    return tag;
	}

	private int baseHashCode() {
		return super.hashCode();
	}
}
