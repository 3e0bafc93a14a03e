package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * Common request parameters for requests that modify data on the card
 *
 */
@Order(elements={"RequestId", "CardId", "CardType"})
public abstract class ModifyRequest implements Request {

	// Subclasses must also declare their own serialVersionUID, as the classes here do.
	private static final long serialVersionUID = 1L;
	
	@Element(name="RequestId")
	private String requestId;
	
	@Element(name="CardId")
	protected String cardId = null; 

	@Element(name="CardType")
	protected CardType cardType = CardType.ITSO;
	
	protected ModifyRequest() {
		super();
	}

	/**
	 * Add any parameter to include in the request parameter collection.
	 * @param key Parameter key
	 * @param value Parameter value
	 * @return {@code this} instance for chaining method calls
	 */
	public abstract ModifyRequest addParam(String key, Object value);
	
	/**
	 * @return the cardId
	 */
	public String getCardId() {
		return cardId;
	}

	/**
	 * @return the cardType
	 */
	public CardType getCardType() {
		return cardType;
	}

	/**
	 * @return the requestId
	 */
	public String getRequestId() {
		return requestId;
	}

	/**
	 * @param requestId the requestId to set
	 */
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}



	@Override
	public Outcome validate() {
		// Card type is checked before card ID, so when both are missing only "Card type null" is
		// reported.
		if (cardType == null)
			return new Outcome(Outcome.State.START, 
					Outcome.Code.DENIED_PARAMETER_VALIDATION,
					"Card type null");
		else if (cardId == null)
			return new Outcome(Outcome.State.START, 
					Outcome.Code.DENIED_PARAMETER_VALIDATION,
					"Card ID null");
		else
			return null;
			
	}

}
