/*
 * Adds the current pass expiry date and an identifier to the common response fields. The date
 * stays as text until it is requested.
 */
package com.ixmeto.rtd.enabler.types.response;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "UpdatePassExpiryDateResponse")
public class UpdatePassExpiryDateResponse extends BaseResponse implements Serializable {
	
	private static final long serialVersionUID = 1L;

	@Element(name = "ExpiryDateCurrent")
	private String expiryDateCurrent;
	
	@Element(name = "Identifier")
	private String identifier;

	/**
	 * A new SimpleDateFormat is built on each call because that class is not thread-safe. A value
	 * that does not fit yyyy-MM-dd throws ParseException to the caller. A valid one yields local
	 * midnight of that day.
	 */
	public Calendar getExpiryDateCurrent() throws ParseException {
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		c.clear();
		c.setTime(sdf.parse(expiryDateCurrent));
		return c;
	}

	public String getIdentifier() {
		return identifier;
	}
}
