/*
 * Validation request for one card and product type, carrying any number of name/value parameters.
 * The fluent setters and addParam each return this, so a request can be built in one chained
 * expression. validate runs the parent checks first and then requires a product name.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Validate request: a type of {@link ModifyRequest}.
 * 
 */
@Root(name="ValidateProduct")
class ValidateProductRequest extends ModifyRequest {

	private static final long serialVersionUID = 1L;

	/** Type of product */
	@Element(name="ProductType")
	private String productName;
	
	/** Product parameters */
	@ElementList(inline=true)
	private List<Param> params = new ArrayList<Param>();

	/**
	 * Creates an empty request whose fields are filled later through the setters.
	 */
	public ValidateProductRequest() {}

	public ValidateProductRequest(String cardId, CardType cardType, String productName) {
		this.cardId = cardId;
		this.cardType = cardType;
		this.productName = productName;
	}
	
	public ValidateProductRequest setCardId(String cardId) {
		this.cardId = cardId;
		return this;
	}
	
	public ValidateProductRequest setCardType(CardType cardType) {
		this.cardType = cardType;
		return this;
	}
	
	/**
	 * The value is stored through toString, so a null value throws a NullPointerException.
	 * Repeated names are kept as separate parameters.
	 */
	@Override
	public ValidateProductRequest addParam(String name, Object value) {
		params.add(new Param(name, value.toString()));
		return this;
	}

	public ValidateProductRequest setProductName(String productName) {
		this.productName = productName;
		return this;
	}
	
	@Override
	public Outcome validate() {
		// If the inherited checks fail, their outcome is returned as it is and the product name is
		// not checked.
		Outcome out = super.validate();
		if (out != null) {
			return out;
		}
		if (productName == null) {
			return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION, 
				"Product name null");
		}
		return null; // success!
	}
}
