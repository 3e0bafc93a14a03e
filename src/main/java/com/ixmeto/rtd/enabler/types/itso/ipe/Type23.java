package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.Header;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOC1;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRType23;

import java.util.Calendar;

/**
 * Type 23 IPE, parsed from a fixed sequence of bytes followed by optional blocks chosen by the
 * header bitmap and format revision.
 */
public class Type23 extends IPE {
	private static final int FIELD_SIZE = 4;

	private static final long serialVersionUID = 1L;

	private short removeDate;
	private int productRetailer;
	/**
	 * Used, Print Ticket and Print Receipt flags
	 */
	private short flags;
	/**
	 * Pass back time (6 bits)
	 */
	private byte passbackTime;
	private Calendar issueDate;
	/**
	 * Validity code (5 bits)
	 */
	private byte validityCode;
	//11 bits
	private short expiryTime;
	private ITSOCodeResolver.AccomodationClassCode classCode;
	private short numAdults;
	private short numChildren;
	private short numConcession;
	private Amount amountPaid;
	private String photocardNumber;
	private short promotionCode;
	private int concPassIssuerCostCentre;
	
	private byte mode;
	private short maxTransfers;
	private short timeLimit;
	private Amount valRideJourney;
	private String routeCode;
	private LOC1 origin;
	private LOC1 destination;

	Type23(IPEDirEntry dirEntry, byte[] soData, int offset) {
		super(dirEntry, soData, 0);
		// Parsing starts at byte 2 of soData, just past the IPE header, so the offset argument
		// does not move the start point.
		int i = Header.HEADER_LEN;//IPE header offset adjust
		removeDate = ByteUtils.b2s(soData[i++]);
		productRetailer = ((soData[i++] & 0xFF) << 8 | (0xFF & soData[i++]));
		flags = ByteUtils.b2s(soData[i++]);// used + print ticket + print
											// receipt
		passbackTime = (byte) (soData[i++] & 0x3F);
		// The top 2 bits of the first byte are masked off, so the value passed to createITSODate
		// is a 14-bit value of at most 0x3FFF.
		issueDate = CalendarUtils
				.createITSODate((soData[i++] & 0x3F) << 8 | 0xFF & soData[i++]);
		// One byte holds two fields: the top 5 bits are the validity code and the low 3 bits are
		// the high bits of the 11-bit expiry time. For example, bytes 0x1B 0x2C give validityCode
		// 3 and expiryTime (0x3 << 8) | 0x2C = 812.
		validityCode = (byte) ((soData[i] & 0xF8) >>> 3);
		expiryTime = (short) ((soData[i++] & 0x7) << 8 | 0xFF & soData[i++]);
		// Only the low 3 bits index the enum. A value of 0 to 7 that is beyond the number of enum
		// constants throws ArrayIndexOutOfBoundsException.
		classCode = ITSOCodeResolver.AccomodationClassCode
				.values()[(soData[i++] & 0xFF) & 0x07];
		numAdults = ByteUtils.b2s(soData[i++]);
		numChildren = ByteUtils.b2s(soData[i++]);
		numConcession = ByteUtils.b2s(soData[i++]);
		int amountPaidIntegerField;
		byte digits = 0;
		digits |= (byte) (soData[i++] & 0xF);
		// Format revision 2 stores the integer part of the amount in 4 bytes and other revisions
		// in 2 bytes. In both cases the last byte is OR'd in on the following statement.
		switch (super.getHeader().getFormatRevision()) {
		case 2:
			amountPaidIntegerField = ((soData[i++] << 24)
					| ((0xFF & soData[i++]) << 16) | (0xFF & soData[i++]) << 8);
			break;
		default:
			amountPaidIntegerField = soData[i++] << 8;
			break;
		}
		amountPaidIntegerField |= 0xFF & soData[i++];
		byte currencyCode = 0;
		// The high nibble is the currency code and the low nibble begins the 12-bit short field,
		// so i is advanced only on the next line.
		currencyCode |= (soData[i] & 0xF0) >>> 4;
		short amountPaidShortField = (short) (((soData[i++] & 0xF) << 8) | (0xFF & soData[i++]));
		// The Amount is built only after all four components are read, because the currency nibble
		// and the short field share a byte.
		amountPaid = new Amount(currencyCode, amountPaidShortField, digits,
				amountPaidIntegerField);
		photocardNumber = ByteUtils.byteArrayToString(soData, i, FIELD_SIZE);
		i += FIELD_SIZE;
		promotionCode = ByteUtils.b2s(soData[i++]);
		concPassIssuerCostCentre = ((soData[i++] & 0xFF) << 8
				| (0xFF & soData[i++]));
		// The optional blocks must be read in this order: additional fields, route code, origin,
		// then destination. Each block moves i forward, so reordering them or skipping a present
		// one shifts every later field.
		if (getAreAdditionalFieldsPresent()) {
			mode = (byte) (soData[i++] & 0xF);
			maxTransfers = ByteUtils.b2s(soData[i++]);
			timeLimit = ByteUtils.b2s(soData[i++]);
			// This reuses the local variable from amountPaid. Its value has already been copied
			// into amountPaid, so overwriting it here is harmless.
			amountPaidIntegerField = soData[i++] << 8;
			amountPaidIntegerField |= 0xFF & soData[i++];
			digits = (byte) (0xF & soData[i++]);
			valRideJourney = new Amount((byte) 0, (short) 0, digits,
					(short) amountPaidIntegerField);
		}
		if (isRouteCodePresent()) {
			routeCode = ByteUtils.byteArrayToString(soData, i, 5);
			i += 5;
		}
		// LOC1 is variable length, so i advances by the length of the parsed location rather than
		// by a fixed size.
		if (isOriginPresent()) {
			origin = new LOC1(i, soData);
			i += origin.getFullLOC1().length;
		}
		if (isDestinationPresent()) {
			destination = new LOC1(i, soData);
			i += destination.getFullLOC1().length;
		}

		// i must point just past the last optional field, because the instance and seal are read
		// from that position.
		parseInstanceAndSeal(soData, i);
	}

