package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.DayOfWeek;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOC1;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRType24;
import com.ixmeto.rtd.enabler.types.itso.vrdg.ValueRecord;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Represents an ITSO Type-24 IPE entry
 *
 */
public class Type24 extends IPE {

	private static final long serialVersionUID = 1L;

	/**
	 * The number of bits that make up field A
	 */
	private static final int FLAG_WIDTH_A = 4;
	/**
	 * The number of bits that make up field B
	 */
	private static final int FLAG_WIDTH_B = 3;
	
	/**
	 * The number of bits that make up field C
	 */
	private static final int FLAG_WIDTH_C = 2;
	
	/**
	 * The number of bits that make up field D
	 */
	private static final int FLAG_WIDTH_D = 4;
	
	/**
	 * The number of bits that make up field E
	 */
	private static final int FLAG_WIDTH_E = 2;
	
	/**
	 * Represents the Removed Date (B2) parameter
	 */
	private short removeDate = 0;

	/**
	 * Product Retailer (B3-B4)
	 */
	private int productRetailer = 0;

	/**
	 * Product specific flags, read from B5 and the upper 4 bits of B6
	 */
	private int flags = 0;

	/**
	 * A number identifying the product to be unique within a Retailer (lower 4 bits of B6).
	 */
	private byte productTypeEncoding = 0x00;

	/**
	 * Ticket Number (B7-B10): 
	 * <p>
	 * Data that identifies this <i>instance</i> of the ticket.
	 */
	private String ticketNum = "";

	/**
	 * Number of Associated IPE Instance References (B11 bits 8 & 7)
	 */
	private byte numAssociatedIPEs = 0x00;

	/**
	 * Number of Discounts (B11 bits 6 & 5)
	 */
	private byte numDiscounts = 0x00;

	/**
	 * Number of Supplements (B11 bits 4 & 3)
	 */
	private byte numSupplements;
	
	/**
	 * Number of Travel Transfer Types (B11 bits 2 & 1)
	 */
	private byte numTransferTypes = 0x00;

	/**
	 * Number of Interchanges (B12 bit 8 - 6)
	 */
	private byte numInterchanges = 0x00;

	/**
	 * Number of Restriction Time Bands (B12 bit 5 - 3)
	 */
	private byte numRestrictionTimeBands = 0x00;

	/**
	 * Number of Vehicle Specific Restrictions (B12 bits 2 - 1 & B13 bit 8)
	 */
	private byte numVehicleSpecificRestrictions = 0x00;

	/**
	 * Number of Routing Points (B13 bit 7 - 5)
	 */
	private byte numRoutingPoints;

	/**
	 * Class Code (B13 bit 4 - 2)
	 */
	private ITSOCodeResolver.AccomodationClassCode classCode;

	/**
	 * Auto-Renew Time After Expiry (B13 bit 1, B14 bits 8 - 4)
	 */
	private byte autoRenewTimeAfterExpiry;

	/**
	 * Number of Journeys Sold (B14 bits 3 - 1, B15 bits 8 - 3)
	 */
	private short numJourneysSold;

	/**
	 * Validity Period on Outward Portion (B15 bits 2 - 1, B16 bits 8 - 2)
	 */
	private short outPeriodValidity;

	/**
	 * Validity Period on Return Portion (B16 bit 1, B17 bits 8 - 1)
	 */
	private short rtnPeriodValidity;

	/**
	 * Retailer specific ticket features or indicators
	 */
	private String operatorSpecificity = "";

	/**
	 * Fare Type
	 * <p> This parameter specifies the ticket type.
	 */
	private String faresTypeOfTicket = "";

	/**
	 * Number of Adults (B23)
	 */
	private short numAdults;

	/**
	 * Number of Children (B24)
	 */
	private short numChildren;

	/**
	 * Number of Concessions (B25)
	 */
	private short numConcession;

	/**
	 * Identification/ Document/ Validation Reference (B26 - B29)
	 */
	private String idDocRef = "";

	/**
	 * Origin (B30+)
	 */
	private LOC1 origin = null;

	/**
	 * Destination
	 */
	private LOC1 destination = null;

	/**
	 * Alternative origin
	 */
	private LOC1 altOrigin = null;

	/**
	 * Alternative destination
	 */
	private LOC1 altDestination = null;

	/**
	 * The route from Origin to Destination
	 */
	private String routeCode = "";

	/**
	 * The date and time from which the Outward Portion is valid
	 */
	private Calendar outPortionValidFrom = null;

	/**
	 * The date and time from which the Return Portion is valid
	 */
	private Calendar rtnPortionValidFrom = null;

	/**
	 * Restriction code
	 */
	private String restrictionCode = "";

	/**
	 * Days of Validity
	 */
	private DayOfWeek daysTravelPermitted = null;

	/**
	 * Days on which restrictions apply
	 */
	private DayOfWeek daysRestrictionApplies = null;

	/**
	 * Amount Paid - the upper 4 bits of the first byte hold the currency code, the lower 4 bits the
	 * amount code, followed by a 4 byte amount.
	 */
	private Amount amountPaid = null;

	/**
	 * Vendor Location (based on LOC1 parameter)
	 */
	private LOC1 vendorLocation = null;

	/**
	 * List of IPE Instance References
	 */
	private short[] associatedIPEs = null;

	/**
	 * List of discounts
	 */
	private Discount[] discounts = null;

	/**
	 * List of Supplements (3-Character Codes)
	 */
	private String[] supplements = null;

	/**
	 * List of Interchange parameters
	 */
	private Interchange[] interchanges = null;

	/**
	 * List of Entitlement Records
	 */
	private Transfer[] transfers = null;

