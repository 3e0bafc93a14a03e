/*
 * Answers, for each weekday and for special days, whether the first or second half-day is flagged
 * in one int bitmap. Each pair uses two adjacent bit indices, the higher one for the first half:
 * Monday 15/14, Tuesday 13/12 and so on down to Sunday 3/2, with special days at 1/0.
 */
package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;

public class HalfDayOfWeek implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Only indices 0 to 15 are ever queried, so any higher bits passed in are kept but never read.
	 */
	private final int bitMap;

	public HalfDayOfWeek(int bitMap) {
		this.bitMap = bitMap;
	}

	public boolean isFridayFirst() {
		return ByteUtils.isBitSet(bitMap, 7);
	}
	
	public boolean isFridaySecond() {
		return ByteUtils.isBitSet(bitMap, 6);
	}
	
	public boolean isMondayFirst() {
		return ByteUtils.isBitSet(bitMap, 15);
	}
	
	public boolean isMondaySecond() {
		return ByteUtils.isBitSet(bitMap, 14);
	}
	
	public boolean isSaturdayFirst() {
		return ByteUtils.isBitSet(bitMap, 5);
	}
	
	public boolean isSaturdaySecond() {
		return ByteUtils.isBitSet(bitMap, 4);
	}
	
	public boolean isSpecialDaysFirst() {
		return ByteUtils.isBitSet(bitMap, 1);
	}
	
	public boolean isSpecialDaysSecond() {
		return ByteUtils.isBitSet(bitMap, 0);
	}
	
	public boolean isSundayFirst() {
		return ByteUtils.isBitSet(bitMap, 3);
	}
	
	public boolean isSundaySecond() {
		return ByteUtils.isBitSet(bitMap, 2);
	}
	
	public boolean isThursdayFirst() {
		return ByteUtils.isBitSet(bitMap, 9);
	}
	
	public boolean isThursdaySecond() {
		return ByteUtils.isBitSet(bitMap, 8);
	}
	
	public boolean isTuesdayFirst() {
		return ByteUtils.isBitSet(bitMap, 13);
	}
	
	public boolean isTuesdaySecond() {
		return ByteUtils.isBitSet(bitMap, 12);
	}
	
	public boolean isWednesdayFirst() {
		return ByteUtils.isBitSet(bitMap, 11);
	}
	
	public boolean isWednesdaySecond() {
		return ByteUtils.isBitSet(bitMap, 10);
	}

}
