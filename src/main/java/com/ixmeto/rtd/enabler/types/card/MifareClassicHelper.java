/*
 * Adds key-A sector authentication and single-block reads to MifareHelper; both report failure as
 * RTDEException.
 */
package com.ixmeto.rtd.enabler.types.card;

import com.ixmeto.rtd.enabler.types.RTDEException;

public interface MifareClassicHelper extends MifareHelper {

	void authenticateSectorWithKeyA(byte[] reversedKeyA, int block) throws RTDEException;

	byte[] readBlock(int block) throws RTDEException;

}
