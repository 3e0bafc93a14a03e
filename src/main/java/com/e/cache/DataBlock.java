/*
 * A cached byte payload tagged with the offset range it covers. The Simple XML framework maps it
 * to an SData element whose VFrom and VUntil attributes carry that range. Equality and hashing
 * cover the payload content and both offsets.
 */
package com.e.cache;

import java.util.Arrays;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "SData")
public class DataBlock {

    /**
     * This field is not annotated, so Simple XML neither writes nor reads the payload. getData
     * hands out this same array.
     */
    protected byte[] data;

    @Attribute(name = "VFrom")
    protected long validFrom = -1;

    @Attribute(name = "VUntil")
    protected long validUntil = -1;

    /**
     * Simple XML uses this constructor to build an instance before filling in the attributes. The
     * offsets stay -1 and data stays null until they are set.
     */
    public DataBlock() {}
    public DataBlock(byte[] data, long validFrom, long validUntil) {
        this.data = data;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
    }
    /**
     * Copies the bytes element by element, so later changes to either array do not reach the other
     * block.
     */
    public DataBlock(DataBlock other) {
        this.data = new byte[other.data.length];
        for(int i = 0; i < other.data.length; i++) {
            this.data[i] = other.data[i];
        }
        this.validFrom = other.validFrom;
        this.validUntil = other.validUntil;
    }

    public void setData(byte[] data) {
        // Overwrites the existing array in place rather than replacing it, copying exactly
        // this.data.length bytes. The current array must be non-null and the argument at least
        // that long.
        System.arraycopy(data, 0, this.data, 0, this.data.length);
    }
    public byte[] getData() {
        return data;
    }

    public long getValidFrom() {
        return this.validFrom;
    }
    public long getValidUntil() { return this.validUntil; }

    @Override
    public boolean equals(Object other) {

        if(this == other) {
            return true;
        }

        if(other == null) {
            return false;
        }

        if(getClass() != other.getClass()) {
            return false;
        }

        DataBlock otherBlock = (DataBlock)other;
        if(!Arrays.equals(data, otherBlock.data)) {
            return false;
        }
        if(validFrom != otherBlock.validFrom) {
            return false;
        }
        if(validUntil != otherBlock.validUntil) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int result = Arrays.hashCode(this.data) + 31;
        // Folds each long into an int by XOR of its two halves. For example, validFrom 5 has a
        // zero high half and contributes 5.
        result = result * 31 + (int)(this.validFrom ^ (this.validFrom >>> 32));
        result = result * 31 + (int)(this.validUntil ^ (this.validUntil >>> 32));
        return result;
    }
}
