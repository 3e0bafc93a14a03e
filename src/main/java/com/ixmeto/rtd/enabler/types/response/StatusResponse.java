/*
 * Maps a StatusResponse element that carries only a request outcome and a request id. Neither is
 * marked required=false, so Simple expects both.
 */
package com.ixmeto.rtd.enabler.types.response;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "StatusResponse")
public class StatusResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "Outcome")
	private ResponseMessage.RequestOutcome outcome;
	
	@Element(name = "RequestId")
	private String requestId;
	
	public ResponseMessage.RequestOutcome getOutcome() {
		return outcome;
	}

	public String getRequestId() {
		return requestId;
	}
}
