/*
 * Maps an UpdateRequestResponse element. The outcome is read as raw text and converted to an enum
 * only when requested, so an unexpected value does not break deserialization.
 */
package com.ixmeto.rtd.enabler.types.response;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "UpdateRequestResponse")
public class UpdateRequestResponse implements Serializable {
	
	private static final long serialVersionUID = 1L;

	@Element(name = "Outcome")
	private String outcome;
	
	@Element(name = "RequestId", required = false)
	private String requestId;

	public String getRequestId() {
		return requestId;
	}

	/**
	 * Converts by exact constant name and returns UNKNOWN for unmatched text. Only
	 * IllegalArgumentException is caught, unlike the base response getters, which catch every
	 * exception.
	 */
	public ResponseMessage.UpdateOutcome getOutcome() {
		try {
			return ResponseMessage.UpdateOutcome.valueOf(outcome);
		} catch (IllegalArgumentException e) {
			return ResponseMessage.UpdateOutcome.UNKNOWN;
		}
	}
}
