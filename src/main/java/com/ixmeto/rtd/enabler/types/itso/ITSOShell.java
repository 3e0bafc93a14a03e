/*
 * Decodes an ITSO shell record from a byte array and holds its fields for read access. The public
 * constructor walks a cursor through the bytes in a fixed order. It reads a Header first, then the
 * ISRN digits one nybble at a time, then FVC, KSC and KVC, a 14-bit expiry day count, four size
 * bytes and an optional MCRN. Last comes a CRC whose place is set by the header's length. Getters
 * return the stored fields and parse the digit strings to numbers on demand. The protected
 * constructor leaves every field at its default for subclasses to set.
 */
package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

public class ITSOShell implements Serializable {

	private static final long serialVersionUID = 1L;

	// Header bitmap bit indexes
	private static final int FULL_SHELL_BIT_INDEX = 0;
	/**
	 * Bit 1 of the header bitmap marks a 10-byte MCRN after the size bytes; both the constructor
	 * and isMCRNPresent test it.
	 */
	private static final int MASTER_CERT_REVOC_NUMBER_BIT_INDEX = 1;
	
	// States
	boolean blocked;
	
	// Fields
	protected String iin_field_6 = "";
	/**
	 * The digit strings start empty and the constructor appends to them; the int getters parse
	 * them, so they throw NumberFormatException while a string is still empty.
	 */
	protected String oid_field_4 = "";
	protected String issn_field_7 = "";
	protected String isrnCheck_field_1 = "";
	protected short fvc_field = 0;
	protected short ksc_field = 0;
	protected short kvc_field = 0;
	/**
	 * Starts at the base date from CalendarUtils, and the constructor moves it forward by the
	 * stored day count.
	 */
	protected Calendar expiryDate_field = CalendarUtils.createITSOBaseDate();
	protected short sectorSize_field = 0;
	protected short numSectors_field = 0;
	protected short numDirEntries_field = 0;
	protected short sctLength_field = 0;
	
		/**
		 * Stays null unless the header bitmap sets MASTER_CERT_REVOC_NUMBER_BIT_INDEX.
		 */
		private byte[] mcrn = null;
		protected byte[] crc = null;
		
		// Header
		protected Header header;
		
		// Full Shell
		protected byte[] fullShell;
		
		// Constructor
		protected ITSOShell() {}

		/**
		 * Expects start to hold the whole shell from offset onward: the ISRN begins at offset + 2,
		 * the fixed fields end at offset + 19, and the CRC is the last 2 of header.getLength() * 4
		 * bytes. A shorter array raises ArrayIndexOutOfBoundsException.
		 */
		public ITSOShell(byte[] start, int offset) {
			
			this.header = new Header(start, offset);
			
			// IIN number part
			int i = offset + 2;
			
			// Each nybble is appended as its decimal value, high nybble first, so byte 0x63 adds
			// "6" then "3".
			iin_field_6 += (start[i] & 0xF0) >>> 4; // HI-Nybble
			iin_field_6 += (start[i++] & 0x0F); // LO-Nybble
			iin_field_6 += (start[i] & 0xF0) >>> 4; // HI-Nybble
			iin_field_6 += (start[i++] & 0x0F); // LO-Nybble
			iin_field_6 += (start[i] & 0xF0) >>> 4; // HI-Nybble
			iin_field_6 += (start[i++] & 0x0F); // LO-Nybble
			
			// OID numeric 4 part
			oid_field_4 += (start[i] & 0xF0) >>> 4; // HI-Nybble 
			oid_field_4 += (start[i++] & 0x0F); // LO-Nybble 
			oid_field_4 += (start[i] & 0xF0) >>> 4; // HI-Nybble 
			oid_field_4 += (start[i++] & 0x0F); // LO-Nybble 
			
			// ISSN numeric 7 part
			issn_field_7 += (start[i] & 0xF0) >>> 4; // HI-Nybble
			issn_field_7 += (start[i++] & 0x0F); // LO-Nybble
			issn_field_7 += (start[i] & 0xF0) >>> 4; // HI-Nybble
			issn_field_7 += (start[i++] & 0x0F); // LO-Nybble
			issn_field_7 += (start[i] & 0xF0) >>> 4; // HI-Nybble
			issn_field_7 += (start[i++] & 0x0F); // LO-Nybble
			// The seventh ISSN digit shares its byte with the check digit, so i advances only
			// after the low nybble is read.
			issn_field_7 += (start[i] & 0xF0) >>> 4; // HI-Nybble
			
			// ISRNCHECK numeric 1 part
			isrnCheck_field_1 += (start[i++] & 0x0F); // LO-Nybble in last place (4 bits)
			
			// Integer values
			fvc_field = ByteUtils.b2s(start[i++]);
			ksc_field = ByteUtils.b2s(start[i++]);
			kvc_field = ByteUtils.b2s(start[i++]);
			
			// Date: Get the 6 bit MSW, and setup.
			short msw = (short)((start[i++] << 8) & 0x00003F00);
			short lsw = (short)(start[i++] & 0x000000FF);
			// Only the low 6 bits of the first byte count, which gives 0 to 16383 days and fits a
			// short; bytes 0x01 0x2C give 0x012C = 300 days past the base date.
			short expiryDays = (short)(msw | lsw);
			
			this.expiryDate_field.add(Calendar.DATE, expiryDays);
			
			// Shorts (Bytes... etc)
			this.sectorSize_field = ByteUtils.b2s(start[i++]);
			this.numSectors_field = ByteUtils.b2s(start[i++]);
			this.numDirEntries_field = ByteUtils.b2s(start[i++]);
			this.sctLength_field = ByteUtils.b2s(start[i++]);
			
			// Check master certificate
			if (ByteUtils.isBitSet(header.getBitMap(), MASTER_CERT_REVOC_NUMBER_BIT_INDEX)) {
				// Copied from the 10 bytes after sctLength without moving i, because the CRC
				// position is computed from the header length instead.
				mcrn = new byte[10];
				
				// Populate 
				for (int x = 0; x < 10; x++) {
					mcrn[x] = start[i + x];
				}
			}
			
			// CRC is always in last place (2 bytes)
			i = offset + (header.getLength() * 4) - 2;
			// The header length counts 4-byte units, so a length of 8 makes a 32-byte shell with
			// the CRC at offset + 30 and offset + 31.
			crc = new byte[2];
			crc[0] = start[i++];
			// After this read, i equals offset + length * 4, so fullShell spans the whole shell
			// including the CRC.
			crc[1] = start[i++];
			
			// Set Full Shell
			fullShell = Arrays.copyOfRange(start, offset, i);
		}
		
