package com.ixmeto.rtd.enabler.types.itso;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.ipe.IPE;
import com.ixmeto.rtd.enabler.types.itso.ipe.Type22;
import com.ixmeto.rtd.enabler.types.itso.ipe.Type23;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The card image the card stand-in serves parses into the values written into it. */
@RunWith(RobolectricTestRunner.class)
public class CardImageTest {

	/** The image's shell (key -1) and sectors by number. */
	static Map<Integer, byte[]> readImage() throws Exception {
		Map<Integer, byte[]> image = new HashMap<>();
		for (String line : Files.readAllLines(new File("stubs/host/card/itso-card.txt").toPath())) {
			String[] p = line.trim().split(" ");
			if (p[0].equals("shell")) {
				image.put(-1, ByteUtils.stringToByteArray(p[1]));
			} else if (p[0].equals("sector")) {
				image.put(Integer.parseInt(p[1]), ByteUtils.stringToByteArray(p[2]));
			}
		}
		return image;
	}

	static String day(Calendar c) {
		return CalendarUtils.getFormattedDate(c, "%1$td/%1$tm/%1$tY %1$tR");
	}

	@Test
	public void imageParsesIntoItsValues() throws Exception {
		Map<Integer, byte[]> image = readImage();
		ITSOShell shell = new ITSOShell(image.get(-1), 0);
		assertEquals("633597818912345675", shell.getISRN());
		assertEquals("633597 8189 1234 5675", shell.getFormattedISRN());
		assertEquals(16, shell.getNumSectors());
		assertEquals("01/01/2030 00:00", day(shell.getExpiryDate()));

		Directory a = new Directory(shell, image.get(14), 0, false);
		Directory b = new Directory(shell, image.get(15), 0, false);
		assertTrue(b.isNewerThan(a) && !a.isNewerThan(b));
		b.setShellBlocked(shell);
		assertFalse(shell.isBlocked());
		assertEquals(1, a.getDirEntries().size());
		List<DirEntry> entries = b.getDirEntries();
		assertEquals(2, entries.size());

		// each product read as the card reader does: its starting sector, then the SCT chain
		List<IPE> products = new ArrayList<>();
		for (DirEntry e : entries) {
			List<byte[]> sectors = new ArrayList<>();
			int s = e.getIPEStartingSector();
			sectors.add(image.get(s));
			for (int next = b.getSct()[s - 1]; next > 0 && next < 14 && next != s; s = next, next = b.getSct()[s - 1]) {
				sectors.add(image.get(next));
			}
			assertEquals(2, sectors.size());
			products.add(IPE.getInstance((IPEDirEntry) e, sectors));
		}

		Type22 t22 = (Type22) products.get(0);
		IPEDirEntry e22 = t22.getIPEDirEntry();
		assertEquals(22, e22.getTYP());
		assertEquals(3, e22.getPTYP());
		assertEquals(IPEDirEntry.ProductState.VALID, e22.getProductState());
		assertEquals("30/04/2025 00:00", day(e22.getExpiryDate()));
		assertEquals(ITSOCodeResolver.AccomodationClassCode.CLASS_1, t22.getClassCode());
		assertEquals(3000, t22.getAmountPaid().getAmount());
		assertEquals(1, t22.getNumAdults());
		assertEquals(2, t22.getNumChildren());
		assertEquals("1072", t22.getValidAtOrFrom().getLOCE().getNLC());
		assertEquals("5450", t22.getValidTo().getLOCE().getNLC());
		assertEquals("01/05/2024 00:00", day(t22.getIssueDate()));
		assertEquals("01/05/2024 09:00", day(t22.getValidityStartDTS()));
		assertEquals("00002A", t22.getIPEInstanceID().getISAMSeqNum());

		Type23 t23 = (Type23) products.get(1);
		assertEquals(23, t23.getIPEDirEntry().getTYP());
		assertEquals(5, t23.getIPEDirEntry().getPTYP());
		assertEquals(ITSOCodeResolver.AccomodationClassCode.CLASS_2, t23.getClassCode());
		assertEquals(1234, t23.getAmountPaid().getAmount());
		assertEquals("1444", t23.getOrigin().getLOCE().getNLC());
		assertEquals("3087", t23.getDestination().getLOCE().getNLC());
		assertEquals("15/06/2024 00:00", day(t23.getIssueDate()));
		assertEquals(812, t23.getExpiryTime());
		assertNull(t23.getNewestVRDG());
	}

	@Test
	public void shellAtAnOffsetAndSctFillingItsTable() throws Exception {
		Map<Integer, byte[]> image = readImage();
		byte[] shell = image.get(-1);
		byte[] at3 = new byte[3 + shell.length];
		System.arraycopy(shell, 0, at3, 3, shell.length);
		assertArrayEquals(shell, new ITSOShell(at3, 3).getFullShell());

		// 11 sectors: eight 4-bit SCT entries fill a 4-byte table exactly
		shell[17] = 11;
		shell[19] = 4;
		Directory d = new Directory(new ITSOShell(shell, 0), image.get(15), 0, false);
		assertArrayEquals(new byte[] {3, 4, 15, 15, 0, 0, 0, 0}, d.getSct());
	}
}
