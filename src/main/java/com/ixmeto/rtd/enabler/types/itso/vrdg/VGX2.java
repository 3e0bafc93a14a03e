/*
 * Decodes a value group like VGX1, but with a wider cap record and four location entries. After
 * the VGX header it reads a two-byte cap strategy code, four eleven-byte VGX2Cap records, and then
 * four pairs of a LOC1 location and a three-byte timestamp, each read starting where the previous
 * one ended. The final size replaces the header size with the whole span. The getters hand out
 * copies of the arrays, and toString formats fares as currency and timestamps through
 * CalendarUtils.
 */
package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver.EventTypeCode;
import com.ixmeto.rtd.enabler.types.itso.LOC1;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Calendar;

public class VGX2 extends VGX implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	public static class VGX2Cap implements Serializable
	{
		private static final long	serialVersionUID		= 1L;

		private byte				accumulatorRule			= 0;
		private int					lastFarePaid			= 0;
		private EventTypeCode		lastFarePaidTxnType;
		private int					uncappedAccumulator		= 0;
		private int					dayCapAccumulator		= 0;
		private int					multiDayCapAccumulator	= 0;
		private int					dayCount				= 0;

		protected VGX2Cap(int beginIndex, byte[] block)
		{
			this.accumulatorRule = (byte) ((block[beginIndex] & 0xF0) >>> 4);

			// lastFarePaid is a 16-bit value spread over three bytes: the low nibble of byte 0,
			// all of byte 1 and the high nibble of byte 2. For 0x21 0x23 0x45, accumulatorRule is
			// 2, lastFarePaid is 0x1234 = 4660 and the transaction type ordinal is 5.
			this.lastFarePaid = ((0xF & block[beginIndex++]) << 12);
			this.lastFarePaid |= ((0xFF & block[beginIndex++]) << 4);
			this.lastFarePaid |= ((0xF0 & block[beginIndex]) >>> 4);

			// Reads the low nibble of the byte whose high nibble ended the fare, then advances
			// past that byte.
			this.lastFarePaidTxnType = EventTypeCode.values()[0xF & block[beginIndex++]];

			// The remaining four counters are 16-bit big-endian unsigned values.
			this.uncappedAccumulator = ((0xFF & block[beginIndex++]) << 8);
			this.uncappedAccumulator |= (0xFF & block[beginIndex++]);

			this.dayCapAccumulator = ((0xFF & block[beginIndex++]) << 8);
			this.dayCapAccumulator |= (0xFF & block[beginIndex++]);

			this.multiDayCapAccumulator = ((0xFF & block[beginIndex++]) << 8);
			this.multiDayCapAccumulator |= (0xFF & block[beginIndex++]);

			this.dayCount = ((0xFF & block[beginIndex++]) << 8);
			this.dayCount |= (0xFF & block[beginIndex]);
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

		public int getLastFarePaid()
		{
			return this.lastFarePaid;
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
			// The stored fare is an integer count of hundredths, so 4660 prints as 46.60 in the
			// default locale's currency.
			return "VGX2Cap [accumulatorRule=" + this.accumulatorRule + ", lastFarePaid=" + NumberFormat.getCurrencyInstance().format(this.lastFarePaid / 100.0) + ", lastFarePaidTxnType=" + this.lastFarePaidTxnType + ", uncappedAccumulator=" + this.uncappedAccumulator + ", dayCapAccumulator=" + this.dayCapAccumulator + ", multiDayCapAccumulator=" + this.multiDayCapAccumulator + ", dayCount=" + this.dayCount + "]";
		}

	}

	private final VGX2Cap	caps[]			= new VGX2Cap[4];
	private final LOC1		locations[]		= new LOC1[4];
	private final Calendar	timeStamps[]	= new Calendar[4];

	private final int		capStrategyCode;

	protected VGX2(int beginIndex, byte[] block)
	{
		/*
		 * The value group starts at beginIndex and is size bytes long.
		 */
		super(beginIndex, block);

		int startIndex = beginIndex;

		beginIndex += this.size;

		this.capStrategyCode = ((0xFF & block[beginIndex++]) << 8) | (0xFF & block[beginIndex++]);

		for (int capIndex = 0; capIndex < this.caps.length; capIndex++)
		{
			this.caps[capIndex] = new VGX2Cap(beginIndex, block);
			// Eleven bytes per cap: three bytes holding rule, fare and type, plus four two-byte
			// counters, as VGX2Cap consumes.
			beginIndex += 11;
		}

		for (int locIndex = 0; locIndex < this.locations.length; locIndex++)
		{
			this.locations[locIndex] = new LOC1(beginIndex, block);
			// The timestamp follows directly after however many bytes LOC1 reports for its full
			// encoding.
			beginIndex += this.locations[locIndex].getFullLOC1().length;
			this.timeStamps[locIndex] = CalendarUtils.byteArrayToDTS(block, beginIndex);
			// Each timestamp occupies three bytes, the width this loop assumes for
			// CalendarUtils.byteArrayToDTS.
			beginIndex += 3;
		}

		// The total span is measured from the header start, so getSize covers caps, locations and
		// timestamps.
		this.size = beginIndex - startIndex;
	}

	public int getCapStrategyCode()
	{
		return this.capStrategyCode;
	}

	public VGX2Cap[] getCaps()
	{
		return this.caps.clone();
	}

	public LOC1[] getLocations()
	{
		return this.locations.clone();
	}

	public Calendar[] getTimeStamps()
	{
		return this.timeStamps.clone();
	}

	@Override
	public String toString()
	{
		StringBuilder retval = new StringBuilder();

		retval.append("VGX2 [").append(super.toString());
		retval.append(", capStrategyCode=").append(this.capStrategyCode);
		retval.append(", caps=").append(Arrays.toString(this.caps));
		retval.append(", locations=").append(Arrays.toString(this.locations));
		retval.append(", timeStamps=[");

		// Every timestamp but the last gets a trailing separator, and the last one closes the
		// bracket, so the output has no dangling comma.
		for (int index = 0; index < this.timeStamps.length - 1; index++)
		{
			retval.append(CalendarUtils.getRTDSFormattedDateWithTime(this.timeStamps[index])).append(", ");
		}
		retval.append(CalendarUtils.getRTDSFormattedDateWithTime(this.timeStamps[this.timeStamps.length - 1])).append("]");

		return retval.toString();
	}
}
