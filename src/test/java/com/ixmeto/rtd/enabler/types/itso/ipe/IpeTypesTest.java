package com.ixmeto.rtd.enabler.types.itso.ipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.CyclicLog;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LogDirEntry;
import com.ixmeto.rtd.enabler.types.itso.TransientTicketRecord;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRType22;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;

/** Each product type IPE.getInstance dispatches parses from bytes made here. */
@RunWith(RobolectricTestRunner.class)
public class IpeTypesTest {

	/** len zero bytes with hex written at the given offsets: (offset, hex, offset, hex, ...) */
	private static byte[] b(int len, Object... at) {
		byte[] data = new byte[len];
		for (int i = 0; i < at.length; i += 2) {
			byte[] part = ByteUtils.stringToByteArray((String) at[i + 1]);
			System.arraycopy(part, 0, data, (Integer) at[i], part.length);
		}
		return data;
	}

	/** Parses the sectors as a product of the given TYP (entry byte 1 as given: PTYP, value group). */
	private static IPE parse(int typ, int entryByte1, byte[]... sectors) {
		IPEDirEntry entry = new IPEDirEntry(new byte[] { (byte) typ, (byte) entryByte1, 0x20, 0, 0 }, 0, 0);
		return IPE.getInstance(entry, Arrays.asList(sectors));
	}

	private static String day(Calendar c) {
		return CalendarUtils.getFormattedDate(c, "%1$td/%1$tm/%1$tY %1$tR");
	}

	/** Instance ID of 8 bytes: key/iteration, ISAM ID "4953414D", the given 3-byte sequence number. */
	private static String id(String seq) {
		return "124953414D" + seq;
	}

	@Test
	public void eachTypeParsesItsFieldsAndFindsItsInstanceId() {
		Type2 t2 = (Type2) parse(2, 0, b(96, 0, "1800", 3, "1234", 6, "03E8", 8, "07D0", 24, id("000002")));
		assertEquals(0x1234, t2.getProductRetailer());
		assertEquals(1000, t2.getThreshold());
		assertEquals(2000, t2.getTopUpAmount());
		assertEquals("000002", t2.getIPEInstanceID().getISAMSeqNum());

		Type14 t14 = (Type14) parse(14, 0, b(96, 0, "1400", 7, "0001E240", 18, "050A", 20, id("000014")));
		assertEquals(123456, t14.getHolderID());
		assertEquals(ITSOCodeResolver.EntitlementTypeCode.ENTITLEMENT_05, t14.getEntitlementCode());
		assertEquals(ITSOCodeResolver.ProfileCodeIOP.PROFILE_0A, t14.getConcClass());
		assertEquals("000014", t14.getIPEInstanceID().getISAMSeqNum());

		Type16 t16 = (Type16) parse(16, 0, b(96, 0, "2000", 7, "19800115", 12, "0000002A", 27, "0301", 32, id("000016")));
		assertEquals("15/01/1980 00:00", day(t16.getDateOfBirth()));
		assertEquals(42, t16.getHolderID());
		assertEquals(ITSOCodeResolver.EntitlementTypeCode.ENTITLEMENT_03, t16.getEntitlementCode());
		assertEquals("000016", t16.getIPEInstanceID().getISAMSeqNum());

		Type24 t24 = (Type24) parse(24, 0, b(96, 0, "4800", 7, "00001234", 13, "06", 23, "02",
				30, "010210720102545001020000010200001122334455", 61, "1000000FA0", 66, "01021444", 72, id("000018")));
		assertEquals("00001234", t24.getTicketNum());
		assertEquals(ITSOCodeResolver.AccomodationClassCode.CLASS_3, t24.getClassCode());
		assertEquals(2, t24.getNumAdults());
		assertEquals("1072", t24.getOrigin().getLOCE().getNLC());
		assertEquals("5450", t24.getDestination().getLOCE().getNLC());
		assertEquals("1122334455", t24.getRouteCode());
		assertEquals(4000, t24.getAmountPaid().getAmount());
		assertEquals("000018", t24.getIPEInstanceID().getISAMSeqNum());

		Type27 t27 = (Type27) parse(27, 0, b(96, 0, "1800", 5, "01F441", 8, "10720000545000003087", 20, "12", 24, id("00001B")));
		assertEquals(500, t27.getAmountPaid().getAmount());
		assertEquals("1072", t27.getGeoValidityOrigin().getNLC());
		assertEquals("3087", t27.getGeoValidityVia().getNLC());
		assertEquals(ITSOCodeResolver.EventTypeCode.EVENT_1, t27.getEvent1());
		assertEquals(ITSOCodeResolver.EventTypeCode.EVENT_2, t27.getEvent2());
		assertEquals("00001B", t27.getIPEInstanceID().getISAMSeqNum());

		Type28 t28 = (Type28) parse(28, 0, b(96, 0, "1800", 5, "00C801", 8, "1444000030870000", 24, id("00001C")));
		assertEquals(200, t28.getAmountPaid().getAmount());
		assertEquals("3087", t28.getAreaValidityDest().getNLC());
		assertEquals("00001C", t28.getIPEInstanceID().getISAMSeqNum());
		assertEquals(t28.getIPEInstanceID(), t28.getInstanceID());

		Type29 t29 = (Type29) parse(29, 0, b(96, 0, "1800", 4, "3521", 7, "01", 8, "1072000054500000", 19, "F534", 24, id("00001D")));
		assertEquals(3, t29.getPassbackTime());
		assertEquals(5, t29.getMaxDailyJourneys());
		assertEquals(2, t29.getMaxTransfers());
		assertEquals(10, t29.getQtyRemaining());
		assertEquals("5450", t29.getAreaValidityDest().getNLC());
		assertEquals("00001D", t29.getIPEInstanceID().getISAMSeqNum());
	}

