/*
 * Decodes a record whose fields sit at fixed byte offsets into removal date, retailer, flag bits,
 * top-up settings, a start date and a deposit amount, followed by the instance and seal. Getters
 * return the decoded values and toString prints them, showing money fields as currency.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRType2;
import com.ixmeto.rtd.enabler.types.itso.vrdg.ValueRecord;

import java.text.NumberFormat;
import java.util.Calendar;

public class Type2 extends IPE {
	
	private static final long serialVersionUID = 1L;
	private short removeDate;
	private int productRetailer;
	private short flags;
	private int threshold;
	private int topUpAmount;
	private int maxValue2;
	private int maxNegativeAmount; 
	private Amount deposit;
	private Calendar startDateAutoTopUp;
	
	Type2(IPEDirEntry directoryEntry, byte[] ipeData, int pos) {
		// All offsets below are absolute indexes into ipeData, counted from its first byte.
		super(directoryEntry, ipeData, 0);
		flags = 0;
		maxNegativeAmount = 0;
		removeDate = ByteUtils.b2s(ipeData[2]);
		productRetailer = ((ipeData[3] & 0xFF) << 8) | (ipeData[4] & 0xFF);
		flags = ByteUtils.b2s(ipeData[5]);
		threshold = ((ipeData[6] & 0xFF) << 8) | (ipeData[7] & 0xFF);
		topUpAmount = ((ipeData[8] & 0xFF) << 8) | (ipeData[9] & 0xFF);
		maxValue2 = ((ipeData[10] & 0xFF) << 8) | (ipeData[11] & 0xFF);
		maxNegativeAmount = ((ipeData[12] & 0xFF) << 8) | (ipeData[13] & 0xFF);
		// The high byte is left unmasked, but the cast to short keeps only the low 16 bits, so the
		// result matches a masked read.
		short depositMethod = (short) ((ipeData[14] << 8) | (ipeData[15] & 0xFF));
		int startDateField = ((ipeData[16] & 0xFF) << 8) | (ipeData[17] & 0xFF);
		// The top 14 bits hold the day count and the low two bits are dropped; bytes 0x01 0x08
		// give 264 >>> 2 = 66.
		int startDateDays = startDateField >>> 2;
		startDateAutoTopUp = CalendarUtils.createITSODate(startDateDays);
		byte opCount = (byte) (ipeData[19] & 0x0F);		
		// Byte 20 carries the currency code in its high nibble and the upper bits of a 12-bit
		// value in its low nibble; bytes 0x21 0xF4 give currency 2 and value 0x1F4 = 500.
		byte currencyCode = (byte) ((ipeData[20] & 0xF0) >>> 4);		
		short rvc = (short) (((ipeData[20] & 0x0F) << 8) | (ipeData[21] & 0xFF));
		deposit = new Amount(opCount, rvc, currencyCode, depositMethod);		
		// The instance ID and seal start at offset 22, directly after the deposit.
		parseInstanceAndSeal(ipeData, 22);
	}

	public Amount getDeposit() {
		return deposit;
	}

	public short getFlags() {
		return flags;
	}

	public int getMaxNegativeAmount() {
		return maxNegativeAmount;
	}

	public int getMaxValue2() {
		return maxValue2;
	}

	public VRType2 getNewestVR_2() {
		// The cast throws ClassCastException if the newest value record is not a VRType2.
		return (VRType2)super.getNewestVR();
	}

	@Override
	public ValueRecord getNewestVR() {
		// Calls the typed getter, which reaches the superclass method through super and so does
		// not recurse back here.
		return getNewestVR_2();
	}

	public boolean getPrintReceipt() {
		// Bit 6 of the flags byte, while bit 5 below gives the print-ticket setting.
		return ByteUtils.isBitSet(flags, 6);
	}

	public boolean getPrintTicket() {
		return ByteUtils.isBitSet(flags, 5);
	}

	public int getProductRetailer() {
		return productRetailer;
	}

	public short getRemoveDate() {
		return removeDate;
	}

	public Calendar getStartDateAutoTopUp() {
		return startDateAutoTopUp;
	}

	public int getThreshold() {
		return threshold;
	}

	public int getTopUpAmount() {
		return topUpAmount;
	}	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(", removeDate=");
		sb.append(removeDate);
		sb.append(", productRetailer=");
		sb.append(productRetailer);
		sb.append(", printTicket=");
		sb.append(getPrintTicket());
		sb.append(", printReceipt=");
		sb.append(getPrintReceipt());
		sb.append(", threshold=");
		sb.append(threshold);
		sb.append(", topUpAmount=");
		// Amounts are stored in hundredths and formatted in the default locale's currency, so 1250
		// prints as 12.50.
		sb.append(NumberFormat.getCurrencyInstance().format(topUpAmount / 100.0));
		sb.append(", maxValue2=");
		sb.append(NumberFormat.getCurrencyInstance().format(maxValue2 / 100.0));
		sb.append(", maxNegativeAmount=");
		sb.append(NumberFormat.getCurrencyInstance().format(maxNegativeAmount / 100.0));
		sb.append(", deposit=");
		sb.append(deposit);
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
