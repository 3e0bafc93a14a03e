package com.ixmeto.rtd.enabler.types.response;

import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;

import org.a.a.d_2;

/**
 * Shared fields of the product responses; only the outcome and request id are read without a
 * fallback, the other fields are annotated as optional.
 */
public abstract class BaseResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@d_2(a="CreatingIsamId", c=false)
	private String creatingIsamId;
	
	@d_2(a="CreatingIsamSeqNum", c=false)
	private String creatingIsamSeqNum;
	
	@d_2(a="DateTime", c=false)
	private String dts;
	
	@d_2(a="LastDownloadOutcome", c=false)
	private String downloadOutcome;
	
	@d_2(a="LastDownloadFailureReason", c=false)
	private String reason;
	
	@d_2(a="Outcome")
	private ResponseMessage.RequestOutcome outcome;
	
	@d_2(a="RequestId")
	private String requestId;
	
	@d_2(a="RequestOriginator", c=false)
	private String requestOriginator;
	
	@d_2(a="ProductId", c=false)
	private String productId;
	
	public String getCreatingIsamId() {
		return creatingIsamId;
	}

	public String getCreatingIsamSeqNum() {
		return creatingIsamSeqNum;
	}

	/**
	 * Returns null when the timestamp cannot be parsed, after printing the stack trace, so callers
	 * must check for null.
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
	 * Any failure to map the stored text, including a null or unmatched value, yields UNKNOWN
	 * instead of an exception.
	 */
	public ResponseMessage.DownloadFailureReason getLastDownloadFailureReason() {
		
		try {
			return ResponseMessage.DownloadFailureReason.valueOf(reason);
		} catch (Exception e) {
			return ResponseMessage.DownloadFailureReason.UNKNOWN;
		}
	}

	/**
	 * Same rule as the failure reason: null or unrecognised text maps to UNKNOWN.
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
