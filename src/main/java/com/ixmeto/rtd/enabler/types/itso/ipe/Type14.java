/*
 * Decodes a type 14 entitlement from one contiguous byte array. The superclass constructor parses
 * the header from the start of the array, and this constructor then reads each following field in
 * a fixed order, advancing a single offset. Header bitmap bits 2 and 3 decide whether the optional
 * location fields are present, so the offset reached depends on them. The parse ends by handing
 * that offset to parseInstanceAndSeal for the IIN, instance ID and seal.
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

/** 
 * Type 14 entitlement IPE
 */
public class Type14 extends EntitlementIPE {
	/** Serial version UID for Java Serialisability */
	private static final long serialVersionUID = 1;

	/**
	 * @param dirEntry IPE Directory Entry for this IPE
	 * @param bytes IPE bytes
	 * @param currentOffset not used; parsing always starts at the beginning
	 * of bytes
	 */
	Type14(final IPEDirEntry dirEntry, final byte[] bytes, 
			int currentOffset) {
		// The header is always read from index 0, so the currentOffset argument is ignored.
		super(dirEntry, bytes, 0);
	
		/* Fields always start after the first two bytes */
		currentOffset = Header.HEADER_LEN;

		removeDate = ByteUtils.b2s(bytes[currentOffset++]);

		// Big-endian 16-bit value; for example, bytes 0x01 0x2C give 300.
		this.cpicc = ((bytes[currentOffset++] & 0xFF) << 8)
			| (bytes[currentOffset++] & 0xFF);

		this.idFlags = ByteUtils.b2s(bytes[currentOffset++]);

		// The offset is not advanced here because bit 7 of this byte is a flag and its low six
		// bits hold passbackTime.
		roundingFlagsEnabled = ByteUtils.isBitSet(bytes[currentOffset], 7);
		
		this.passbackTime = (byte) (bytes[currentOffset++] & 0x3F);	
		
		// Big-endian 32-bit value; a top byte of 0x80 or more makes it negative, which toString
		// prints in hex.
		this.holderID = ((bytes[currentOffset++] & 0xFF) << 24)
			| ((bytes[currentOffset++] & 0xFF) << 16)
			| ((bytes[currentOffset++] & 0xFF) << 8)
			| (bytes[currentOffset++] & 0xFF);
		
		// These flags are the top two bits of the first expiry-date byte, and the offset is not
		// advanced; the 0x3F mask below keeps them out of the date.
		if (roundingFlagsEnabled) {
			roundingFlag = ByteUtils.isBitSet(bytes[currentOffset], 7);
			roundingValueFlag = ByteUtils.isBitSet(bytes[currentOffset], 6);
		}
		
		entitlementExpDate = CalendarUtils.createITSODate(
			((bytes[currentOffset++] & 0x3F) << 8)
			| (bytes[currentOffset++] & 0xFF));
		
		// Currency is the low nibble of one byte, and the payment method is the high nibble of the
		// next. That next byte's low nibble starts the 12-bit barrier deposit; for example, 0x25
		// 0x3C gives method 2 and deposit 0x53C (1340).
		final byte depositCurrencyCode = (byte)
			(bytes[currentOffset++] & 0x0F);
		final byte depositPaymentMethod = (byte) 
			((bytes[currentOffset] & 0xF0) >> 4);
		
		final short barrierDeposit = (short) (((bytes[currentOffset++] & 0x0F) 
				<< 8) | (bytes[currentOffset++] & 0xFF));
		
		// Casting to short makes values of 0x8000 or more negative.
		final short taxOnDeposit = (short) (((bytes[currentOffset++] & 0xFF) 
				<< 8) | (bytes[currentOffset++] & 0xFF));
		
		deposit = new Amount(depositPaymentMethod, barrierDeposit, 
			depositCurrencyCode, taxOnDeposit);

		// The byte is used as an enum ordinal; a value past the last constant throws an
		// IndexOutOfBoundsException, which getInstance turns into a CorruptIPE.
		this.entitlementCode = ITSOCodeResolver.EntitlementTypeCode
				.values()[ByteUtils.b2s(bytes[currentOffset++])
				];
		
		this.concClass = ITSOCodeResolver.ProfileCodeIOP
			.values()[ByteUtils.b2s(bytes[currentOffset++])];
		
		if (isSecondaryHolderIDPresent()) {
			this.secondaryHolderID = ((bytes[currentOffset++] & 0xFF) << 24) 
				| ((bytes[currentOffset++] & 0xFF) << 16)
				| ((bytes[currentOffset++] & 0xFF) << 8)
				| (bytes[currentOffset++] & 0xFF);							
		}
		 
		// Half-day-of-week and validAtOrFrom both depend on bitmap bit 2; the LOC1 length is
		// variable, so the offset advances by its parsed size.
		if (isHalfDayOfWeekPresent()) {
			halfDayOfWeek = new HalfDayOfWeek(((bytes[currentOffset++] & 0xFF) << 8) |
			(bytes[currentOffset++] & 0xFF));
				
			validAtOrFrom = new LOC1(currentOffset, bytes);
		
			currentOffset += validAtOrFrom.getFullLOC1().length;
		}
		
		if (isValidToPresent()) {
			validTo = new LOC1(currentOffset, bytes);
			
			currentOffset += validTo.getFullLOC1().length;
		}

		// This must come last, because its padding skip is measured from the offset reached here.
		parseInstanceAndSeal(bytes, currentOffset);
	}
	
	@Override
	public boolean isHalfDayOfWeekPresent() {
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 2); 
	}
	
	/**
	 * @return true if "valid to" date is specified
	 */
	public boolean isValidToPresent() {
		return
				ByteUtils.isBitSet(super.getHeader().getBitMap(), 3);
	}
	
	@Override
	public String toString() {
		// The superclass string has no closing bracket, which is appended at the end.
		StringBuilder sb = new StringBuilder(super.toString());
	
		sb.append(", removeDate=");
		sb.append(removeDate);
		sb.append(", cpcc=");
		sb.append(cpicc);
		sb.append("isPersonalised=");
		sb.append(isPersonalised());
		sb.append("gender=");
		sb.append(getGender());
		sb.append("isURIPresent=");
		sb.append(isURIPresent());
		sb.append("isCompanionAllowed=");
		sb.append(isCompanionAllowed());
		sb.append("printTicket=");
		sb.append(getPrintTicket());
		sb.append("isDepositRefundable=");
		sb.append(isDepositRefundable());
		sb.append("isShellDepRefundable=");
		sb.append(isShellDepRefundable());
		sb.append(", passbackTime=");
		sb.append(passbackTime);
		sb.append(", holderID=0x");
		sb.append(Integer.toHexString(holderID));
		
		if (roundingFlagsEnabled) {
			sb.append(", roundingFlag=");
			sb.append(roundingFlag);
			sb.append(", roundingValueFlag=");
			sb.append(roundingValueFlag);
		}
		
		sb.append(", entitlementExpDate=");
		sb.append(CalendarUtils.getRTDSFormattedDateWithTime(entitlementExpDate));
		sb.append(", deposit=");
		sb.append(deposit);
		sb.append(", entitlementCode=");
		sb.append(entitlementCode);
		sb.append(", concClass=");
		sb.append(concClass);
		
		if (isSecondaryHolderIDPresent()) {
			sb.append(", secondaryHolderID=0x");
			sb.append(Integer.toHexString(secondaryHolderID));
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
