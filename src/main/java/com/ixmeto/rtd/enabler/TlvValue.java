/*
 * Holds one TLV element as a tag byte and its value bytes, plus a parser for reading the value as
 * nested blocks, alongside build constants. asByte first checks that the value is exactly one byte
 * long. asBlocks passes the whole value to the parser starting at offset 0. getData returns the
 * stored array itself.
 */
package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.common.tlv.BlockParser;
import com.ixmeto.rtd.enabler.common.tlv.TlvBlock;

import java.util.List;

public class TlvValue implements TlvBlock {
    public final static String APPLICATION_ID = "com.ixmeto.rtd.enabler";
    public final static String BUILD_TYPE = "release";
    public final static boolean DEBUG = false;
    public final static String FLAVOR = "";
    public final static int VERSION_CODE = 93;
    public final static String VERSION_NAME = "1.5.93";

    private BlockParser parser;
    private byte tag;
    private byte[] data;


    public TlvValue() {
    }

    public TlvValue(BlockParser parser, byte tag, byte[] data) {
        this.parser = parser;
        this.tag = tag;
        this.data = data;
    }

    @Override
    public List<TlvBlock> asBlocks() {
        return parser.parse(data, 0);
    }

    @Override
    public byte asByte() {
        assertLength(1);
        return data[0];
    }

    @Override
    public void assertLength(int length) {
        // The length must match exactly; for example, a two-byte value checked against length 1
        // throws IllegalArgumentException.
        if (data.length != length) {
            throw new IllegalArgumentException("Expected tag to be length " + length + " but was " + data.length);
        }
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public byte getTag() {
        return tag;
    }
}
