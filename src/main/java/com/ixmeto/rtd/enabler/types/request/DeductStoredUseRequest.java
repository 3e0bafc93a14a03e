package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;

import org.simpleframework.xml.Root;

/**
 * Request to deduct stored uses from an existing product; the counterpart of
 * {@link AddStoredUseRequest}, with the same content and checks under its own element name.
 */
@Root(name="DeductStoredUse")
public class DeductStoredUseRequest extends AddStoredUseRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * @param cardId Card ID
	 * @param cardType Card type
	 * @param productIdentifier Product identifier
	 * @param productName Product name
	 * @param uses Number of uses to deduct from the product
	 */
	public DeductStoredUseRequest(String cardId, CardType cardType, String productIdentifier,
			String productName, int uses) {
		super(cardId, cardType, productIdentifier, productName, uses);
	}
}
