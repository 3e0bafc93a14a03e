package com.ixmeto.rtd.enabler.types.response;

import org.a.a.o;

/**
 * Adds nothing to BaseResponse; it exists to bind the element name.
 */
@o(a = "LoadProductResponse")
public class LoadProductResponse extends BaseResponse {
	
	private static final long serialVersionUID = 1L;
}
