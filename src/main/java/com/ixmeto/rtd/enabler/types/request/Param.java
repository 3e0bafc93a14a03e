package com.ixmeto.rtd.enabler.types.request;

import java.io.Serializable;

/**
 * Request parameters are provided as key value pairs.  This class represents
 * a given parameter.
 *
 */
class Param implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Parameter key.
	 */
	public final String name;

	/**
	 * Parameter value.
	 */
	public final String value;

	/**
	 * Create a new parameter
	 * 
	 * @param name Parameter key
	 * @param value Parameter value
	 */
	public Param(String name, String value) {		
		super();
		// Both name and value are checked before any field is set, so a bad value throws and no
		// Param exists with a half-valid state.
		validateString(name);
		validateString(value);
		this.name = name;
		this.value = value;
	}

	private static void validateString(String string) {
		if (string == null)
			throw new IllegalArgumentException("String is null");
		for (int i = 0; i < string.length(); i++) {
			// Reject the unit separator and angle brackets
			final char current = string.charAt(i);
			// Only these three characters are rejected; empty strings and all other control
			// characters pass.
			if (current == 0x1f || current == '<' || current == '>')
				throw new IllegalArgumentException(
						"String \"" + string + 
						"\" has unsupported character '" + current + "'");
		}
	}

	
}
