/*
 * Maps a DownloadStatusResponse element that groups per-card results. Repeated child elements of
 * five response types are collected into one list per type. Each type has two getters: one returns
 * only the first entry, the other returns a read-only view of the whole list. The identifier is
 * the request id when one is present, otherwise the card id.
 */
package com.ixmeto.rtd.enabler.types.response;

import com.ixmeto.rtd.enabler.CardType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "DownloadStatusResponse")
public class DownloadStatusResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	@Element(name = "CardId", required = false)
	private String cardId;
	
	@Element(name = "CardType", required = false)
	private CardType cardType;
	
	@Element(name = "RequestId", required = false)
	private String requestId;
	
	/**
	 * With inline=true, each item appears directly under the root element with no wrapping list
	 * element. Simple picks the target list by the child element's name.
	 */
	@ElementList(required = false, inline = true)
	private List<DeleteProductResponse> deleteResps;
	
	@ElementList(required = false, inline = true)
	private List<LoadProductResponse> loadResps;
	
	@ElementList(required = false, inline = true)
	private List<STRResponse> strResps;
	
	@ElementList(required = false, inline = true)
	private List<StoredUseResponse> storedUseResps;
	
	@ElementList(required = false, inline = true)
	private List<UpdatePassExpiryDateResponse> passExpiryResps;
	
	public CardType getCardType() {
		return cardType;
	}
	
	/**
	 * Returns null when the list is empty, so callers that expect a single delete result can skip
	 * list handling. Any further entries are ignored here.
	 */
	public DeleteProductResponse getDeleteProductResponse() {
		return deleteResps.size() > 0 ? deleteResps.get(0) : null;
	}
	
	/**
	 * The view wraps the deserialized list rather than copying it, and callers cannot add to it or
	 * remove from it.
	 */
	public List<DeleteProductResponse> getDeleteProductResponses() {
		return Collections.unmodifiableList(deleteResps);
	}
	
	/**
	 * An empty request id counts as missing. For example, requestId "" with cardId "C1" gives
	 * "C1"; requestId "R7" gives "R7" whatever the card id is. If both are null, the result is
	 * null.
	 */
	public String getId() {
		if (requestId != null && requestId.equals("") == false) {
			return requestId;
		}
		return cardId;
	}
	
	/**
	 * Returns the first load result, or null when none were received.
	 */
	public LoadProductResponse getLoadProductResponse() {
		return loadResps.size() > 0 ? loadResps.get(0) : null;
	}
	
	public List<LoadProductResponse> getLoadProductResponses() {
		return Collections.unmodifiableList(loadResps);
	}
	
	public STRResponse getSTRResponse() {
		return strResps.size() > 0 ? strResps.get(0) : null;
	}
	
	public List<STRResponse> getSTRResponses() {
		return Collections.unmodifiableList(strResps);
	}
	
	public StoredUseResponse getStoredUseResponse() {
		return storedUseResps.size() > 0 ? storedUseResps.get(0) : null;
	}
	
	public List<StoredUseResponse> getStoredUseResponses() {
		return Collections.unmodifiableList(storedUseResps);
	}
	
	public UpdatePassExpiryDateResponse getUpdatePassExpiryDateResponse() {
		return passExpiryResps.size() > 0 ? passExpiryResps.get(0) : null;
	}
	
	public List<UpdatePassExpiryDateResponse> getUpdatePassExpiryDateResponses() {
		return Collections.unmodifiableList(passExpiryResps);
	}
}
