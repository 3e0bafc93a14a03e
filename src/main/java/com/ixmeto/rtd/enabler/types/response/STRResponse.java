package com.ixmeto.rtd.enabler.types.response;

import org.simpleframework.xml.Root;

/**
 * Adds nothing to BaseResponse; it exists to bind the element name.
 */
@Root(name = "STRResponse")
public class STRResponse extends BaseResponse {

	private static final long serialVersionUID = 1L;
}
