package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;

import org.simpleframework.xml.Root;

/**
 * Request to decrease the Stored Ride value for a card that contains a Stored Ride (STR)
 * instance of the given product name; the counterpart of {@link AddSTRRequest}, with the same
 * content and checks under its own element name.
 */
@Root(name="DeductSTRValue")
public class DeductSTRRequest extends AddSTRRequest {

	private static final long serialVersionUID = 1L;

	/**
	 * @param cardId Card ID
	 * @param cardType Card type
	 * @param productName Product name
	 * @param value Value to deduct from the Stored Ride
	 */
	public DeductSTRRequest(String cardId, CardType cardType, String productName, int value) {
		super(cardId, cardType, productName, value);
	}
}
