package com.ixmeto.rtd.enabler.common;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Builds ISO 7816-4 command APDUs.
 */
public class APDUUtils {

	private APDUUtils() {
	}

	/**
	 * CLA INS P1 P2 [Lc data] Le.
	 */
	public static byte[] constructAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data, byte le) {
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.write(cla);
		apdu.write(ins);
		apdu.write(p1);
		apdu.write(p2);
		if (data != null && data.length > 0) {
			apdu.write(data.length);
			apdu.write(data, 0, data.length);
		}
		apdu.write(le);
		return apdu.toByteArray();
	}

	/**
	 * Without an Le argument, Le is 00 (as many bytes as the card has) when there is no data;
	 * with data the command has no Le.
	 */
	public static byte[] constructAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data) {
		byte[] apdu = constructAPDU(cla, ins, p1, p2, data, (byte) 0x00);
		return data == null || data.length == 0 ? apdu : Arrays.copyOf(apdu, apdu.length - 1);
	}
}
