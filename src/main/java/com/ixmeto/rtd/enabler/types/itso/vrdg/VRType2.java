package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;
import java.text.NumberFormat;

/**
 * A type 2 value record.
 * 
 * @see ValueRecord
 */
public class VRType2 extends ValueRecord implements Serializable {

    private static final long serialVersionUID = 1L;


    /**
     * The value of this product, in minor currency (i.e. pence) as returned
     * by the card.
     */
    private int value = 0;

    // The currency code of the current product's value
    private byte valueCurrencyCode = 0;

    // Number of journey legs recorded
    private byte journeyLegCount = 0;

    // The cumulative fare, in minor currency
    private short cumulativeFare = 0;

    // Value flags: [BIT 0 = Auto Top-up], [BIT 1 = Priority IPE], [BIT 2 = Internal Auto Top-up]
    private byte valueFlags = 0;


    /**
     * Creates a new instance of {@link VRType2}, populated with the parsed data
     * contained in a value record.
     * 
     * @param offset
     *            The point at which to start reading from the passed data.
     * @param vrData
     *            The raw data that this VR is derived from.
     */
    protected VRType2(int offset, byte[] vrData) {
        super(offset, vrData);

        // Type-specific fields start recordSpan bytes past offset, after the part read by
        // ValueRecord.
        int indexPtr = offset + recordSpan;

        // VALUE(16)
        value = (vrData[indexPtr] << 8);
        // The high byte is not masked, so it sign-extends and value ranges from -32768 to 32767.
        // Examples: 0x01 0x2C gives 300 and 0x80 0x00 gives -32768.
        value |= (vrData[indexPtr + 1] & 0xFF);
        indexPtr += 2;

        // CURRENCY CODE(4) NR JNY(4)
        valueCurrencyCode = (byte) ((vrData[indexPtr] & 0xF0) >>> 4);
        journeyLegCount = (byte) (vrData[indexPtr] & 0x0F);
        indexPtr += 1;

        // CUMULATIVE FARE(13) VALUE FLAGS(3)
        cumulativeFare = (short) ((vrData[indexPtr] & 0xFF) << 5);
        // This joins 8 bits from one byte with the top 5 bits of the next into a fare from 0 to
        // 8191. Example: 0x12 0x34 gives 576 + 6 = 582.
        cumulativeFare |= ((vrData[indexPtr + 1] & 0xFF) >>> 3);
        // The pointer moves only one byte because the value flags sit in the low 3 bits of the
        // byte that also held the fare's last bits. With 0x34 the flags are 4, so only the
        // internal auto top-up bit is set.
        indexPtr += 1;

        valueFlags = (byte) (vrData[indexPtr] & 0x07);

    }


    /**
     * Returns the cumulative fare.
     * 
     * @return The cumulative fare.
     */
    public short getCumulativeFare() {
        return cumulativeFare;
    }


    /**
     * Returns the number of journey legs.
     * 
     * @return The number of journey legs.
     */
    public byte getJourneyLegCount() {
        return journeyLegCount;
    }


    /**
     * Returns the value of this product, in <i>minor</i> currency.
     * <p/>
     * For <i>Major</i> Currency, divide the result by 100.
     * </p>
     * 
     * @return value The value of this product, in <i>minor</i> currency.
     */
    public int getValue() {
        return value;
    }


    /**
     * The currency code field specifies the currency in which this VR is denominated.
     * 
     * @return The currency code of this value record.
     */
    public byte getValueCurrencyCode() {
        return valueCurrencyCode;
    }


    /**
     * Returns the value flags
     * 
     * @return The value flags
     */
    public byte getValueFlags() {
        return valueFlags;
    }


    /**
     * Returns whether this <b>IPE</b> has automatic top up enabled.
     * 
     * @return Returns a true value if this <b>IPE</b> has automatic top up enabled.
     */
    public boolean isAutoTopUpEnabled() {
        return ByteUtils.isBitSet(valueFlags, 0);
    }


    /**
     * Returns whether this <b>IPE</b> has internal automatic top up enabled.
     * 
     * @return Returns a true value if this <b>IPE</b> has internal automatic
     *         top up enabled.
     */
    public boolean isInternalAutoTopUpEnabled() {
        return ByteUtils.isBitSet(valueFlags, 2);
    }


    /**
     * Returns whether this IPE is flagged as a priority IPE.
     * 
     * @return Returns a true value if this <b>IPE</b> is a priority IPE.
     */
    public boolean isPriorityIPE() {
        return ByteUtils.isBitSet(valueFlags, 1);
    }


    /**
     * Returns a string representation of the ITSO Value Record type 2
     * 
     * @return A String representation of the ITSO Value Record.
     */
    @Override
    public String toString() {
        StringBuilder vrType2String = new StringBuilder();
        vrType2String.append("VRType2 [");

        // The value is stored in the minor currency
        // 150 = 1.50 in whatever currency this product uses.
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
        // The currency symbol and format come from the default locale, not from valueCurrencyCode.
        vrType2String.append("value=").append(currencyFormat.format(((double) value / 100)));

        vrType2String.append(", valCurrencyCode=").append(valueCurrencyCode);

        vrType2String.append(", journeyLegCount=").append(journeyLegCount);

        vrType2String.append(", cumulativeFare=").append(cumulativeFare);

        // Value flags
        vrType2String.append(", isAutoTopUpEnabled=").append(isAutoTopUpEnabled());
        vrType2String.append(", isPriorityIPE=").append(isPriorityIPE());
        vrType2String.append(", isInternalTopUpEnabled=").append(isInternalAutoTopUpEnabled());

        // The common ValueRecord fields are appended inside the same brackets.
        vrType2String.append(super.toString());

        vrType2String.append("]");
        return vrType2String.toString();
    }
}
