package com.ixmeto.rtd.enabler.types.response;

import com.ixmeto.rtd.enabler.types.MessageHeader;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

/**
 * The server's reply message, counterpart of RequestMessage: a header and the responses it
 * carries. Also holds the outcome codes those responses use.
 */
@Root(name = "ResponseMessage")
@Namespace(reference = "http://rtd.example/2011/10/rtds/thirdpartytoisas")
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

	@Element(name = "MessageHeader")
	private MessageHeader header;

	@ElementListUnion({
		@ElementList(entry = "StatusResponse", type = StatusResponse.class, inline = true, required = false),
		@ElementList(entry = "DownloadStatusResponse", type = DownloadStatusResponse.class, inline = true, required = false),
		@ElementList(entry = "PendingRequests", type = PendingRequests.class, inline = true, required = false),
		@ElementList(entry = "LoadProductResponse", type = LoadProductResponse.class, inline = true, required = false),
		@ElementList(entry = "DeleteProductResponse", type = DeleteProductResponse.class, inline = true, required = false),
		@ElementList(entry = "STRResponse", type = STRResponse.class, inline = true, required = false),
		@ElementList(entry = "StoredUseResponse", type = StoredUseResponse.class, inline = true, required = false),
		@ElementList(entry = "UpdatePassExpiryDateResponse", type = UpdatePassExpiryDateResponse.class, inline = true, required = false),
		@ElementList(entry = "UpdateRequestResponse", type = UpdateRequestResponse.class, inline = true, required = false)
	})
	private List<Serializable> responses;

	/** @return the responses in message order; null when the message carries none */
	public List<Serializable> getResponses() {
		return responses;
	}
}