	/**
	 * Gets the amount paid.
	 * @return the amount paid
	 */
	public Amount getAmountPaid() {
		return amountPaid;
	}

	/**
	 * Are additional fields present?
	 * @return true, when to read this block
	 */
	public boolean getAreAdditionalFieldsPresent() {
		// Bit 3 of the header bitmap controls the block of mode, transfers, time limit and value
		// ride fields.
		return ByteUtils.isBitSet(super.getHeader().getBitMap(),3);
	}
	
	/**
	 * Get concession pass issuer cost centre
	 * @return the concession pass issuer cost centre
	 */
	public int getCPICC() {
		return concPassIssuerCostCentre;
	}

	/**
	 * Class code
	 */
	public ITSOCodeResolver.AccomodationClassCode getClassCode() {
		return classCode;
	}

	public LOC1 getDestination() {
		return destination;
	}

	/**
	 * Minutes from midnight when Top-up/Pass/Stored Ride expires.
	 * @return the expiry time
	 */
	public short getExpiryTime() {
		return expiryTime;
	}

	/**
	 * Flags holding the used, print ticket and print receipt bits
	 */
	public short getFlags() {
		return flags;
	}

	public Calendar getIssueDate() {
		return issueDate;
	}

	/**
	 * Maximum number of transfers
	 * @return the maximum number of transfers
	 */
	public short getMaxTransfers() {
		return maxTransfers;
	}

	/**
	 * Get payment mode
	 * @return the mode
	 */
	public byte getMode() {
		return mode;
	}

	/**
	 * get newest VR
	 */
	@Override
	public VRType23 getNewestVR() {
		return (VRType23) super.getNewestVR();
	}

	/**
	 * Get number of adults.
	 * @return the number of adults
	 */
	public short getNumAdults() {
		return numAdults;
	}

	/**
	 * Get number of children.
	 * @return the number of children
	 */
	public short getNumChildren() {
		return numChildren;
	}

	/**
	 * Number of concessionary travellers.
	 * @return the number of concessionary travellers
	 */
	public short getNumConcession() {
		return numConcession;
	}

	public LOC1 getOrigin() {
		return origin;
	}

	/**
	 * Get pass back time
	 * @return the 6 bit pass back time
	 */
	public byte getPassbackTime() {
		return passbackTime;
	}

	/**
	 * @return Photocard Number as String
	 */
	public String getPhotocardNumber() {
		return photocardNumber;
	}

	/**
	 * Print Receipt flag
	 * @return true, when a receipt should be printed
	 */
	public boolean getPrintReceipt() {
		return ByteUtils.isBitSet(flags,6);
	}

	/**
	 * Print Ticket flag
	 * @return true, when a ticket should be printed
	 */
	public boolean getPrintTicket() {
		return ByteUtils.isBitSet(flags,5);
	}

	/**
	 * @return Product Retailer
	 */
	public int getProductRetailer() {
		return productRetailer;
	}

	/**
	 * The promotion code
	 * @return the promotion code
	 */
	public short getPromotionCode() {
		return promotionCode;
	}

	/**
	 * Remove Date.
	 * @return the remove date
	 */
	public short getRemoveDate() {
		return removeDate;
	}

	/**
	 * @return Route Code as String
	 */
	public String getRouteCode() {
		return routeCode;
	}

