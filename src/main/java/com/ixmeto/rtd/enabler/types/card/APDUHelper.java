package com.ixmeto.rtd.enabler.types.card;

import com.ixmeto.rtd.enabler.types.RTDEException;

import java.util.logging.Logger;

/**
 * Exchanges commands with one connected card.
 */
public interface APDUHelper {

	/**
	 * Sent to every IsoDep tag right after connect, before any card type is tried; the reply is
	 * not checked. SELECT of the master file (3F00).
	 */
	byte[] TEST_COMMAND = new byte[] {(byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x3F, (byte) 0x00};

	/** Trace of the bytes sent to and received from the card. */
	Logger logger = Logger.getLogger(APDUHelper.class.getName());

	APDUResponse sendAPDU(byte[] apdu) throws RTDEException;

	boolean isConnected();

	void close();
}
