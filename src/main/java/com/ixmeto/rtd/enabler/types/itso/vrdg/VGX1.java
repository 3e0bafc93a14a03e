/*
 * Decodes a value group from a byte block. The VGX base constructor reads the header, then this
 * constructor reads a two-byte cap strategy code, four fixed nine-byte cap records and one LOC1
 * location, in that order, each starting where the previous one ended. The size inherited from VGX
 * is then overwritten with the whole span, header included, so getSize covers the complete group.
 */
package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver.EventTypeCode;
import com.ixmeto.rtd.enabler.types.itso.LOC1;

import java.io.Serializable;
import java.util.Arrays;

public class VGX1 extends VGX implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	public static class VGX1Cap implements Serializable
	{
		private static final long	serialVersionUID		= 1L;

		private byte				accumulatorRule			= 0;
		private EventTypeCode		lastFarePaidTxnType;
		private int					uncappedAccumulator		= 0;
		private int					dayCapAccumulator		= 0;
		private int					multiDayCapAccumulator	= 0;
		private int					dayCount				= 0;

		protected VGX1Cap(int beginIndex, byte[] block)
		{
			// The first byte packs two nibbles: for 0x3A the upper nibble gives accumulatorRule 3,
			// and the lower one, on the next line, picks EventTypeCode ordinal 10.
			this.accumulatorRule = (byte) ((block[beginIndex] & 0xF0) >>> 4);

			this.lastFarePaidTxnType = EventTypeCode.values()[0xF & block[beginIndex++]];

			// Each following counter is a 16-bit big-endian unsigned value, so it stays in
			// 0..65535; bytes 0x01 0x2C give 300.
			this.uncappedAccumulator = ((0xFF & block[beginIndex++]) << 8);
			this.uncappedAccumulator = this.uncappedAccumulator | (0xFF & block[beginIndex++]);

			this.dayCapAccumulator = ((0xFF & block[beginIndex++]) << 8);
			this.dayCapAccumulator = this.dayCapAccumulator | (0xFF & block[beginIndex++]);

			this.multiDayCapAccumulator = ((0xFF & block[beginIndex++]) << 8);
			this.multiDayCapAccumulator = this.multiDayCapAccumulator | (0xFF & block[beginIndex++]);

			this.dayCount = ((0xFF & block[beginIndex++]) << 8);
			this.dayCount = this.dayCount | (0xFF & block[beginIndex]);
		}

		public byte getAccumulatorRule()
		{
			return this.accumulatorRule;
		}

		public int getDayCapAccumulator()
		{
			return this.dayCapAccumulator;
		}

		public int getDayCount()
		{
			return this.dayCount;
		}

		public EventTypeCode getLastFarePaidTxnType()
		{
			return this.lastFarePaidTxnType;
		}

		public int getMultiDayCapAccumulator()
		{
			return this.multiDayCapAccumulator;
		}

		public int getUncappedAccumulator()
		{
			return this.uncappedAccumulator;
		}

		@Override
		public String toString()
		{
			return "VGX1Cap [accumulatorRule=" + accumulatorRule + ", lastFarePaidTxnType=" + lastFarePaidTxnType + ", uncappedAccumulator=" + uncappedAccumulator + ", dayCapAccumulator=" + dayCapAccumulator + ", multiDayCapAccumulator=" + multiDayCapAccumulator + ", dayCount=" + dayCount + "]";
		}
	}

	private final VGX1Cap	caps[]			= new VGX1Cap[4];
	private final int		capStrategyCode;
	private final LOC1		location;

	protected VGX1(int beginIndex, byte[] block)
	{
		super(beginIndex, block);

		// Kept so that the final size counts the header bytes as well as the body.
		int startIndex = beginIndex;

		// Adjust beginIndex
		beginIndex += this.size;

		// Java evaluates operands left to right, so the first byte read becomes the high byte.
		this.capStrategyCode = ((0xFF & block[beginIndex++]) << 8) | (0xFF & block[beginIndex++]);

		for (int cap = 0; cap < this.caps.length; cap++)
		{
			this.caps[cap] = new VGX1Cap(beginIndex, block);
			// Nine bytes per cap: one packed rule and type byte plus four two-byte counters,
			// matching what VGX1Cap consumes.
			beginIndex += 9;
		}

		this.location = new LOC1(beginIndex, block);
		// The cursor advances by the length LOC1 reports for its full encoding rather than by a
		// fixed count.
		beginIndex += this.location.getFullLOC1().length;

		// Adjust the size of this record based on cap strategy code, caps, and location
		this.size = beginIndex - startIndex;
	}

	public int getCapStrategyCode()
	{
		return this.capStrategyCode;
	}

	public VGX1Cap[] getCaps()
	{
		// Returns a shallow copy: callers cannot replace entries in this object's array, but they
		// share the VGX1Cap objects.
		return this.caps.clone();
	}

	public LOC1 getLocation()
	{
		return this.location;
	}

	@Override
	public String toString()
	{
		return "VGX1 [" + super.toString() + ", capStrategyCode=" + capStrategyCode + ", caps=" + Arrays.toString(caps) + ", location=" + location + "]";
	}

}
