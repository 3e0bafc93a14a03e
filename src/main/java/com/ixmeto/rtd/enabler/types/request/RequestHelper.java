/*
 * Builds request IDs from the configured device ID and the current time.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.ConfigManager;

/**
 * Utility for generating request IDs
 *
 */
public class RequestHelper {

	public static String generateRequestId() {
		// A device ID "D1" at millisecond 1000 gives "D1_1000".
		return new StringBuilder()
			.append(ConfigManager.getInstance().getDeviceId())
			.append("_")
			.append(Long.toString(System.currentTimeMillis()))
			.toString();
	}
}
