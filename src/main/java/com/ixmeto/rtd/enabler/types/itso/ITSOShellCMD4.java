/*
 * Builds a shell from a three-byte record. Only the header and the FVC come from the bytes. Every
 * other field gets a fixed value, and the expiry date is left null.
 */
package com.ixmeto.rtd.enabler.types.itso;

import java.util.Arrays;

public class ITSOShellCMD4 extends ITSOShell {

	private static final long serialVersionUID = 1L;
	
	public ITSOShellCMD4(byte[] bytes) {
		header = new Header(bytes, 0);
		fvc_field = bytes[2];
		iin_field_6 = "633597";
		oid_field_4 = "8189";
		issn_field_7 = "0000000";
		isrnCheck_field_1 = "0";
		ksc_field = 0;
		kvc_field = 1;
		expiryDate_field = null;
		sectorSize_field = 32;
		numSectors_field = 1;
		numDirEntries_field = 1;
		sctLength_field = 0;
		crc = new byte[] {(byte)0xFF, (byte)0xFF};
		// The stored shell is just the first 3 input bytes.
		fullShell = Arrays.copyOf(bytes, 3);
	}
}
