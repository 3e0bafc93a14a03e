package com.ixmeto.rtd.enabler;

/**
 * Kind of status query: by request id or by card id, for downloads or requests.
 */
public enum QueryMode {
	DOWNLOAD_REQUEST,
	REQUEST,
	DOWNLOAD_CM,
	REQUEST_CM
}
