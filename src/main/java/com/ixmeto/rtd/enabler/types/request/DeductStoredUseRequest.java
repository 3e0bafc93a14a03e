package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Request to deduct stored uses from an existing product; the counterpart of
 * {@link AddStoredUseRequest}.
 */
@Root(name="DeductStoredUse")
public class DeductStoredUseRequest extends ModifyRequest {

	private static final long serialVersionUID = 1L;

	@Element(name="StoredUseProduct")
	private StoredUseProduct storedUseProduct = new StoredUseProduct();

	/**
	 * @param cardId Card ID
	 * @param cardType Card type
	 * @param productIdentifier Product identifier
	 * @param productName Product name
	 * @param uses Number of uses to deduct from the product
	 */
	public DeductStoredUseRequest(String cardId, CardType cardType, String productIdentifier,
			String productName, int uses) {
		this.cardId = cardId;
		this.cardType = cardType;
		this.storedUseProduct.identifier = productIdentifier;
		this.storedUseProduct.setProductName(productName);
		this.storedUseProduct.storedUses = uses;
	}

	/**
	 * Add any parameter to include in the product element parameter collection.
	 * @param key Parameter key
	 * @param value Parameter value
	 * @return {@code this} instance for chaining method calls
	 */
	public DeductStoredUseRequest addProductParam(String key, Object value) {
		this.storedUseProduct.addParam(key, value.toString());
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
	 * Product with the number of stored uses to deduct and the product's identifier
	 */
	final static class StoredUseProduct extends Product {
		private static final long serialVersionUID = 1L;

		@Element(name="StoredUses")
		private Integer storedUses = null;

		@Element(name="Identifier")
		private String identifier = null;

		private StoredUseProduct() {
		}
	}
}
