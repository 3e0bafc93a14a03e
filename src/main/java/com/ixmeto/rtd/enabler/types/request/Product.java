/*
 * Holds a product name and an ordered list of key/value parameters with one entry per key.
 * addParam builds a Param, which throws on a null key or value or on certain characters, before
 * changing any state. It then overwrites the existing entry in place or appends a new one.
 */
package com.ixmeto.rtd.enabler.types.request;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.ElementList;

/**
 * Wrapper for product parameters
 *
 */
@Root
class Product implements Serializable {

	private static final long serialVersionUID = 1L;
	
	@Attribute(name="productId")
	private String productName = null;
	
	@ElementList(inline=true)
	private ArrayList<Param> params = new ArrayList<Param>();
	
	/**
	 * Maps each key to its index in params; entries are only appended or overwritten and never
	 * removed, so stored indexes stay valid.
	 */
	private Map<String,Integer> paramPosLookup = new HashMap<String,Integer>();
	
	protected Product() {
	}
	
	protected void addParam(String key, String value){
		final Param newParam = new Param(key,value);
		// Example: adding "Value"=5 and then "Value"=7 leaves a single entry at index 0 holding
		// "7", so the entry keeps its original position.
		final Integer paramPos = paramPosLookup.get(key);
		if (paramPos != null) {
			this.params.set(paramPos, newParam);
		} else {
			params.add(newParam);
			paramPosLookup.put(key, params.size()-1);
		}
	}
	
	/**
	 * @return the productName
	 */
	protected String getProductName() {
		return productName;
	}

	/**
	 * @param productName the productName to set
	 */
	protected void setProductName(String productName) {
		this.productName = productName;
	}

}
