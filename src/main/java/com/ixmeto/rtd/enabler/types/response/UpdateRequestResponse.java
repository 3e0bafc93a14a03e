package com.ixmeto.rtd.enabler.types.response;

import java.io.Serializable;

import org.a.a.d_2;
import org.a.a.o;

@o(a = "UpdateRequestResponse")
public class UpdateRequestResponse implements Serializable {
	
	private static final long serialVersionUID = 1L;

	@d_2(a = "Outcome")
	private String outcome;
	
	@d_2(a = "RequestId", c = false)
	private String requestId;

	public String getRequestId() {
		return requestId;
	}

	/**
	 * Outcome is kept as text so that unknown values become UNKNOWN; only IllegalArgumentException
	 * is caught, so a null outcome still throws.
	 */
	public ResponseMessage.UpdateOutcome getOutcome() {
		try {
			return ResponseMessage.UpdateOutcome.valueOf(outcome);
		} catch (IllegalArgumentException e) {
			return ResponseMessage.UpdateOutcome.UNKNOWN;
		}
	}
}