	/**
	 * List of Restrictions
	 */
	private Restriction[] restrictions = null;

	/**
	 * List of Vehicle Restrictions
	 */
	private VehicleRestriction[] vehicleRestrictions = null;

	/**
	 * List of Routing Points
	 */
	private RoutingPoint[] routingPoints = null;

	/**
	 * The passenger details
	 */
	private PaxDetails paxDetails;

	/**
	 * Represents an ITSO Type-24 IPE entry
	 * @param dirEntry The IPE directory entry that points to the data for this IPE
	 * @param data The read IPE data bytes
	 * @param cursor Not used; the data is always read from its start
	 */
	Type24(IPEDirEntry dirEntry, byte[] data, int cursor) {
		// The cursor argument is ignored and 0 is passed up, so parsing always starts at the first
		// byte of data whatever offset the caller supplies.
		super(dirEntry, data, 0);

		removeDate = ByteUtils.b2s(data[2]);
		// This is a big-endian 16-bit value. For example, B3=0x12 and B4=0x34 give 0x1234 = 4660.
		// The & 0xFF masks stop sign extension when a byte is 0x80 or above.
		productRetailer = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);

		// This packs B5 and the upper nibble of B6 into a 12-bit value. Shifts bind tighter than
		// |, so no extra brackets are needed. For example, B5=0xAB and B6=0xC5 give flags=0xABC,
		// and the remaining 5 goes to productTypeEncoding.
		flags = (((data[5] & 0xFF) << 4) | (data[6] & 0xF0) >>> 4);
		productTypeEncoding = (byte) (data[6] & 0x0F);

		ticketNum = ByteUtils.byteArrayToString(data, 7, 4);

		numAssociatedIPEs = (byte) ((data[11] & 0xC0) >>> 6);
		numDiscounts = (byte) ((data[11] & 0x30) >>> 4);
		numSupplements = (byte) ((data[11] & 0x0C) >>> 2);
		numTransferTypes = (byte) (data[11] & 0x03);

		numInterchanges = (byte) ((data[12] & 0xE0) >>> 5);
		numRestrictionTimeBands = (byte) ((data[12] & 0x1C) >>> 2);
		// This 3-bit count straddles two bytes: the low 2 bits of B12 become its high bits and bit
		// 8 of B13 becomes its low bit. For example, B12=0x03 and B13=0x80 give 7, the largest
		// count possible.
		numVehicleSpecificRestrictions = (byte) (((data[12] & 0x03) << 1) | ((data[13] & 0x80) >>> 7));
		numRoutingPoints = (byte) ((data[13] & 0x70) >>> 4);

		// The 3-bit index runs from 0 to 7. The enum needs a constant for every value that can
		// occur, or values()[] throws ArrayIndexOutOfBoundsException.
		classCode = ITSOCodeResolver.AccomodationClassCode.values()[(data[13] & 0x0E) >>> 1];

		// This is a 6-bit value, 1 bit from B13 and 5 from B14, so it ranges from 0 to 63. For
		// example, B13 bit 1 set with B14=0x00 gives 32.
		autoRenewTimeAfterExpiry = (byte) (((data[13] & 0x01) << 5) | ((data[14] & 0xF8) >>> 3));

		// This is a 9-bit value, 3 bits from B14 and 6 from B15, ranging from 0 to 511. For
		// example, B14=0x07 and B15=0xFC give 511.
		numJourneysSold = (short) (((data[14] & 0x07) << 6) | ((data[15] & 0xFC) >>> 2));
		// This is a 9-bit value, 2 bits from B15 and 7 from B16. The same 0 to 511 range applies.
		outPeriodValidity = (short) (((data[15] & 0x03) << 7) | ((data[16] & 0xFE) >>> 1));
		// This is a 9-bit value, 1 bit from B16 and all 8 bits of B17. For example, B16=0x01 and
		// B17=0x00 give 256.
		rtnPeriodValidity = (short) (((data[16] & 0x01) << 8) | (data[17] & 0xFF));

		operatorSpecificity = ByteUtils.byteArrayToString(data, 18, 2);
		faresTypeOfTicket = ByteUtils.byteArrayToString(data, 20, 3);

		numAdults = ByteUtils.b2s(data[23]);
		numChildren = ByteUtils.b2s(data[24]);
		numConcession = ByteUtils.b2s(data[25]);
		idDocRef = ByteUtils.byteArrayToString(data, 26, 4);

		// The four LOC1 fields have variable length and follow each other directly. Each offset is
		// 30 plus the lengths of the LOC1 fields read before it, so their order must follow the
		// byte layout.
		origin = new LOC1(30, data);
		destination = new LOC1(30 + origin.getFullLOC1().length, data);
		altOrigin = new LOC1(30 + origin.getFullLOC1().length + destination.getFullLOC1().length, data);
		altDestination = new LOC1(30 + origin.getFullLOC1().length + destination.getFullLOC1().length
				+ altOrigin.getFullLOC1().length, data);

		// From here on every field position depends on what was read before it. nBytesRead must be
		// advanced by exactly each field's length, or every later field is misread.
		int nBytesRead = 30 + origin.getFullLOC1().length + destination.getFullLOC1().length
				+ altOrigin.getFullLOC1().length + altDestination.getFullLOC1().length;

		routeCode = ByteUtils.byteArrayToString(data, nBytesRead, 5);
		nBytesRead += 5;

		// Each date-time stamp takes 3 bytes, hence the fixed advance.
		outPortionValidFrom = CalendarUtils.byteArrayToDTS(data, nBytesRead);
		nBytesRead += DTS_LENGTH;
		rtnPortionValidFrom = CalendarUtils.byteArrayToDTS(data, nBytesRead);
		nBytesRead += DTS_LENGTH;

