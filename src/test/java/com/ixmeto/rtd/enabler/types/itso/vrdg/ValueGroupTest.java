package com.ixmeto.rtd.enabler.types.itso.vrdg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Value group headers and value records read from bytes made here. */
@RunWith(RobolectricTestRunner.class)
public class ValueGroupTest {

	@Test
	public void refNumberAndInternalTopUpFlagReadTheirBits() {
		// ref bits 0 and a second byte of 0xC8: ref number 200
		assertEquals(200, new VGX(0, new byte[] {0x14, (byte) 0xC8}).getVGXRefNum());

		// Type 2 value record whose flags (low bits of byte 14) are 0b100: internal top-up alone
		byte[] record = new byte[15];
		record[14] = 0x04;
		VRType2 vr = new VRType2(0, record);
		assertTrue(vr.isInternalAutoTopUpEnabled());
		assertFalse(vr.isAutoTopUpEnabled() || vr.isPriorityIPE());
	}
}
