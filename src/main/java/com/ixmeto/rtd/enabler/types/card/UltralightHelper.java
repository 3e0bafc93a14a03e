package com.ixmeto.rtd.enabler.types.card;

import com.ixmeto.rtd.enabler.types.RTDEException;

public interface UltralightHelper extends MifareHelper {
	
	/**
	 * An Ultralight page is 4 bytes long.
	 */
	int PAGE_LEN = 4;

	/**
	 * Returns pages
	 * 
	 * @param page
	 *            first page index
	 * @return pages
	 */
	byte[] readPages(int page) throws RTDEException;

}