		restrictionCode = ByteUtils.byteArrayToString(data, nBytesRead, 2);
		nBytesRead += 2;

		// The post-increment consumes one byte for each day mask.
		daysTravelPermitted = new DayOfWeek(ByteUtils.b2s(data[nBytesRead++]));
		daysRestrictionApplies = new DayOfWeek(ByteUtils.b2s(data[nBytesRead++]));

		// The currency code and amount code share one byte. The increment on the next line happens
		// only after both nibbles have been taken from it.
		byte currencyCode = (byte) ((data[nBytesRead] & 0xF0) >>> 4);
		byte amountCode = (byte) (data[nBytesRead++] & 0x0F);
		// This is a big-endian 32-bit amount over 4 bytes. If the top byte is 0x80 or above, the
		// int comes out negative. Java evaluates the operands left to right, so the four
		// post-increments read consecutive bytes in order.
		int amount = ((data[nBytesRead++] & 0xFF) << 24) | ((data[nBytesRead++] & 0xFF) << 16)
				| ((data[nBytesRead++] & 0xFF) << 8) | (data[nBytesRead++] & 0xFF);
		amountPaid = new Amount(amountCode, (short) 0, currencyCode, amount);

		vendorLocation = new LOC1(nBytesRead, data);
		nBytesRead += vendorLocation.getFullLOC1().length;

		// The counts come from 2- or 3-bit fields, so each list has at most 3 or 7 entries. A
		// count of 0 gives an empty array rather than null, which the cloning getters rely on.
		associatedIPEs = new short[numAssociatedIPEs];
		for (int nPtr = 0; nPtr < numAssociatedIPEs; nPtr++) {
			associatedIPEs[nPtr] = ByteUtils.b2s(data[nBytesRead++]);
		}

		/* Discount */
		discounts = new Discount[numDiscounts];
		// Discount records have a fixed length of 11 bytes, so the cursor advances by the constant
		// rather than by a value read from the record.
		for (int nPtr = 0; nPtr < numDiscounts; nPtr++) {
			discounts[nPtr] = new Discount(nBytesRead, data);
			nBytesRead += Discount.RECORD_LENGTH;
		}

		supplements = new String[numSupplements];
		for (int nPtr = 0; nPtr < numSupplements; nPtr++) {
			// Each supplement is 3 raw bytes decoded with the platform default charset. Trailing
			// padding is then trimmed.
			supplements[nPtr] = new String(data, nBytesRead, 3);
			supplements[nPtr] = supplements[nPtr].trim();
			nBytesRead += 3;
		}

		interchanges = new Interchange[numInterchanges];
		for (int nPtr = 0; nPtr < numInterchanges; nPtr++) {
			interchanges[nPtr] = new Interchange(nBytesRead, data);
			// Interchange, restriction, vehicle restriction and routing point records contain LOC1
			// fields of variable length. Each record reports its own length, and the cursor must
			// use that length.
			nBytesRead += interchanges[nPtr].recordLength;
		}

		transfers = new Transfer[numTransferTypes];
		for (int nPtr = 0; nPtr < numTransferTypes; nPtr++) {
			transfers[nPtr] = new Transfer(nBytesRead, data);
			// Transfer records are a fixed 3 bytes.
			nBytesRead += Transfer.RECORD_LENGTH;
		}

		restrictions = new Restriction[numRestrictionTimeBands];
		for (int nPtr = 0; nPtr < numRestrictionTimeBands; nPtr++) {
			restrictions[nPtr] = new Restriction(nBytesRead, data);
			nBytesRead += restrictions[nPtr].recordLength;
		}

		vehicleRestrictions = new VehicleRestriction[numVehicleSpecificRestrictions];
		for (int nPtr = 0; nPtr < numVehicleSpecificRestrictions; nPtr++) {
			vehicleRestrictions[nPtr] = new VehicleRestriction(nBytesRead, data);
			nBytesRead += vehicleRestrictions[nPtr].recordLength;
		}

		routingPoints = new RoutingPoint[numRoutingPoints];
		for (int nPtr = 0; nPtr < numRoutingPoints; nPtr++) {
			routingPoints[nPtr] = new RoutingPoint(nBytesRead, data);
			nBytesRead += routingPoints[nPtr].recordLength;
		}

		// The passenger block appears only when bit 1 of the header bitmap is set. When it is
		// absent, no bytes are consumed and paxDetails stays null.
		if (isPaxDetailPresent()) {
			paxDetails = new PaxDetails(nBytesRead, data);
			nBytesRead += PaxDetails.PAX_RECORD_LENGTH;
		}