	/**
	 * Time limit
	 * @return the time limit
	 */
	public short getTimeLimit() {
		return timeLimit;
	}

	/**
	 * Value ride remaining journey value or journey number (depending on mode)
	 * @return the value ride journey amount
	 */
	public Amount getValRideJourney() {
		return valRideJourney;
	}

	/**
	 * Get validity code
	 * 
	 * @return the validity code
	 */
	public byte getValidityCode() {
		return validityCode;
	}

	/**
	 * @return true, when ITT has a Destination Location
	 */
	public boolean isDestinationPresent() {
		return ByteUtils.isBitSet(super.getHeader().getBitMap(),1);
	}

	/**
	 * @return true, when ITT has an Origin Location
	 */
	public boolean isOriginPresent(){
		// In revision 2 the origin has no bitmap bit of its own. It is present exactly when the
		// destination bit (bit 1) is set, so origin and destination always appear together.
		switch (super.getHeader().getFormatRevision()) {
		case 2:
			return isDestinationPresent();
		default:
			break;
		}
		return ByteUtils.isBitSet(super.getHeader().getBitMap(),2);
	}
	
	/**
	 * @return true, when a route code is present
	 */
	public boolean isRouteCodePresent(){
		// A route code exists only in revision 2 and only when the destination bit is set. In that
		// case it is read before the origin and destination.
		switch (super.getHeader().getFormatRevision()) {
		case 2:
			return isDestinationPresent();
		default:
			break;
		}
		return false;
	}
	
	/**
	 * Get: Has ticket already been used?
	 * @return true, when the used flag is set
	 */
	public boolean isUsed() {
		return ByteUtils.isBitSet(flags,1);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(super.toString());
		builder.append(", removeDate=").append(removeDate);
		builder.append(", productRetailer=").append(productRetailer);
		builder.append(", isUsed=").append(isUsed());
		builder.append(", printTicket=").append(getPrintTicket());
		builder.append(", printReceipt=").append(getPrintReceipt());
		builder.append(", passbackTime=").append(passbackTime);
		builder.append(", issueDate=").append(
				CalendarUtils.getRTDSFormattedDateWithTime(issueDate));
		builder.append(", validityCode=0x").append(
				Integer.toHexString(validityCode));
		builder.append(", expiryTime=").append(expiryTime);
		// Minutes from midnight
		Calendar expiryDateTime = CalendarUtils.createITSOBaseDate();
		// Clearing first leaves no stale fields, so setTime followed by set gives the dir entry
		// date with hours and minutes taken from expiryTime.
		expiryDateTime.clear();
		// YYMMDD of expiry of dir entry
		expiryDateTime.setTime(super.getDirEntry().getExpiryDate().getTime());
		// Minutes from midnight are split into hours and minutes. For example, 812 becomes 13:32.
		expiryDateTime.set(Calendar.HOUR_OF_DAY, expiryTime / 60);
		expiryDateTime.set(Calendar.MINUTE, expiryTime % 60);
		// YYMMDDhhmm
		builder.append(", ExpiryDateWithTime=").append(
				CalendarUtils.getRTDSFormattedDateWithTime(expiryDateTime));
		builder.append(", classCode=").append(classCode);
		builder.append(", adults=").append(numAdults);
		builder.append(", children=").append(numChildren);
		builder.append(", concession=").append(numConcession);
		builder.append(", amountPaid=").append(amountPaid);
		builder.append(", photocardNumber=0x").append(photocardNumber);
		builder.append(", promotionCode=0x").append(
				Integer.toHexString(promotionCode));
		builder.append(", concPassIssuerCostCentre=").append(
				concPassIssuerCostCentre);
		// When the additional fields bit is clear, mode, maxTransfers and timeLimit stay 0 and
		// valRideJourney stays null.
		builder.append(", mode=").append(mode);
		builder.append(", maxTransfers=").append(maxTransfers);
		builder.append(", timeLimit=").append(timeLimit);
		builder.append(", valRideJourney=").append(valRideJourney);
		if (this.isRouteCodePresent()) {
			builder.append(", routeCode=0x").append(routeCode);
		}
		if (this.isOriginPresent()) {
			builder.append(", origin=").append(origin);
		}
		if (this.isDestinationPresent()) {
			builder.append(", destination=").append(destination);
		}
		if (this.isIINPresent()) {
			builder.append(", IIN=").append(iin);
		}
		return builder
				.append(", instanceID=")
				.append(ipeInstanceID)
				.append(", seal=0x")
				.append(ByteUtils.byteArrayToString(seal))
				.append(", VRDGs=")
				.append(this.getVRDGs())
				.append("]").toString();
	}
}
