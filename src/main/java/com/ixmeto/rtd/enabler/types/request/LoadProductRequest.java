package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Root;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Namespace;

/**
 * Provides details of a new product to be loaded onto the identified card.
 *
 */
@Root(name="LoadProduct")
public class LoadProductRequest extends ModifyRequest {
	
	private static final long serialVersionUID = 1L;
	
	@Element(name="Product")
	@Namespace(reference="http://www.ixmeto.com/2011/11/ipebuilder/product")
	private Product productDetails = new Product();
	
	/**
	 * Creates a new instance with the parameter values unset, which will
	 * need to be set either through the setter methods or through explicitly
	 * adding the required parameters.
	 */
	public LoadProductRequest() {
		super();
	}

	/**
	 * Creates a new instance with all mandatory parameters provided.
	 * @param cardId Card ID
	 * @param cardType Card type
	 * @param productName Product name
	 */
	public LoadProductRequest(String cardId, CardType cardType, String productName) {
		super();
		this.cardId = cardId;
		this.cardType = cardType;
		this.productDetails.setProductName(productName);
	}

	/**
	 * Add any parameter to include in the product element parameter collection.
	 * @param key Parameter key
	 * @param value Parameter value
	 * @return {@code this} instance for chaining method calls
	 */
	public LoadProductRequest addProductParam(String key, Object value){
		// A null value throws NullPointerException here, before Param can reject it.
		this.productDetails.addParam(key, value.toString());
		return this;
	}
	
	/**
	 * Add any parameter to the request parameter collection.
	 * @param key Parameter key
	 * @param value Parameter value
	 * @return {@code this} instance for chaining method calls
	 */
	@Override
	public ModifyRequest addParam(String key, Object value) {
		// Request-level parameters are stored on the product element, the same as product
		// parameters.
		return this.addProductParam(key, value);
	}

	/**
	 * Set the card ID
	 * 
	 * @param cardId Card ID
	 * @return {@code this} instance for chaining method calls
	 */
	public LoadProductRequest setCardId(String cardId) {
		this.cardId = cardId;
		return this;
	}

	/**
	 * Set the card type
	 * 
	 * @param cardType Card type
	 * @return {@code this} instance for chaining method calls
	 */
	public LoadProductRequest setCardType(CardType cardType) {
		this.cardType = cardType;
		return this;
	}

	/**
	 * Set the product name
	 * 
	 * @param productName Product name
	 * @return {@code this} instance for chaining method calls
	 */
	public LoadProductRequest setProductName(String productName) {
		this.productDetails.setProductName(productName);
		return this;
	}	
	
	@Override
	public Outcome validate() {
		// Only the product name is required beyond the card checks; product parameters are all
		// optional.
		Outcome outcome = super.validate();
		if (outcome != null) {
			return outcome;
		} else if (productDetails.getProductName() == null) {
			return new Outcome(Outcome.State.START, 
					Outcome.Code.DENIED_PARAMETER_VALIDATION, 
					"Product name null");
		} else {
			return null;
		}
	}

	
}
