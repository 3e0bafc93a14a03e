package com.ixmeto.rtd.enabler.types.response;

import java.io.Serializable;

/**
 * The server's reply message and the outcome codes its responses carry.
 */
public class ResponseMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Outcome of a request as the server reports it */
	public enum RequestOutcome {
		SUCCESS, FAILURE, PENDING
	}

	/** Why the last download failed; text the enabler does not know reads as UNKNOWN */
	public enum DownloadFailureReason {
		UNKNOWN
	}

	/** Outcome of the last download to the card */
	public enum LastDownloadOutcome {
		SUCCESS, FAILURE, UNKNOWN
	}

	/** Outcome of an update request */
	public enum UpdateOutcome {
		SUCCESS, FAILURE, UNKNOWN
	}
}
