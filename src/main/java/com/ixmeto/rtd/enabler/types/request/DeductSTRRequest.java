package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Request to decrease the Stored Ride value for a card that contains a Stored Ride (STR)
 * instance of the given product name; the counterpart of {@link AddSTRRequest}.
 */
@Root(name="DeductSTRValue")
public class DeductSTRRequest extends ModifyRequest {

	private static final long serialVersionUID = 1L;

	@Element(name="STR")
	private Product productDetails = new Product();

	/** The value is kept only as a product parameter, so this flag records that it was given. */
	private boolean valueSet = false;

	/**
	 * @param cardId Card ID
	 * @param cardType Card type
	 * @param productName Product name
	 * @param value Value to deduct from the Stored Ride
	 */
	public DeductSTRRequest(String cardId, CardType cardType, String productName, int value) {
		super();
		this.cardId = cardId;
		this.cardType = cardType;
		this.productDetails.setProductName(productName);
		this.valueSet = true;
		addProductParam("Value", value);
	}

	/**
	 * Add any parameter to include in the product element parameter collection.
	 * @param key Parameter key
	 * @param value Parameter value
	 * @return {@code this} instance for chaining method calls
	 */
	public DeductSTRRequest addProductParam(String key, Object value) {
		this.productDetails.addParam(key, value.toString());
		return this;
	}

	@Override
	public ModifyRequest addParam(String key, Object value) {
		return this.addProductParam(key, value);
	}

	@Override
	public Outcome validate() {
		Outcome outcome = super.validate();
		if (outcome != null) {
			return outcome;
		} else if (productDetails.getProductName() == null) {
			return new Outcome(Outcome.State.START,
					Outcome.Code.DENIED_PARAMETER_VALIDATION,
					"Product name null");
		} else if (!valueSet) {
			return new Outcome(Outcome.State.START,
					Outcome.Code.DENIED_PARAMETER_VALIDATION,
					"Value null");
		} else {
			return null;
		}
	}
}
