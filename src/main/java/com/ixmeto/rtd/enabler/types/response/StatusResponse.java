package com.ixmeto.rtd.enabler.types.response;

import java.io.Serializable;

import org.a.a.d_2;
import org.a.a.o;

/**
 * Carries only the outcome and request id, without the optional fields of BaseResponse.
 */
@o(a = "StatusResponse")
public class StatusResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@d_2(a = "Outcome")
	private ResponseMessage.RequestOutcome outcome;
	
	@d_2(a = "RequestId")
	private String requestId;
	
	public ResponseMessage.RequestOutcome getOutcome() {
		return outcome;
	}

	public String getRequestId() {
		return requestId;
	}
}
