package com.ixmeto.rtd.enabler.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * ITSO dates (day counts from the ITSO base date, 3-byte date time stamps) and the server's date
 * text.
 */
public final class CalendarUtils {

	/** Date and time as the server writes them. */
	private static final String RTD_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

	private CalendarUtils() {
	}

	/** @return a new calendar at the ITSO base date, 1 January 1997, midnight */
	public static Calendar createITSOBaseDate() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(1997, Calendar.JANUARY, 1);
		return c;
	}

	/** @return the base date plus the given day count (14 bits) */
	public static Calendar createITSODate(int days) {
		Calendar c = createITSOBaseDate();
		c.add(Calendar.DAY_OF_MONTH, days & 0x3FFF);
		return c;
	}

	/**
	 * Reads a 3-byte date time stamp: the top 14 bits are the day count, the low 10 bits the time
	 * of day in units of two minutes.
	 */
	public static Calendar byteArrayToDTS(byte[] data, int off) {
		int dts = (data[off] & 0xFF) << 16 | (data[off + 1] & 0xFF) << 8 | (data[off + 2] & 0xFF);
		Calendar c = createITSODate(dts >>> 10);
		c.add(Calendar.MINUTE, (dts & 0x3FF) * 2);
		return c;
	}

	/** @return the calendar as the server's date and time text; null gives null */
	public static String getRTDSFormattedDateWithTime(Calendar cal) {
		if (cal == null) {
			return null;
		}
		SimpleDateFormat f = new SimpleDateFormat(RTD_DATE_TIME);
		f.setTimeZone(cal.getTimeZone());
		return f.format(cal.getTime());
	}

	/** @return the server's date and time text as a calendar; null gives null */
	public static Calendar parseRTDDateWithTime(String text) throws ParseException {
		if (text == null) {
			return null;
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.setTime(new SimpleDateFormat(RTD_DATE_TIME).parse(text));
		return c;
	}

	/** @return the calendar formatted by a String.format pattern such as "%1$td/%1$tm/%1$tY" */
	public static String getFormattedDate(Calendar cal, String pattern) {
		return String.format(pattern, cal);
	}
}
