/*
 * Common fields of a response element, bound from XML by Simple XML annotations; subclasses add
 * their own elements and inherit these. Values are kept as raw strings and converted only when a
 * getter is called, so bad input shows up as null or an UNKNOWN constant rather than failing
 * deserialization. Outcome and RequestId lack required=false, so Simple expects them in every
 * element; the rest may be absent.
 */
package com.ixmeto.rtd.enabler.types.response;

import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;

import org.simpleframework.xml.Element;

public abstract class BaseResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name="CreatingIsamId", required=false)
	private String creatingIsamId;
	
	@Element(name="CreatingIsamSeqNum", required=false)
	private String creatingIsamSeqNum;
	
	@Element(name="DateTime", required=false)
	private String dts;
	
	@Element(name="LastDownloadOutcome", required=false)
	private String downloadOutcome;
	
	@Element(name="LastDownloadFailureReason", required=false)
	private String reason;
	
	@Element(name="Outcome")
	private ResponseMessage.RequestOutcome outcome;
	
	@Element(name="RequestId")
	private String requestId;
	
	@Element(name="RequestOriginator", required=false)
	private String requestOriginator;
	
	@Element(name="ProductId", required=false)
	private String productId;
	
	public String getCreatingIsamId() {
		return creatingIsamId;
	}

	public String getCreatingIsamSeqNum() {
		return creatingIsamSeqNum;
	}

	/**
	 * The date text is parsed again on every call, so no parsed value is cached. On a
	 * ParseException the stack trace is printed and null is returned, so callers must handle null.
	 */
	public Calendar getDateTime() {
		Calendar cal = null;
		try {
			cal = CalendarUtils.parseRTDDateWithTime(dts);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return cal;
	}

	/**
	 * Enum.valueOf needs an exact, case-sensitive constant name. Any exception yields UNKNOWN,
	 * including the NullPointerException thrown when the element was absent and reason is null.
	 */
	public ResponseMessage.DownloadFailureReason getLastDownloadFailureReason() {
		
		try {
			return ResponseMessage.DownloadFailureReason.valueOf(reason);
		} catch (Exception e) {
			return ResponseMessage.DownloadFailureReason.UNKNOWN;
		}
	}

	/**
	 * This works the same way as the failure-reason getter: an absent or unmatched outcome string
	 * maps to UNKNOWN instead of throwing.
	 */
	public ResponseMessage.LastDownloadOutcome getLastDownloadOutcome() {
		try {
			return ResponseMessage.LastDownloadOutcome.valueOf(downloadOutcome);
		} catch (Exception e) {
			return ResponseMessage.LastDownloadOutcome.UNKNOWN;
		}
	}

	public ResponseMessage.RequestOutcome getOutcome() {
		return outcome;
	}

	public String getProductId() {
		return productId;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getRequestOriginator() {
		return requestOriginator;
	}
}
