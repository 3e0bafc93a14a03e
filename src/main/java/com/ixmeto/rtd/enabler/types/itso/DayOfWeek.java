package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;

/**
 * This class describes day of week validity of ITSO product. 
 *
 */
public class DayOfWeek implements Serializable {

	private static final long serialVersionUID = 1L;

	private final short dayBits;

	/**
	 * Constructs a new instance
	 */
	public DayOfWeek(short v) {
		// Bit 0 flags special days and bits 1 to 7 map Sunday, Saturday, Friday, Thursday,
		// Wednesday, Tuesday, Monday in that order, so Monday is the highest bit used.
		dayBits = v;
	}

	/**
	 * Returns information wheter product is valid on Friday
	 * 
	 * @return true if product is valid on Friday
	 */
	public boolean isFriday() {
		return ByteUtils.isBitSet(dayBits,3);
	}
	
	/**
	 * Returns information wheter product is valid on Monday
	 * 
	 * @return true if product is valid on Monday
	 */
	public boolean isMonday() {
		// Bit 7, e.g. value 0x80 means valid on Monday only.
		return ByteUtils.isBitSet(dayBits,7);
	}
	
	/**
	 * Returns information wheter product is valid on Satuday
	 * 
	 * @return true if product is valid on Satuday 
	 */
	public boolean isSaturday() {
		return ByteUtils.isBitSet(dayBits,2);
	}
	
	/**
	 * Returns information wheter there are special days in 
	 * product validity 
	 * 
	 * @return true if product has to be checked by days, 
	 * 		   specified in date table with special day  
	 * 		   periods.
	 */
	public boolean isSpecialDays() {
		// When set, validity must also be checked against the special day periods in the date
		// table, not only the weekday bits.
		return ByteUtils.isBitSet(dayBits,0);
	}

	/**
	 * Returns information wheter product is valid on Sunday
	 * 
	 * @return true if product is valid on Sunday
	 */
	public boolean isSunday() {
		return ByteUtils.isBitSet(dayBits,1);
	}
	
	/**
	 * Returns information wheter product is valid on Thursday
	 * 
	 * @return true if product is valid on Thursday
	 */
	public boolean isThursday() {
		return ByteUtils.isBitSet(dayBits,4);
	}

	/**
	 * Returns information wheter product is valid on Tuesday
	 * 
	 * @return true if product is valid on Tuesday
	 */
	public boolean isTuesday() {
		return ByteUtils.isBitSet(dayBits,6);
	}

	/**
	 * Returns information wheter product is valid on Wednesday
	 * 
	 * @return true if product is valid on Wednesday
	 */
	public boolean isWednesday() {
		return ByteUtils.isBitSet(dayBits,5);
	}

}
