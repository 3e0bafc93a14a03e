package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.types.Outcome;

import java.io.Serializable;

/**
 * A request sent to the server inside a {@link RequestMessage}.
 */
public interface Request extends Serializable {

	/**
	 * @return the Outcome describing the first missing or invalid parameter, or null when the
	 *         request is valid
	 */
	Outcome validate();
}