	@Test
	public void entitlementFlagsAndTransferCountReadTheirOwnBits() {
		// idFlags 0x20 is print ticket alone, 0x08 URI present alone; under either counter parity
		Type14 print = (Type14) parse(14, 0, b(96, 0, "1400", 5, "20", 20, id("000014")));
		Type14 uri = (Type14) parse(14, 0, b(96, 0, "1400", 5, "08", 20, id("000014")));
		for (int parity = 0; parity < 2; parity++) {
			ReflectionHelpers.setStaticField(EntitlementIPE.class, "flowState1", parity);
			assertTrue(print.getPrintTicket() && uri.isURIPresent());
			assertFalse(print.isURIPresent() || uri.getPrintTicket());
		}

		// one transfer record: type 5, count 0x03 then the top bit of 0xBF (7), validity 0x3F
		Type24 t24 = (Type24) parse(24, 0, b(96, 0, "4800", 11, "01",
				30, "01021072010254500102000001020000", 66, "01021444", 70, "0503BF"));
		assertEquals(7, t24.getTransfers()[0].getNumTransfers());
		assertEquals(0x3F, t24.getTransfers()[0].getExtendedValidityPeriod());
	}

	@Test
	public void valueRecordGroupFollowsTheProductAndGivesTheNewestRecord() {
		// Type 22 without options ending at 26 (instance ID at 28), then one group with two Type 22
		// value records (sequence numbers 5 and 6) and no extension
		byte[] ipe = b(48, 0, "1C01", 12, "40", 28, id("000022"));
		byte[] group = b(48, 0, "2060", 2, "3005", 12, "20", 17, "3006", 27, "1C", 32, id("000023"));
		IPE t22 = parse(22, 0x38, ipe, group);
		assertEquals(1, t22.getVRDGs().size());
		VRType22 newest = (VRType22) t22.getNewestVR();
		assertEquals(6, newest.getTXNSeqNum());
		assertEquals(ITSOCodeResolver.EventTypeCode.EVENT_3, newest.getTxnType());
		assertEquals(7, newest.getNumRemainingPasses());
		assertEquals("000023", t22.getNewestVRDG().getInstanceID().getISAMSeqNum());
	}

	@Test
	public void brokenOrUnknownProductsComeBackAsCorruptOrUnsupported() {
		// header says 7 words but the only sector ends after 12 bytes
		IPE corrupt = parse(22, 0, b(12, 0, "1C01"));
		assertTrue(corrupt instanceof CorruptIPE);
		assertEquals(22, corrupt.getDirEntry().getTYP());
		assertNull(corrupt.getIPEInstanceID());

		IPE unknown = parse(99, 0, b(48, 0, "1400", 20, id("000063")));
		assertTrue(unknown instanceof UnsupportedIPE);
		assertEquals("000063", unknown.getIPEInstanceID().getISAMSeqNum());
	}

	@Test
	public void cyclicLogGivesItsCurrentTransientTicketRecord() {
		// normal mode, one past the newest record is 1: the current record is record 0
		LogDirEntry entry = new LogDirEntry(new byte[] { 0x22, 0, 0, 0, (byte) 0x81 }, 0, 1, 2);
		byte[] record = b(48, 2, "0035", 4, "229BF9", 7, "10000080C8", 12, "06308700000000", 20, id("000022"));
		CyclicLog log = new CyclicLog(entry, Arrays.asList(record, new byte[48]));
		TransientTicketRecord current = log.getCurrentRecord();
		assertEquals(ITSOCodeResolver.EventTypeCode.EVENT_5, current.getTTTransactionType());
		assertEquals("3087", current.getDestinationTT().getNLC());
		assertEquals(day(CalendarUtils.byteArrayToDTS(record, 4)), day(current.getDateTimeStamp()));
		assertEquals("000022", current.getIPEInstanceID().getISAMSeqNum());
		assertNull(log.getTransientTicketRecords().get(1));
		assertEquals(2, log.getDirEntry().getIPEStartingSector());
	}
}
