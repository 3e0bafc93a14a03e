/*
 * Builds a Status query that asks about a request ID in REQUEST or DOWNLOAD mode, or about a card
 * ID with the card type fixed to ITSO. The constructor turns a QueryMode into these fields and the
 * mode attribute. The validate method then checks that an ID and a mode are present.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.QueryMode;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Query request - can be in response to request or download request or request CM/download CM command
 * 
 */
@Root(name="Status")
public class QueryRequest implements Request {

	private static final long serialVersionUID = 1L;

	/**
	 * Passing a null mode fails at the switch with a NullPointerException before any field is set.
	 */
	public QueryRequest(QueryMode mode, String id) {
		String modeName;
		switch (mode) {
		case DOWNLOAD_REQUEST:
			requestId = id;
			modeName = "DOWNLOAD";
			break;
		case REQUEST:
			requestId = id;
			modeName = "REQUEST";
			break;
		// The card modes fill cardId and cardType and leave requestId null. For example,
		// REQUEST_CM with id "C1" gives cardId "C1", cardType ITSO and mode "REQUEST".
		case DOWNLOAD_CM:
			cardId = id;
			cardType = CardType.ITSO.toString();
			modeName = "DOWNLOAD";
			break;
		case REQUEST_CM:
			cardId = id;
			cardType = CardType.ITSO.toString();
			modeName = "REQUEST";
			break;
		// Any QueryMode without a case above is rejected here, so the constructor never finishes
		// with mode unset.
		default:
			throw new IllegalArgumentException(mode + " not currently supported");
		}
		this.mode = modeName;
	}
	
	/** Request ID to query */
	@Element(name="RequestId", required=false)
	String requestId = null;
	
	/** Card to query the status of */
	@Element(name="CardId", required=false)
	String cardId = null;
	
	/** Card type */
	@Element(name="CardType", required=false)
	String cardType = null;
	
	/** Query type */
	@Attribute(name="mode", required=false)
	private String mode;
	
	/**
	 * Returns null when the query is acceptable, and otherwise a DENIED_PARAMETER_VALIDATION
	 * outcome at the START state.
	 */
	@Override
	public Outcome validate() {
		// A null id passed to the constructor ends up here, because whichever field the mode chose
		// is still null.
		if (requestId == null && cardId == null) {
			return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
					"Query ID null");
		}
		if (mode == null) {
			return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION,
					"Query mode null");
		}
		return null;
	}
}