		/**
		 * Package-private, so only code in this package can change the blocked state, which starts
		 * false.
		 */
		final void setBlocked(boolean blocked) {
			this.blocked = blocked;
		}

		public Calendar getExpiryDate() {
			return expiryDate_field;
		}

		public short getFVC() {
			return fvc_field;
		}

		/**
		 * Needs at least 18 digits (6 IIN, 4 OID, 7 ISSN, 1 check) and groups them 6-4-4-4; a
		 * shorter ISRN makes substring throw StringIndexOutOfBoundsException.
		 */
		public String getFormattedISRN() {
			String current = getISRN();
			
			String formatted = current.substring(0, 6);
			formatted += " ";
			formatted += current.substring(6, 10);
			formatted += " ";
			formatted += current.substring(10, 14);
			formatted += " ";
			formatted += current.substring(14, 18);
			
			return formatted;
		}

		/**
		 * Returns a copy, so callers cannot change the stored bytes.
		 */
		public byte[] getFullShell() {
			return fullShell.clone();
		}

		public String getFullShellString() {
			return ByteUtils.byteArrayToString(fullShell);
		}

		public Header getHeader() {
			return header;
		}

		public int getIIN() {
			return Integer.parseInt(iin_field_6);
		}

		public String getISRN() {
			return iin_field_6 + oid_field_4 + issn_field_7 + isrnCheck_field_1;
		}

		public int getISSN() {
			return Integer.parseInt(issn_field_7);
		}

		public byte getIsrnCheck() {
			return Byte.parseByte(isrnCheck_field_1);
		}

		public short getKSC() {
			return ksc_field;
		}

		public short getKVC() {
			return kvc_field;
		}
	
		public String getMCRN() {		
			return ByteUtils.byteArrayToString(mcrn);
		}

		public short getNumDirEntries() {
			return numDirEntries_field;
		}

		public short getNumSectors() {
			return numSectors_field;
		}

		public int getOID() {
			return Integer.parseInt(oid_field_4);
		}

		public short getSCTLength() {
			return sctLength_field;
		}

		public int getSectorSize() {
			return sectorSize_field;
		}

		public boolean isBlocked(){  
			return blocked;
		}

		/**
		 * Bit 0 of the header bitmap; toString prints "Full" or "Compact" from it.
		 */
		public boolean isFullShell() {
			return ByteUtils.isBitSet(header.getBitMap(), FULL_SHELL_BIT_INDEX);
		}

		public boolean isMCRNPresent() {
			return ByteUtils.isBitSet(header.getBitMap(), MASTER_CERT_REVOC_NUMBER_BIT_INDEX);
		}

		@Override
		public String toString() {
			
			StringBuilder builder = new StringBuilder();
			builder.append((isFullShell())? "Full" : "Compact").append("ITSOShell [header=");
			builder.append(header);
			builder.append(", ISRN=");
			builder.append(getFormattedISRN());
			builder.append(", FVC=");
			builder.append(fvc_field);
			builder.append(", KSC=");
			builder.append(ksc_field);
			builder.append(", KVC=");
			builder.append(kvc_field);
			builder.append(", ");
			
			// ITSOShellCMD4 sets the expiry date to null, so it is skipped here.
			if (expiryDate_field != null) {
				builder.append("expiry=");
				builder.append(CalendarUtils.getRTDSFormattedDateWithTime(expiryDate_field));
				builder.append(", ");
			}
			
			// Sector Size
			builder.append("memSectorSize=");
			builder.append(sectorSize_field);
			builder.append(", ");
			
			// Number of sectors
			builder.append("numSectors=");
			builder.append(numSectors_field);
			builder.append(", ");
			
			// Num Dir Entries
			builder.append("numDirEntries=");
			builder.append(numDirEntries_field);
			builder.append(", ");
			
			builder.append("sctLength=");
			builder.append(sctLength_field);
			builder.append(", ");
			
			// Replacement / Revocation
			if (mcrn != null) {
				// The MCRN, CRC and full shell sections print only when their array is non-null.
				builder.append("MCRN=0x");
				builder.append(ByteUtils.byteArrayToString(mcrn));
				builder.append(", ");
			}
			
			// Crc
			if (crc != null) {
				builder.append("CRC=0x");
				builder.append(ByteUtils.byteArrayToString(crc));
				builder.append(", ");
			}
			
			// Full shell
			if (fullShell != null) {
				builder.append("fullShell=0x");
				builder.append(ByteUtils.byteArrayToString(fullShell));
			}
			
			builder.append("]");
			return builder.toString();
		}

}