		// nBytesRead now marks the end of the product data, where the instance ID and seal parsing
		// begins.
		parseInstanceAndSeal(data, nBytesRead);
	}

	/**
	 * @return the altDestination
	 */
	public LOC1 getAltDestination() {
		return altDestination;
	}


	/**
	 * @return the altOrigin
	 */
	public LOC1 getAltOrigin() {
		return altOrigin;
	}

	/**
	 * @return the amountPaid
	 */
	public Amount getAmountPaid() {
		return amountPaid;
	}
	
	public boolean getAreOptionalFieldsPresent() {
		// This reads the same header bitmap bit (2) as isNumReservationsPresent.
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 2);
	}

	/**
	 * @return the associatedIPEs
	 */
	public short[] getAssociatedIPEs() {
		// A copy is returned so callers cannot change the stored array. For the object arrays in
		// the other getters, the copy is shallow and the elements are shared.
		return associatedIPEs.clone();
	}

	/**
	 * @return the autoRenewTimeAfterExpiry
	 */
	public byte getAutoRenewTimeAfterExpiry() {
		return autoRenewTimeAfterExpiry;
	}

	/**
	 * @return the classCode
	 */
	public ITSOCodeResolver.AccomodationClassCode getClassCode() {
		return classCode;
	}

	/**
	 * @return the containsCarnet
	 */
	public boolean getContainsCarnet() {
		// flags holds the 12 bits read from B5 and the upper half of B6, and each flag getter
		// tests one bit of it.
		return ByteUtils.isBitSet(flags, 4);
	}

	/**
	 * @return the containsDuplicate
	 */
	public boolean getContainsDuplicate() {
		return ByteUtils.isBitSet(flags, 1);
	}

	/**
	 * @return the containsFollowOn
	 */
	public boolean getContainsFollowOn() {
		return ByteUtils.isBitSet(flags, 0);
	}

	/**
	 * @return the containsPassengerDetails (explicit passenger identification)
	 */
	public boolean getContainsPassengerDetails() {
		return ByteUtils.isBitSet(flags, 6);
	}

	/**
	 * @return the containsReplacement
	 */
	public boolean getContainsReplacement() {
		return ByteUtils.isBitSet(flags, 2);
	}

	/**
	 * @return the containsUnfufilledWarrant
	 */
	public boolean getContainsUnfufilledWarrant() {
		return ByteUtils.isBitSet(flags, 3);
	}

	/**
	 * @return the daysRestrictionApplies
	 */
	public DayOfWeek getDaysRestrictionApplies() {
		return daysRestrictionApplies;
	}

	/**
	 * @return the daysTravelPermitted
	 */
	public DayOfWeek getDaysTravelPermitted() {
		return daysTravelPermitted;
	}

	/**
	 * @return the destination
	 */
	public LOC1 getDestination() {
		return destination;
	}

	/**
	 * @return the discounts
	 */
	public Discount[] getDiscounts() {
		return discounts.clone();
	}

	/**
	 * @return the faresTypeOfTicket
	 */
	public String getFaresTypeOfTicket() {
		return faresTypeOfTicket;
	}

	/**
	 * @return the flags
	 */
	public int getFlags() {
		return flags;
	}

	/**
	 * @return the idDocRef
	 */
	public String getIdDocRef() {
		return idDocRef;
	}

	/**
	 * @return the interchanges
	 */
	public Interchange[] getInterchanges() {
		return interchanges.clone();
	}

	/**
	 * @return the newest VR_2 field
	 */
	public VRType24 getNewestVR_2() {
		// This calls the superclass getNewestVR directly, so the override below does not recurse.
		// The cast requires the stored record to be a VRType24.
		return (VRType24) super.getNewestVR();
	}
	
	/**
	 * @return the newestVR_2 field as defined by the superclass
	 */
	@Override
	public ValueRecord getNewestVR() {
		// This keeps the superclass API returning the same VRType24 object as getNewestVR_2.
		return getNewestVR_2();
	}

	/**
	 * @return the numAdults
	 */
	public short getNumAdults() {
		return numAdults;
	}

	/**
	 * @return the numAssociatedIPEs
	 */
	public byte getNumAssociatedIPEs() {
		return numAssociatedIPEs;
	}

	/**
	 * @return the numChildren
	 */
	public short getNumChildren() {
		return numChildren;
	}

	/**
	 * @return the numConcession
	 */
	public short getNumConcession() {
		return numConcession;
	}

	/**
	 * @return the numDiscounts
	 */
	public byte getNumDiscounts() {
		return numDiscounts;
	}

	/**
	 * @return the numInterchanges
	 */
	public byte getNumInterchanges() {
		return numInterchanges;
	}

	/**
	 * @return the numJourneysSold
	 */
	public short getNumJourneysSold() {
		return numJourneysSold;
	}

	/**
	 * @return the numRestrictionTimeBands
	 */
	public byte getNumRestrictionTimeBands() {
		return numRestrictionTimeBands;
	}

	/**
	 * @return the numRoutingPoints
	 */
	public byte getNumRoutingPoints() {
		return numRoutingPoints;
	}

	/**
	 * @return the numSupplements
	 */
	public byte getNumSupplements() {
		return numSupplements;
	}

	/**
	 * @return the numTransferTypes
	 */
	public byte getNumTransferTypes() {
		return numTransferTypes;
	}

	/**
	 * @return the numVehicleSpecificRestrictions
	 */
	public byte getNumVehicleSpecificRestrictions() {
		return numVehicleSpecificRestrictions;
	}

	/**
	 * @return the operatorSpecificity
	 */
	public String getOperatorSpecificity() {
		return operatorSpecificity;
	}

	/**
	 * @return the origin
	 */
	public LOC1 getOrigin() {
		return origin;
	}

	/**
	 * @return the outPeriodValidity
	 */
	public short getOutPeriodValidity() {
		return outPeriodValidity;
	}

	/**
	 * @return the outPortionValidFrom
	 */
	public Calendar getOutPortionValidFrom() {
		return outPortionValidFrom;
	}

	/**
	 * @return the paxDetails
	 */
	public PaxDetails getPaxDetails() {
		return paxDetails;
	}

	/**
	 * @return the productRetailer
	 */
	public int getProductRetailer() {
		return productRetailer;
	}

	/**
	 * @return the productTypeEncoding
	 */
	public byte getProductTypeEncoding() {
		return productTypeEncoding;
	}

	/**
	 * @return the removeDate
	 */
	public short getRemoveDate() {
		return removeDate;
	}

	/**
	 * @return the restrictionCode
	 */
	public String getRestrictionCode() {
		return restrictionCode;
	}

	/**
	 * @return the restrictions
	 */
	public Restriction[] getRestrictions() {
		return restrictions.clone();
	}

	/**
	 * @return the routeCode
	 */
	public String getRouteCode() {
		return routeCode;
	}

	/**
	 * @return the routingPoints
	 */
	public RoutingPoint[] getRoutingPoints() {
		return routingPoints.clone();
	}

	/**
	 * @return the rtnPeriodValidity
	 */
	public short getRtnPeriodValidity() {
		return rtnPeriodValidity;
	}

	/**
	 * @return the rtnPortionValidFrom
	 */
	public Calendar getRtnPortionValidFrom() {
		return rtnPortionValidFrom;
	}

	/**
	 * @return the supplements
	 */
	public String[] getSupplements() {
		return supplements.clone();
	}

	/**
	 * @return the ticketNum
	 */
	public String getTicketNum() {
		return ticketNum;
	}

	/**
	 * @return the transfers
	 */
	public Transfer[] getTransfers() {
		return transfers.clone();
	}

	/**
	 * @return the vehicleRestrictions
	 */
	public VehicleRestriction[] getVehicleRestrictions() {
		return vehicleRestrictions.clone();
	}

	/**
	 * @return the vendorLocation
	 */
	public LOC1 getVendorLocation() {
		return vendorLocation;
	}

	/**
	 * Returns {@code true} if auto-renewal feature is enabled for this ticket
	 */
	public boolean isAutoRenewEnabled() {
		return ByteUtils.isBitSet(flags, 9);
	}

	/**
	 * @return the isCompanionPermitted
	 */
	public boolean isCompanionPermitted() {
		return ByteUtils.isBitSet(flags, 8);
	}

	/**
	 * @return whether the number of reservations is present
	 */
	public boolean isNumReservationsPresent() {
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 2);
	}
	
	/**
	 * @return the isPaxDetailPresent
	 */
	public boolean isPaxDetailPresent() {
		// This is the same bitmap test the constructor uses to decide whether passenger bytes
		// follow the routing points.
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 1);
	}

	/**
	 * @return the isReservationMandatory
	 */
	public boolean isReservationMandatory() {
		return ByteUtils.isBitSet(flags, 7);
	}


	/**
	 * @return the isTestTicket
	 */
	public boolean isTestTicket() {
		return ByteUtils.isBitSet(flags, 5);
	}

	@Override
	public String toString() {
		StringBuilder stringRep = new StringBuilder(super.toString());

		stringRep.append(", removeDate=").append(removeDate);
		stringRep.append(", productRetailer=").append(productRetailer);
		stringRep.append(", containsFollowOn=").append(getContainsFollowOn());
		stringRep.append(", containsDuplicate=").append(getContainsDuplicate());
		stringRep.append(", containsReplacement=").append(getContainsReplacement()); 
		stringRep.append(", containsUnfufilledWarrant=").append(getContainsUnfufilledWarrant());
		stringRep.append(", containsCarnet=").append(getContainsCarnet());
		stringRep.append(", isTestTicket=").append(isTestTicket());
		stringRep.append(", containsPassengerDetails=").append(getContainsPassengerDetails());
		stringRep.append(", isReservationMandatory=").append(isReservationMandatory());
		stringRep.append(", isCompanionPermitted=").append(isCompanionPermitted());
		stringRep.append(", isAutoRenewEnabled=").append(isAutoRenewEnabled());
		stringRep.append(", productTypeEncoding=").append(productTypeEncoding);
		stringRep.append(", ticketNum=").append(ticketNum);
		stringRep.append(", classCode=").append(classCode);
		stringRep.append(", AutoRenewAfterExpTime=").append(autoRenewTimeAfterExpiry);
		stringRep.append(", numJourneysSold=").append(numJourneysSold);
		stringRep.append(", outPeriodValidity=").append(outPeriodValidity);
		stringRep.append(", rtnPeriodValidity=").append(rtnPeriodValidity);
		stringRep.append(", operatorSpecificity=").append(operatorSpecificity);
		stringRep.append(", faresTypeOfTicket=").append(faresTypeOfTicket);
		stringRep.append(", adults=").append(numAdults);
		stringRep.append(", children=").append(numChildren);
		stringRep.append(", concession=").append(numConcession);
		stringRep.append(", idDocRef=0x").append(idDocRef);
		stringRep.append(", origin=").append(origin);
		stringRep.append(", destination=").append(destination);
		stringRep.append(", altOrigin=").append(altOrigin);
		stringRep.append(", altDestination=").append(altDestination);
		stringRep.append(", routeCode=0x").append(routeCode);
		stringRep.append(", outPortionValidFrom=").append(CalendarUtils.getRTDSFormattedDateWithTime
				(outPortionValidFrom));
		stringRep.append(", rtnPortionValidFrom=").append(CalendarUtils.getRTDSFormattedDateWithTime
				(rtnPortionValidFrom));
		stringRep.append(", rstrnCode=0x").append(restrictionCode);
		stringRep.append(", daysCanTravel=").append(daysTravelPermitted);
		stringRep.append(", daysRstrnApplies=").append(daysRestrictionApplies);
		stringRep.append(", amountPaid=").append(amountPaid);
		stringRep.append(", vendorLocation=").append(vendorLocation);
		stringRep.append(", associatedIPEs=").append(Arrays.toString(associatedIPEs));
		stringRep.append(", discounts=").append(Arrays.toString(discounts));
		stringRep.append(", supplements=").append(Arrays.toString(supplements));
		stringRep.append(", interchanges=").append(Arrays.toString(interchanges));
		stringRep.append(", transfers=").append(Arrays.toString(transfers));
		stringRep.append(", restrictions=").append(Arrays.toString(restrictions));
		stringRep.append(", vehicleRstrns=").append(Arrays.toString(vehicleRestrictions));
		stringRep.append(", routingPoints=").append(Arrays.toString(routingPoints));

		// paxDetails is only printed when present, because otherwise it was never parsed and is
		// null.
		if (isPaxDetailPresent()) {
			stringRep.append(", paxDetails=").append(paxDetails);
		}

		if (isIINPresent()) {
			stringRep.append(", IIN=").append(iin);
		}
		
		stringRep.append(", instanceID=").append(ipeInstanceID)
						.append(", seal=0x").append(ByteUtils.byteArrayToString(seal))
						.append(", VRDGs=").append(getVRDGs())
						.append("]"); 

		return stringRep.toString();
	}

	/**
	 * Represents a Passenger record in an ITSO IPE Type-24 entry
	 *
	 */
	public static class PaxDetails implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The length of passenger details data
		 */
		private static final int PAX_RECORD_LENGTH = 21;

		/**
		 * Represents the name of this passenger
		 */
		private String name = "";

		/**
		 * Represents the gender of this passenger
		 */
		private ITSOCodeResolver.Gender gender = null;

		/**
		 * Represents the passenger details data within an ITSO IPE Type-24 entry
		 * @param offset The current pointer within <tt>data</tt> to the start of Passenger record
		 * @param data The read IPE data bytes
		 */
		private PaxDetails(int offset, byte[] data) {
			// The name is 20 bytes decoded with the platform default charset, and trim removes the
			// padding. The gender is held in the top 2 bits of byte 21, giving an index from 0 to
			// 3, which must exist in the enum.
			name = new String(data, offset, 20);
			this.name = this.name.trim();
			this.gender = ITSOCodeResolver.Gender.values()[(data[offset + 20] & 0xC0) >>> 6];
		}

		/**
		 * @return the gender
		 */
		public ITSOCodeResolver.Gender getGender() {
			return gender;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		@Override
		public String toString() {
			return "PaxDetails [name=" + name + ", gender=" + gender + "]";
		}
	}

	/**
	 * Represents an Interchange record in an ITSO IPE Type-24 entry
	 *
	 */
	public static class Interchange implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Represents the interchange from Location
		 */
		private LOC1 exit = null;

		/**
		 * Represents the interchange to Location
		 */
		private LOC1 entry = null;

		/**
		 * Represents the permitted interchange time
		 */
		private byte permittedInterchangeTime;

		/**
		 * The length of interchange data read
		 */
		private int recordLength = 0;


		/**
		 * Represents an interchange record within an ITSO IPE Type-24 entry
		 * @param nRecordStart The current pointer within <tt>data</tt> to the start of interchange record
		 * @param data The read IPE data bytes
		 */
		private Interchange(int nRecordStart, byte[] data) {
			/* Read in the exit and entry LOC1 */
			exit = new LOC1(nRecordStart, data);
			// The entry LOC1 starts directly after the variable-length exit LOC1.
			entry = new LOC1(nRecordStart + exit.getFullLOC1().length, data);

			/* Read the permitted interchange time */
			permittedInterchangeTime = (byte) ((data[nRecordStart + exit.getFullLOC1().length +
					entry.getFullLOC1().length] & 0xFC) >>> 2);

			// The record length is the exit LOC1 plus the entry LOC1 plus the one time byte.
			// nRecordStart cancels out of the sum. The interchange time is the upper 6 bits of
			// that byte, from 0 to 63.
			recordLength = nRecordStart + exit.getFullLOC1().length + entry.getFullLOC1().length +
					1 - nRecordStart;
		}

		/**
		 * @return the interchange entry
		 */
		public LOC1 getInterchangeEntry() {
			return entry;
		}

		/**
		 * @return the interchange exit
		 */
		public LOC1 getInterchangeExit() {
			return exit;
		}

		/**
		 * @return the permitted interchange time
		 */
		public byte getPermittedInterchangeTime() {
			return permittedInterchangeTime;
		}

		@Override
		public String toString() {
			return "Interchange [exit=" + exit + ", entry=" + entry + ", permittedTime=" +
					permittedInterchangeTime + "]";
		}
	}

	/**
	 * Represents a Restriction record in an ITSO IPE Type-24 entry
	 *
	 */
	public static class Restriction implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The Operator to which this restriction applies
		 */
		private String operatorApplicability = "";

		/**
		 * The Location (LOC1) to which this restriction applies
		 */
		private LOC1 locationApplicability = null;

		/**
		 * A flag specifying how this restriction's time band applies
		 */
		private byte timeBandFlag = 0;

		/**
		 * The start time under which this restriction applies (according to {@link Restriction#timeBandFlag})
		 */
		private short startTime = 0;

		/**
		 * The end time under which this restriction applies (according to {@link Restriction#timeBandFlag})
		 */
		private short endTime = 0;

		/**
		 * Flag indicating whether the restriction applies on arrival at the location
		 */
		private boolean onArrive = false;

		/**
		 * Validity Indicator: <tt>false</tt> = invalid portion, <tt>true</tt> = valid portion
		 */
		private boolean isValidInTimeBand = false;

		/**
		 * The length of restriction data read
		 */
		private int recordLength = 0;

		/**
		 * Represents an restriction record within an ITSO IPE Type-24 entry
		 * @param nRecordStart The current pointer within <tt>data</tt> to the start of restriction record
		 * @param data The read IPE data bytes
		 */
		private Restriction(int nRecordStart, byte[] data) {
			// readOffset advances through the record so that the length can be taken as its final
			// distance from nRecordStart.
			int readOffset = nRecordStart;

			/* Read in the operator this restriction applies to */
			operatorApplicability = ByteUtils.byteArrayToString(data, readOffset, 2);
			readOffset += 2;

			/* Read in the location this restriction applies to */
			locationApplicability = new LOC1(readOffset, data);
			readOffset += locationApplicability.getFullLOC1().length;

			/* Read the time band flag */
			timeBandFlag =  (byte) ((data[readOffset] & 0xC0) >>> 6);

			/* Read start time */
			startTime = (short) (((data[readOffset++] & 0x3F) << 5) | ((data[readOffset] & 0xF8) >>> 3));

			/* Read end time */
			endTime = (short) (((data[readOffset++] & 0x07) << 8) | ((data[readOffset++] & 0xFF)));

			/* Read the onArrive flag */
			if ((data[readOffset] & 0x80) == 0x80) {
				onArrive = true;
			}

			/* Read the validity flag */
			if ((data[readOffset++] & 0x40) == 0x40) {
				isValidInTimeBand = true;
			}

			// The record is 2 operator bytes, the LOC1, and 4 time and flag bytes.
			recordLength = readOffset - nRecordStart;
		}

		/**
		 * @return the endTime
		 */
		public short getEndTime() {
			return endTime;
		}

		/**
		 * @return the locationApplicability
		 */
		public LOC1 getLocationApplicability() {
			return locationApplicability;
		}

		/**
		 * @return the operatorApplicability
		 */
		public String getOperatorApplicability() {
			return operatorApplicability;
		}

		/**
		 * @return the startTime
		 */
		public short getStartTime() {
			return startTime;
		}

		/**
		 * @return the timeBandFlag
		 */
		public byte getTimeBandFlag() {
			return timeBandFlag;
		}

		/**
		 * @return the isOnArrive
		 */
		public boolean isOnArrive() {
			return onArrive;
		}

		/**
		 * @return the isValidInTimeBand
		 */
		public boolean isValidInTimeBand() {
			return isValidInTimeBand;
		}

		@Override
		public String toString() {
			return "Restriction [operatorApplicability=" + operatorApplicability +
					", locationApplicability=" + locationApplicability + ", timeBandFlag=" + timeBandFlag +
					", startTime=" + startTime + ", endTime=" + endTime + ", onArrive=" + onArrive +
					", isValidInTimeBand=" + isValidInTimeBand + "]";
		}
	}

	/**
	 * Represents a Routing Point record in an ITSO IPE Type-24 entry
	 *
	 */
	public static class RoutingPoint implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The Location Name representing this routing point
		 */
		private LOC1 routingLocation = null;

		/**
		 * The Via/Not Via parameter
		 */
		private String viaNotVia = "";

		/**
		 * The length of routing point data read
		 */
		private int recordLength = 0;

		/**
		 * Represents a routing point record within an ITSO IPE Type-24 entry
		 * @param nRecordStart The current pointer within <tt>data</tt> to the start of routing point
		 * @param data The read IPE data bytes
		 */
		private RoutingPoint(int nRecordStart, byte[] data) {
			/* Read in the location this routing point refers to */
			routingLocation = new LOC1 (nRecordStart, data);

			/* Read in the via/not via byte */
			this.viaNotVia = ByteUtils.byteToString ((byte) ((data [nRecordStart + routingLocation.getFullLOC1().length]
					& 0xC0) >> 6));

			// The record is the LOC1 plus one byte whose top 2 bits hold via/not via. nRecordStart
			// cancels out of the sum.
			recordLength = nRecordStart + routingLocation.getFullLOC1().length + 1 - nRecordStart;
		}

		/**
		 * @return the routingLocation
		 */
		public LOC1 getRoutingLocation() {
			return routingLocation;
		}

		/**
		 * @return the viaNotVia
		 */
		public String getViaNotVia() {
			return viaNotVia;
		}

		@Override
		public String toString() {
			return "RoutingPoint [routingLocation=" + routingLocation + ", viaNotVia=" + viaNotVia + "]";
		}
	}

	/**
	 * Represents a Vehicle Restriction record in an ITSO IPE Type-24 entry
	 *
	 */
	public static class VehicleRestriction implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The length of the service ID
		 */
		private static final int SERVICE_ID_LENGTH = 6;

		/**
		 * The Departure Location for this vehicle
		 */
		private LOC1 departureLocation = null;

		/**
		 * The service ID for this vehicle
		 */
		private String serviceID = null;

		/**
		 * Vehicle Departure Time (8 bits of the first byte after the service ID, upper 3 bits of the next)
		 */
		private short vehicleDepartureTime;

		/**
		 * Restriction indicator:
		 * <tt>true</tt> = restriction (this service cannot be used)
		 * <tt>false</tt> = exclusion (only this service can be used)
		 */
		private boolean isRestriction = false;

		/**
		 * The length of vehicle restriction/exclusion data read
		 */
		private int recordLength = 0;

		/**
		 * Represents a vehicle restriction or exclusion record within an ITSO IPE Type-24 entry
		 * @param nRecordStart The current pointer within <tt>data</tt> to the start of vehicle
		 * restriction record
		 * @param data The read IPE data bytes
		 */
		private VehicleRestriction(int nRecordStart, byte[] data) {
			int readOffset = nRecordStart;

			/* Read the departure location */
			departureLocation = new LOC1 (readOffset, data);
			readOffset += departureLocation.getFullLOC1().length;

			/* Read the service ID */
			serviceID = ByteUtils.byteArrayToString(data, readOffset, SERVICE_ID_LENGTH);
			readOffset += SERVICE_ID_LENGTH;

			/* Read the departure time */
			vehicleDepartureTime = (short) (((data[readOffset++] & 0xFF) << 3) | ((data[readOffset] & 0xE0) 
					>>> 5));

			/* Read the restriction indicator */
			isRestriction = ByteUtils.isBitSet(data[readOffset++], 4);

			// The record is the LOC1, the 6-byte service ID, and 2 bytes of time and flag.
			recordLength = readOffset - nRecordStart;
		}

		/**
		 * @return the departureLocation
		 */
		public LOC1 getDepartureLocation() {
			return departureLocation;
		}

		/**
		 * @return the serviceID
		 */
		public String getServiceID() {
			return serviceID;
		}

		/**
		 * @return the vehicleDepartureTime
		 */
		public short getVehicleDepartureTime() {
			return vehicleDepartureTime;
		}

		/**
		 * @return the isRestriction
		 */
		public boolean isRestriction() {
			return isRestriction;
		}

		@Override
		public String toString() {
			return "VehicleRestriction [departureLocation=" + departureLocation + ", serviceID=0x" + serviceID
					+ ", vehicleDepartureTime=" + vehicleDepartureTime + ", isRestriction=" + isRestriction + "]";
		}
	}

	/**
	 * Represents a Transfer record in an ITSO IPE Type-24 entry
	 *
	 */
	public static class Transfer implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The length of the entitlement/transfer record
		 */
		private static final int RECORD_LENGTH = 3;

		/**
		 * The entitlement encoding for this transfer
		 */
		private short entitlementType;

		/**
		 * Number of transfers
		 */
		private short numTransfers;

		/**
		 * The extended validity period
		 */
		private byte extendedValidityPeriod;

		/**
		 * Represents a entilement/transfer record within an ITSO IPE Type-24 entry
		 * @param nRecordStart The current pointer within <tt>data</tt> to the start of routing point
		 * @param data The read IPE data bytes
		 */
		private Transfer(int nRecordStart, byte[] data) {
			// Three bytes are read in order: the entitlement type, then a byte and a shared byte.
			// The extended validity period is the low 6 bits of the third byte.
			int readOffset = nRecordStart;
			
			/* Read entitlement type */
			entitlementType = ByteUtils.b2s(data[readOffset++]);
			
			/* Read number of transfers: 8 bits, then the top bit of the shared byte */
			numTransfers = (short) (((data[readOffset++] & 0xFF) << 1) | ((data[readOffset] & 0x80) >>> 7));
			
			/* Read out the extended validity period */
			extendedValidityPeriod = (byte) (data[readOffset++] & 0x3F);
		}

		/**
		 * @return the entitlementType
		 */
		public short getEntitlementType() {
			return entitlementType;
		}

		/**
		 * @return the extendedValidityPeriod
		 */
		public byte getExtendedValidityPeriod() {
			return extendedValidityPeriod;
		}

		/**
		 * @return the numTransfers
		 */
		public int getNumTransfers() {
			return numTransfers;
		}

		@Override
		public String toString() {
			return "Transfer [entitlementType=" + entitlementType + ", numTransfers=" +
					numTransfers + ", extendedValidityPeriod=" + extendedValidityPeriod + "]";
		}
	}

	/**
	 * Represents a Discount record in an ITSO IPE Type-24 entry
	 *
	 */
	public static class Discount implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * The length of a discount record
		 */
		private static final int RECORD_LENGTH = 11;

		/**
		 * The length of a discount code
		 */
		private static final int CODE_LENGTH = 5;
		
		/**
		 * The discount code
		 */
		private String discountCode;

		/**
		 * Discount amount
		 */
		private int discountAmount;

		/**
		 * Discount percentage
		 */
		private short discountPercentage;

		/**
		 * The code indicating the type of this discount
		 */
		private String discountCodeType;

		/**
		 * Represents a discount record within an ITSO IPE Type-24 entry
		 * @param nRecordStart The current pointer within <tt>data</tt> to the start of discount
		 * @param data The read IPE data bytes
		 */
		private Discount(int nRecordStart, byte[] data) {
			int readOffset = nRecordStart;
			discountCode = ByteUtils.byteArrayToString(data, readOffset, CODE_LENGTH);
			readOffset += CODE_LENGTH;
			// This is a big-endian 32-bit amount, read from bytes 6 to 9 of the record.
			discountAmount = ((data[readOffset++] & 0xFF) << 24) | ((data[readOffset++] & 0xFF) << 16) 
					| ((data[readOffset++] & 0xFF) << 8) | (data[readOffset++] & 0xFF);
			
			/* The first byte represents bits 10-3 of the discount percentage, and the next byte represents 
			 * bits 2-1 of the discount percentage
			 */
			discountPercentage = (short) (((data[readOffset++] & 0xFF) << 2) | ((data[readOffset] & 0xC0) >> 6));
			
			/* Read the code type from bits 6-2 of the same byte */
			discountCodeType = ByteUtils.byteToString((byte) ((data[readOffset] & 0x3E) >>> 1));
		}

		/**
		 * @return the discountAmount
		 */
		public int getDiscountAmount() {
			return discountAmount;
		}

		/**
		 * @return the discountCode
		 */
		public String getDiscountCode() {
			return discountCode;
		}

		/**
		 * @return the discountCodeType
		 */
		public String getDiscountCodeType() {
			return discountCodeType;
		}

		/**
		 * @return the discountPercentage
		 */
		public short getDiscountPercentage() {
			return discountPercentage;
		}

		@Override
		public String toString() {
			return "Discount [discountCode=0x" + discountCode + ", discountAmount=" +
					discountAmount + ", discountPercentage=" + discountPercentage + ", discountCodeType="
					+ discountCodeType + "]";
		}
	}
}
