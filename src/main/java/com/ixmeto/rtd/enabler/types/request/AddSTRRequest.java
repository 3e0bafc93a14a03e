package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Element;

/**
 * Request to increase the Stored Ride value for a card that contains a Stored Ride (STR)
 * instance of the given product name.
 *
 */
@Root(name="AddSTRValue")
public class AddSTRRequest extends ModifyRequest {

	private static final long serialVersionUID = 1L;
	
	@Element(name="STR")
	private Product productDetails = new Product();

	/**
	 * The int value is kept only as a product parameter, so this flag is the only record that a
	 * value was given; validate() checks it instead of looking up the "Value" parameter.
	 */
	private boolean valueSet = false;
		
	/**
	 * Creates a new instance with the parameter values unset, which will
	 * need to be set either through the setter methods or through explicitly
	 * adding any parameter.
	 */
	public AddSTRRequest() {
		super();
	}

	/**
	 * Creates a new instance with all mandatory parameter values provided.
	 * 
	 * @param cardId Card ID
	 * @param cardType Card type
	 * @param productName Product name
	 * @param value Value to add to the Stored Ride
	 */
	public AddSTRRequest(String cardId, CardType cardType, String productName,
			int value) {
		super();
		this.cardId = cardId;
		this.cardType = cardType;
		this.productDetails.setProductName(productName);
		setValue(value);
	}
	
	/**
	 * Add any parameter to include in the product element parameter collection.
	 * @param key Parameter key
	 * @param value Parameter value
	 * @return {@code this} instance for chaining method calls
	 */
	public AddSTRRequest addProductParam(String key, Object value){
		// A null value throws NullPointerException here, before Param can reject it.
		this.productDetails.addParam(key, value.toString());
		return this;
	}
	
	/**
	 * Add any parameter to include in the request parameter collection.
	 * 
	 * @param key Parameter key
	 * @param value Parameter value
	 * @return {@code this} instance for chaining method calls
	 */
	@Override
	public ModifyRequest addParam(String key, Object value) {
		// Every request parameter goes into the product element, never into the request element
		// itself.
		return this.addProductParam(key, value);
	}

	/**
	 * Set the card ID
	 * 
	 * @param cardId Card ID
	 * @return {@code this} instance for chaining method calls
	 */
	public AddSTRRequest setCardId(String cardId) {
		this.cardId = cardId;
		return this;
	}
	
	/**
	 * Set the card type
	 * 
	 * @param cardType Card type
	 * @return {@code this} instance for chaining method calls
	 */
	public AddSTRRequest setCardType(CardType cardType) {
		this.cardType = cardType;
		return this;
	}

	/**
	 * Set the product name
	 * 
	 * @param productName Product name
	 * @return {@code this} instance for chaining method calls
	 */
	public AddSTRRequest setProductName(String productName) {
		this.productDetails.setProductName(productName);
		return this;
	}

	/**
	 * Set the value to add to the Stored Ride
	 * 
	 * @param value Value
	 * @return {@code this} instance for chaining method calls
	 */
	public AddSTRRequest setValue(int value) {
		this.valueSet = true;
		// Stored as the "Value" product parameter in its string form; calling again replaces the
		// earlier value in place rather than adding a second one.
		return this.addProductParam("Value", value);
	}
	
	@Override
	public Outcome validate() {
		// Card checks from ModifyRequest come first, so a missing card type or ID is reported
		// before anything about the product.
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
