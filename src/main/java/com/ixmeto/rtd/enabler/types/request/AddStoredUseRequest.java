package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Element;

/**
 * Request to add stored uses to an existing product.
 *
 */
@Root(name="AddStoredUse")
public class AddStoredUseRequest extends ModifyRequest {

	private static final long serialVersionUID = 1L;
	
	@Element(name="StoredUseProduct")
	private StoredUseProduct storedUseProduct = new StoredUseProduct();
	
	/**
	 * Creates a new instance with the parameter values unset, which will
	 * need to be set either through the setter methods or through explicitly
	 * adding the required parameters.
	 */
	public AddStoredUseRequest() {
		super();
	}

	/**
	 * Creates a new instance with all mandatory parameters provided
	 * @param cardId Card ID
	 * @param cardType Card type
	 * @param productIdentifier Product identifier
	 * @param productName Product name
	 * @param uses Number of uses to add to the product
	 */
	public AddStoredUseRequest(String cardId, CardType cardType, String productIdentifier,
			String productName, int uses) {
		// Uses the setters rather than the fields directly, so this constructor builds the same
		// state as the setter chain would.
		setCardId(cardId);
		setCardType(cardType);
		// The identifier is its own element, separate from the name-value parameters, so
		// addProductParam cannot set it.
		setIdentifierId(productIdentifier);
		setProductName(productName);
		setUses(uses);
	}

	/**
	 * Add any parameter to include in the product element parameter collection.
	 * @param key Parameter key
	 * @param value Parameter value
	 * @return {@code this} instance for chaining method calls
	 */
	public AddStoredUseRequest addProductParam(String key, Object value){
		// A null value throws NullPointerException here, before Param can reject it.
		this.storedUseProduct.addParam(key, value.toString());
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
		return this.addProductParam(key, value);
	}

	/**
	 * Set the card ID
	 * 
	 * @param cardId Card ID
	 * @return {@code this} instance for chaining method calls
	 */
	public AddStoredUseRequest setCardId(String cardId) {
		this.cardId = cardId;
		return this;
	}

	/**
	 * Set the card type
	 * 
	 * @param cardType Card type
	 * @return {@code this} instance for chaining method calls
	 */
	public AddStoredUseRequest setCardType(CardType cardType) {
		this.cardType = cardType;
		return this;
	}

	/**
	 * Set the product identifier
	 * 
	 * @param identifierId Identifier
	 * @return {@code this} instance for chaining method calls
	 */
	public AddStoredUseRequest setIdentifierId(String identifierId) {
		this.storedUseProduct.identifier = identifierId;
		return this;
	}

	/**
	 * Set the product name
	 * 
	 * @param productName Product name
	 * @return {@code this} instance for chaining method calls
	 */
	public AddStoredUseRequest setProductName(String productName) {
		this.storedUseProduct.setProductName(productName);
		return this;
	}

	/**
	 * Set the number of uses to add to the specific instance of the product
	 * identified by its identifier value.
	 * 
	 * @param uses Stored uses
	 * @return {@code this} instance for chaining method calls
	 */
	public AddStoredUseRequest setUses(int uses) {
		// Autoboxed, so once set the count is never null again, even when zero or negative.
		this.storedUseProduct.storedUses = uses;
		return this;
	}
	
	@Override
	public Outcome validate() {
		// Checks run in a fixed order and only the first failure is reported: card, product name,
		// stored uses, identifier.
		Outcome outcome = super.validate();
		if (outcome != null) {
			return outcome;
		} else if (storedUseProduct.getProductName() == null) {
			return new Outcome(Outcome.State.START, 
					Outcome.Code.DENIED_PARAMETER_VALIDATION, 
					"Product name null");
		} else if (storedUseProduct.storedUses == null) {
			return new Outcome(Outcome.State.START, 
					Outcome.Code.DENIED_PARAMETER_VALIDATION,
					"Number of stored uses null");
		} else if (storedUseProduct.identifier == null) {
			return new Outcome(Outcome.State.START, 
					Outcome.Code.DENIED_PARAMETER_VALIDATION,
					"Product Identifier null");
		} else {
			return null;
		}
	}

	/**
	 * Specialisation of product to include a stored uses value and an identifier
	 *
	 */
	final static class StoredUseProduct extends Product {
		private static final long serialVersionUID = 1L;
		
		/**
		 * Integer rather than int, so that "never set" stays null and can be told apart from zero
		 * uses.
		 */
		@Element(name="StoredUses")
		private Integer storedUses = null;
		
		@Element(name="Identifier")
		private String identifier = null;

		/**
		 * Private, so only the enclosing request creates instances; each request owns its own
		 * product.
		 */
		private StoredUseProduct() {
		}
	}
}
