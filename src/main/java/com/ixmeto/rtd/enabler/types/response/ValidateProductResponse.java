package com.ixmeto.rtd.enabler.types.response;

import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;

import org.a.a.d_2;
import org.a.a.o;

@o(a = "LoadProductResponse")
class ValidateProductResponse implements Serializable{
	private static final long serialVersionUID = 1L;
	
	@d_2(a = "RequestId")
	private String requestId;
	
	@d_2(a = "Outcome")
	private ResponseMessage.RequestOutcome outcome;
	
	@d_2(a = "DateTime", c = false)
	private String dts;
	
	@d_2(a = "ProductTyp", c = false)
	private Integer ptyp;
	
	@d_2(a = "ProductName", c = false)
	private String productId;
	
	@d_2(a = "RemainingJourneys", c = false)
	private Integer remainingJourneys;
	
	@d_2(a = "RequestOriginator", c = false)
	private String requestOriginator;
	
	@d_2(a = "ProductExpiryDate", c = false)
	private String productExpiry;

	@d_2(a = "PartySizeAdult", c = false)
	private Integer adults;

	@d_2(a = "PartySizeChild", c = false)
	private Integer children;

	@d_2(a = "PartySizeConcession", c = false)
	private Integer concessions;
	
	@d_2(a = "LastDownloadOutcome", c = false)
	private ResponseMessage.LastDownloadOutcome downloadOutcome;
	
	@d_2(a = "LastDownloadFailureReason", c = false)
	private ResponseMessage.DownloadFailureReason reason;

	public String getRequestId() {
		return requestId;
	}

	public ResponseMessage.RequestOutcome getOutcome() {
		return outcome;
	}

	/**
	 * Returns null when DateTime is missing or cannot be parsed; the parse error is only printed.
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
	 * Unboxes ptyp, so this throws NullPointerException when ProductTyp was absent from the
	 * message.
	 */
	public int getProductTyp() {
		return ptyp;
	}

	public String getProductId() {
		return productId;
	}

	/**
	 * Throws NullPointerException when RemainingJourneys was absent, since the Integer is unboxed.
	 */
	public int getRemainingJourneys() {
		return remainingJourneys;
	}

	public String getRequestOriginator() {
		return requestOriginator;
	}

	/**
	 * Returns null when the expiry cannot be parsed, as getDateTime does.
	 */
	public Calendar getProductExpiryDate() {
		try {
			return CalendarUtils.parseRTDDateWithTime(productExpiry);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
	/**
	 * The three party-size getters unbox, so each throws NullPointerException when its element was
	 * absent.
	 */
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
