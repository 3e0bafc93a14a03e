/*
 * Holds a product validation response read from XML by the Simple framework, with each element
 * mapped onto a field. The getters return the stored values. They turn the two date strings into
 * Calendar through CalendarUtils on each call and unbox the optional numbers to int.
 */
package com.ixmeto.rtd.enabler.types.response;

import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Only RequestId and Outcome are required; any other element may be missing, and its field then
 * stays null.
 */
@Root(name = "LoadProductResponse")
class ValidateProductResponse implements Serializable{
	private static final long serialVersionUID = 1L;
	
	@Element(name = "RequestId")
	private String requestId;
	
	@Element(name = "Outcome")
	private ResponseMessage.RequestOutcome outcome;
	
	/**
	 * Kept as raw text and parsed only when getDateTime is called.
	 */
	@Element(name = "DateTime", required = false)
	private String dts;
	
	@Element(name = "ProductTyp", required = false)
	private Integer ptyp;
	
	@Element(name = "ProductName", required = false)
	private String productId;
	
	@Element(name = "RemainingJourneys", required = false)
	private Integer remainingJourneys;
	
	@Element(name = "RequestOriginator", required = false)
	private String requestOriginator;
	
	@Element(name = "ProductExpiryDate", required = false)
	private String productExpiry;

	@Element(name = "PartySizeAdult", required = false)
	private Integer adults;

	@Element(name = "PartySizeChild", required = false)
	private Integer children;

	@Element(name = "PartySizeConcession", required = false)
	private Integer concessions;
	
	@Element(name = "LastDownloadOutcome", required = false)
	private ResponseMessage.LastDownloadOutcome downloadOutcome;
	
	@Element(name = "LastDownloadFailureReason", required = false)
	private ResponseMessage.DownloadFailureReason reason;

	public String getRequestId() {
		return requestId;
	}

	public ResponseMessage.RequestOutcome getOutcome() {
		return outcome;
	}

	/**
	 * On a ParseException the stack trace is printed and null is returned, so callers must check
	 * for null; getProductExpiryDate works the same way.
	 */
	public Calendar getDateTime() {
		try {
			return CalendarUtils.parseRTDDateWithTime(dts);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null; 
	}

	/**
	 * Unboxing throws NullPointerException if ProductTyp was absent; the same holds for the
	 * journey and party size getters below.
	 */
	public int getProductTyp() {
		return ptyp;
	}

	public String getProductId() {
		return productId;
	}

	public int getRemainingJourneys() {
		return remainingJourneys;
	}

	public String getRequestOriginator() {
		return requestOriginator;
	}

	public Calendar getProductExpiryDate() {
		try {
			return CalendarUtils.parseRTDDateWithTime(productExpiry);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	public int getPartySizeAdult() {
		return adults;
	}

	public int getPartySizeChild() {
		return children;
	}

	public int getPartySizeConcession() {
		return concessions;
	}
	
	public ResponseMessage.DownloadFailureReason getDownloadFailureReason(){
		return reason;
	}
}
