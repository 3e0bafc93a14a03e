package com.ixmeto.rtd.enabler.types.card.itso;

/**
 * ITSO customer media types the library reads.
 */
public enum ITSOCardType {
	/** MIFARE Classic 1K. */
	CMD1(true),
	/** Generic microcontroller (ISO 7816-4 over IsoDep). */
	CMD2(true),
	/** MIFARE Classic 4K. */
	CMD3(true),
	/** MIFARE Ultralight. */
	CMD4(true),
	/** Microcontroller with a native command set wrapped in ISO 7816-4. */
	CMD7(true);

	private final boolean supportedByRTD;

	ITSOCardType(boolean supportedByRTD) {
		this.supportedByRTD = supportedByRTD;
	}

	public boolean isSupportedByRTD() {
		return supportedByRTD;
	}
}
