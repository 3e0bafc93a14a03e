/*
 * Decodes one entitlement record from a byte array and renders it as text. The superclass
 * constructor is handed the record's start, and this constructor then moves a local cursor from
 * just past the header through fixed-width fields. Optional groups follow, each read only when its
 * bit in the header bitmap is set. The remaining bytes go to parseInstanceAndSeal. The getters
 * return the decoded values, and toString prints them behind the same presence tests, so parsing
 * and printing stay in step.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.HalfDayOfWeek;
import com.ixmeto.rtd.enabler.types.itso.Header;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOC1;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Type16 extends EntitlementIPE {

	private static final long serialVersionUID = 1L;

	/**
	 * Set to zero first, then overwritten by the single byte that follows the date of birth.
	 */
	private short language;

	/**
	 * Stays null when the date of birth is absent or cannot be parsed; callers must allow for
	 * null.
	 */
	private Calendar dateOfBirth;

	/**
	 * Second deposit amount, decoded from the same packed layout as the inherited deposit.
	 */
	private Amount shellDeposit;
	
	private String forename;
	
	private String surname;

	public Type16(IPEDirEntry directoryEntry, byte[] ipeData, int pos) {
		super(directoryEntry, ipeData, pos);
		language = 0;
		pos = pos + Header.HEADER_LEN;
		removeDate = ByteUtils.b2s(ipeData[pos++]);
		cpicc = ((ipeData[pos++] & 0xFF) << 8) | (ipeData[pos++] & 0xFF);
		idFlags = ByteUtils.b2s(ipeData[pos++]);
		// Bit 7 of this byte enables the rounding flags, and its low six bits are the passback
		// time; the cursor advances only after both reads.
		roundingFlagsEnabled = ByteUtils.isBitSet(ipeData[pos], 7);
		passbackTime = (byte) (ipeData[pos++] & 0x3F);
		try {
			// The four bytes become an eight-character string that is parsed with the yyyyMMdd
			// pattern.
			String dobString = ByteUtils.byteArrayToString(ipeData, pos, 4);
			pos += 4;
			// All-zero digits mean no date of birth, so dateOfBirth stays null. A string that
			// fails to parse also leaves it null; the exception is only printed.
			if (!(dobString.equals("00000000"))) {
				dateOfBirth = Calendar.getInstance();
				dateOfBirth.setTime(new SimpleDateFormat("yyyyMMdd").parse(dobString));
			}
		} catch (ParseException e) {
			dateOfBirth = null;
			e.printStackTrace();
		}
		language = ByteUtils.b2s(ipeData[pos++]);

		// Big-endian 32-bit holder ID; bytes 0x12 0x34 0x56 0x78 give 0x12345678, and a set top
		// bit makes the int negative.
		holderID = ((ipeData[pos++] & 0xFF) << 24) | ((ipeData[pos++] & 0xFF) << 16)
				| ((ipeData[pos++] & 0xFF) << 8) | (ipeData[pos++] & 0xFF);
		// The two high bits of the expiry byte double as rounding flags, which is why the day
		// count below masks with 0x3F; bytes 0xC1 0x02 give both flags true and 0x0102 = 258 days.
		if (roundingFlagsEnabled) {
			roundingFlag = ByteUtils.isBitSet(ipeData[pos], 7);
			roundingValueFlag = ByteUtils.isBitSet(ipeData[pos], 6);
		}
		entitlementExpDate = CalendarUtils
				.createITSODate(((ipeData[pos++] & 0x3F) << 8) | (ipeData[pos++] & 0xFF));
		// Each amount packs a 4-bit operation count above a 12-bit register value; bytes 0x31 0x2C
		// give count 3 and value 0x12C = 300.
		byte depositOpCount = (byte) ((ipeData[pos] & 0xF0) >> 4);
		short depositRegValue = (short) (((ipeData[pos++] & 0x0F) << 8) | (ipeData[pos++] & 0xFF));
		byte shellDepositOpCount = (byte) ((ipeData[pos] & 0xF0) >> 4);
		short shellDepositRegValue = (short) (((ipeData[pos++] & 0x0F) << 8) | (ipeData[pos++] & 0xFF));
		// One byte holds both currency codes, with the deposit's in the high nibble and the shell
		// deposit's in the low nibble.
		byte depositCurrencyCode = (byte) ((ipeData[pos] & 0xF0) >> 4);
		byte shellDepositCurrencyCode = (byte) (ipeData[pos++] & 0x0F);
		short depositPaymentMethod = (short) ((ipeData[pos++] << 8) | (ipeData[pos++] & 0xFF));
		short shellDepositPaymentMethod = (short) ((ipeData[pos++] << 8) | (ipeData[pos++] & 0xFF));
		shellDeposit = new Amount(shellDepositOpCount, shellDepositRegValue, shellDepositCurrencyCode,
				shellDepositPaymentMethod);
		deposit = new Amount(depositOpCount, depositRegValue, depositCurrencyCode, depositPaymentMethod);
		// The code byte is used as an enum ordinal, so a value at or beyond the number of
		// constants throws ArrayIndexOutOfBoundsException.
		entitlementCode = ITSOCodeResolver.EntitlementTypeCode.values()[ByteUtils.b2s(ipeData[pos++])];
		concClass = ITSOCodeResolver.ProfileCodeIOP.values()[ByteUtils.b2s(ipeData[pos++])];
		// Optional groups must be read in this order because each one moves the cursor only when
		// its header bit is set.
		if (isSecondaryHolderIDPresent()) {
			secondaryHolderID = ((ipeData[pos++] & 0xFF) << 24) | ((ipeData[pos++] & 0xFF) << 16)
					| ((ipeData[pos++] & 0xFF) << 8) | (ipeData[pos++] & 0xFF);
		}
		if (isNamePresent()) {
			// Each name is a one-byte length followed by that many bytes, decoded with the
			// platform default charset.
			short fnameLen = ByteUtils.b2s(ipeData[pos++]);
			forename = new String(ipeData, pos, fnameLen);
			pos += fnameLen;
			short lnameLen = ByteUtils.b2s(ipeData[pos++]);
			surname = new String(ipeData, pos, lnameLen);
			pos += lnameLen;
		}
		if(isHalfDayOfWeekPresent()) {
			int halfDOW = ((ipeData[pos++] & 0xFF) << 8) | (ipeData[pos++] & 0xFF);
			halfDayOfWeek = new HalfDayOfWeek(halfDOW);
			// The LOC1 object reports its own encoded length, and that length is used to step past
			// it.
			validAtOrFrom = new LOC1(pos, ipeData);
			pos += validAtOrFrom.getFullLOC1().length;
		}
		if(isValidToPresent()) {
			validTo = new LOC1(pos, ipeData);
			pos += validTo.getFullLOC1().length;			
		}
		// The cursor now points at the first byte after the last optional group that was present.
		parseInstanceAndSeal(ipeData, pos);
	}

	public Calendar getDateOfBirth() {
		return dateOfBirth;
	}

	public String getForename() {
		return forename;
	}

	public short getLanguage() {
		return language;
	}

	public Amount getShellDeposit() {
		return shellDeposit;
	}

	public String getSurname() {
		return surname;
	}

	@Override
	public boolean isHalfDayOfWeekPresent() {
		// Header bitmap bit 3; bit 2 below marks the names and bit 4 marks the valid-to location.
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 3);
	}

	public boolean isNamePresent() {
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 2);
	}

	public boolean isValidToPresent() {
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 4);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(", removeDate=");
		sb.append(removeDate);
		sb.append(", concPassIssuerCostCentre=");
		sb.append(cpicc);
		sb.append(", isPersonalised=");
		sb.append(isPersonalised());
		sb.append(", gender=");
		sb.append(getGender());
		sb.append(", isURIPresent=");
		sb.append(isURIPresent());
		sb.append(", isCompanionAllowed=");
		sb.append(isCompanionAllowed());
		sb.append(", printTicket=");
		sb.append(getPrintTicket());
		sb.append(", isDepositRefundable=");
		sb.append(isDepositRefundable());
		sb.append(", isShellDepRefundable=");
		sb.append(isShellDepRefundable());
		sb.append(", passbackTime=");
		sb.append(passbackTime);
		sb.append(", dob=");
		sb.append(dateOfBirth);
		sb.append(", language=");
		sb.append(language);
		sb.append(", holderID=0x");
		sb.append(Integer.toHexString(holderID));
		// The rounding flags are printed only when enabled, because otherwise they were never read
		// from the data.
		if(roundingFlagsEnabled) {
			sb.append(", roundingFlag=");
			sb.append(roundingFlag);
			sb.append(", roundingValueFlag=");
			sb.append(roundingValueFlag);
		}
		sb.append(", entitlementExpDate=");
		sb.append(CalendarUtils.getRTDSFormattedDateWithTime(entitlementExpDate));
		sb.append(", deposit=");
		sb.append(deposit);
		sb.append(", shellDeposit=");
		sb.append(shellDeposit);
		sb.append(", entitlementCode=");
		sb.append(entitlementCode);
		sb.append(", concClass=");
		sb.append(concClass);
		if (isSecondaryHolderIDPresent()) {
			sb.append(", secondaryHolderID=0x");
			sb.append(Integer.toHexString(secondaryHolderID));
		}
		if (isNamePresent()) {
			sb.append(", name=");
			sb.append(forename);
			sb.append(" ");
			sb.append(surname);
		}
		if (isHalfDayOfWeekPresent()) {
			sb.append(", halfDayOfWeekMap=");
			sb.append(halfDayOfWeek);
		}
		if (isValidAtOrFromPresent()) {
			sb.append(", validAtOrFrom=");
			sb.append(validAtOrFrom);
		}
		if (isValidToPresent()) {
			sb.append(", validTo=");
			sb.append(validTo);
		}
		if (isIINPresent()) {
			sb.append(", IIN=");
			sb.append(iin);
		}
		sb.append(", instanceID=");
		sb.append(ipeInstanceID);
		sb.append(", seal=0x");
		sb.append(ByteUtils.byteArrayToString(seal));
		sb.append(", VRDGs=");
		sb.append(getVRDGs());
		sb.append("]");
		return sb.toString();
	}
}
