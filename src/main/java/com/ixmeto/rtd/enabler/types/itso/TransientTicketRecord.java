package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Parses one transient ticket record from a raw byte array. The fixed part is bytes 0 to 6.
 * Optional fields follow in a fixed order, each present only when its ttBitMap2 bit is set. The
 * record ends with an 8-byte instance ID and an 8-byte seal aligned to a 4-byte boundary.
 */
public class TransientTicketRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * This is parsed from the start of the data. It supplies the record length used for the
	 * user-defined element.
	 */
	private Header header;

	/**
	 * used set bits refer to optional fields
	 */
	private short ttBitMap2 = 0;

	private ITSOCodeResolver.EventTypeCode ttTransactionType;

	/*
	 * DateTime Stamp
	 */
	private Calendar dateTimeStamp;

	/*
	 * If amount paid present, the following optional fields
	 */
	private Amount amountPaid;

	private boolean companionTravelling = false;
	private boolean returnTicket = false;
	private boolean noFareCharged = false;

	// max length = 6 bytes
	private LOCE destinationTT = null;
	/**
	 * This is the fixed byte width of each location field, independent of its stored length byte.
	 */
	private static final byte locationLength = 6;

	private byte ipePointer = 0;
	/*
	 * Origin TT
	 */
	private LOCE originLocation = null;

	/*
	 * Route Code
	 */
	private LOCE routingCode = null;

	/*
	 * IIN
	 */
	private int iin = 6501783; // 3 bytes

	/*
	 * CIPE ID
	 */
	private byte ipeID1 = 0;
	private byte ipeID2 = 0;
	private byte ipeID3 = 0;
	private byte ipeID4 = 0;
	/**
	 * Only the low 4 bits are used. Bit 0 means invalid travel and bit 1 means inspection.
	 */
	private byte cipeFlags = 0; // 4 bits

	/*
	 * Entry Info
	 */
	private byte[] entryTTIPEIsamID = null; // 4 bytes
	private int entryTTIPEIsamSeqNum = 0; // 3bytes
	/**
	 * When no entry block is present, this base date stays as the entry time.
	 */
	private Calendar entryDTS = CalendarUtils.createITSOBaseDate(); // 3bytes
	private int entryOID = 0; // 2 bytes
	private short entryIINIndex = 0; // 1byte

   // max length depends on length defined in the header
   private byte[] userDefined = null;
   
   private IPEInstanceID ipeInstanceID = null;

   //signature
   private byte[] seal = null;
   private LogDirEntry logDirEntry;

   public TransientTicketRecord(LogDirEntry logDirEntry, byte[] data) {
      this.logDirEntry = logDirEntry;

      this.header = new Header(data, 0);

      //setting ttBitMap2
      ttBitMap2 = (short) ((data[2] & 0xFF) << 4 | (data[3] & 0xF0) >>> 4);

      //setting ttTransactionType
      int typeIndex = data[3] & 0x0F;
      ITSOCodeResolver.EventTypeCode[] typeCodes = ITSOCodeResolver.EventTypeCode.values();
      if (typeIndex >= typeCodes.length) {
         throw new IllegalArgumentException("Unknown transaction type: " + typeIndex);
      }
      this.ttTransactionType = typeCodes[typeIndex];

      //setting dateTimeStamp
      dateTimeStamp = CalendarUtils.byteArrayToDTS(data, 4);

      // From here the optional blocks are read in the order the record stores them, and every
      // block advances index. Skipping or reordering a presence check shifts every field after it.
      int index = 7; // ttBitMap2, type and date end at index 7
      byte currencyCode = 0;
      int salesTax = 0;
      byte opCounter = 0;
      short amount = 0;
      if (isAmountPaidPresent()) {
         // amount paid present, continue to parse
         // next 0.5 bytes = opCounter
         opCounter = (byte) ((data[index] & 0xF0) >>> 4);
         // next 0.5 byte = currencyMode
         currencyCode = (byte) (data[index] & 0x0F);
         index++;

         // Sales tax is read big-endian and unsigned from the two bytes after the
         // counter/currency byte.
         salesTax = (data[index++] & 0xFF) << 8 | (data[index++] & 0xFF);

         // next bit = companion travelling
         companionTravelling = ByteUtils.isBitSet(data[index], 7);
         // next bit = return ticket
         returnTicket = ByteUtils.isBitSet(data[index], 6);
         // next bit = no revenue being taken
         noFareCharged = ByteUtils.isBitSet(data[index], 4);

         // next 4 bits and whole next byte belongs to amountpaid
         amount = (short) ((data[index] & 0x0F) << 8 | (data[index + 1] & 0xFF));

         amountPaid = new Amount(opCounter, amount, currencyCode, salesTax);

         // These two increments consume the flags/amount byte and the low amount byte.
         index++;
         index++;
      }

      // setting DestinationTT
      if (isDestinationPresent()) {
         // destinationTTLength
         byte ttlength = data[index++];
         // A length byte comes first, but the location always takes 6 bytes whatever that length
         // says. That is why index moves by locationLength rather than ttlength.
         destinationTT = new LOCE(index, data, ttlength, locationLength);
         index += locationLength;
      }

      // setting ipePointer
      if (isIpeIdPresent()) {
         // Only the low 5 bits of this byte form the pointer.
         ipePointer = (byte) (data[index++] & 0x1F);
      }

      // setting originLocation
      if (isOriginPresent()) {
         byte oLength = data[index++];
         originLocation = new LOCE(index, data, oLength, locationLength);
         index += locationLength;
      }

      // setting routeCode
      if (isRouteCodePresent()) {
         byte locLength = data[index++];
         routingCode = new LOCE(index, data, locLength, locationLength);
         index += locationLength;
      }

      // setting iin
      if (isIINPresent()) {
         iin = (data[index++] & 0xFF) << 16
               | (data[index++] & 0xFF) << 8
               | (data[index++] & 0xFF);
      }

      // setting ipeID
      if (isCIPEPresent()) {
         // The CIPE block holds 24 bits: four 5-bit IDs, then 4 flag bits. For example, 0x08 0x44
         // 0x35 gives IDs 1, 1, 2, 3 and flags 5.
         ipeID1 = (byte) ((data[index] & 0xF8) >>> 3);
         ipeID2 = (byte) ((data[index] & 0x07) << 2 | (data[index + 1] & 0xC0) >>> 6);
         ipeID3 = (byte) ((data[index + 1] & 0x3E) >>> 1);
         ipeID4 = (byte) ((data[index + 1] & 0x01) << 4 | (data[index + 2] & 0xF0) >>> 4);
         cipeFlags = (byte) (data[index + 2] & 0x0F);
         index += 3;
      }

      // setting Entry info
      if (isEntryPresent()) {
         // Entry info takes 10 bytes: a 4-byte ISAM ID, a 3-byte big-endian sequence number and a
         // 3-byte date/time stamp.
         entryTTIPEIsamID = Arrays.copyOfRange(data, index, index + 4);
         index += 4;
         entryTTIPEIsamSeqNum =
               ((data[index++] & 0xFF) << 16 | (data[index++] & 0xFF) << 8
                     | (data[index++] & 0xFF));
         entryDTS = CalendarUtils.byteArrayToDTS(data, index);
         index += 3;
      }

      // setting entry OID
      if (isEntryOIDPresent()) {
         // This block takes 3 bytes: a 2-byte big-endian OID and a 1-byte IIN index.
         entryOID = (data[index++] & 0xFF) << 8 | (data[index++] & 0xFF);
         entryIINIndex = ByteUtils.b2s(data[index++]);
      }

      // setting UserDefined
      if (isUserDefinedElementPresent()) {
         // The header length counts 4-byte units, so a length of 8 ends the user data at byte 32.
         // The user data runs from the current index to that end. An end before index or past the
         // array is rejected.
         int length = this.header.getLength() * 4;
         if (length < index || length > data.length) {
            throw new IllegalArgumentException("Invalid record length: " + length);
         }
         userDefined = Arrays.copyOfRange(data, index, length);
         index = length;
      }

      // This pads to the next 4-byte boundary before the instance ID, for example 27 becomes 28.
      // An index already aligned stays put.
      while (index % 4 != 0) {
         index++;
      }

      //setting ipeInstanceID
      ipeInstanceID = new IPEInstanceID(index, data);
      // The instance ID takes 8 bytes, and the seal is the 8 bytes after it. Arrays.copyOfRange
      // fills with zeros past the array end and throws if the start itself is past the end.
      index += IPEInstanceID.PARSED_LENGTH; // next 8 bytes is seal
      // setting seal
      seal = Arrays.copyOfRange(data, index, index + 8);

   }

	/**
	 * Returns the amountPaid.
	 * 
	 * @return
	 */
	public Amount getAmountPaid() {
		return amountPaid;
	}

	/**
	 * Returns the CIPE Flag.
	 * 
	 * @return
	 */
	public byte getCIPEFlags() {
		return cipeFlags;
	}

	/**
	 * Returns the dateTimeStamp.
	 * 
	 * @return
	 */
	public Calendar getDateTimeStamp() {
		return dateTimeStamp;
	}

	/**
	 * Returns the destinationTT.
	 * 
	 * @return
	 */
	public LOCE getDestinationTT() {
		return destinationTT;
	}

	/**
	 * Returns the entryDTS.
	 * 
	 * @return
	 */
	public Calendar getEntryDTS() {
		return entryDTS;
	}

	/**
	 * Returns the entryIINIndex.
	 * 
	 * @return
	 */
	public short getEntryIINIndex() {
		return entryIINIndex;
	}

	/**
	 * Returns the entryOID.
	 * 
	 * @return
	 */
	public int getEntryOID() {
		return entryOID;
	}

	/**
	 * Returns the entryTTIPEIsamID.
	 * 
	 * @return
	 */
	public byte[] getEntryTTIPEIsamID() {
		// A copy is returned so callers cannot change the parsed bytes. This is null when the
		// entry block was absent.
		if (entryTTIPEIsamID == null) {
			return null;
		}
		return entryTTIPEIsamID.clone();
	}

	/**
	 * Returns the entryTTIPEIsamSeqNum.
	 * 
	 * @return
	 */
	public int getEntryTTIPEIsamSeqNum() {
		return entryTTIPEIsamSeqNum;
	}

	/**
	 * Returns the header.
	 * 
	 * @return
	 */
	public Header getHeader() {
		return header;
	}

	/**
	 * Returns the iin.
	 * 
	 * @return
	 */
	public int getIIN() {
		return iin;
	}

	/**
	 * Returns the ipeID1.
	 * 
	 * @return
	 */
	public byte getIPEID1() {
		return ipeID1;
	}

	/**
	 * Returns the ipeID2.
	 * 
	 * @return
	 */
	public byte getIPEID2() {
		return ipeID2;
	}

	/**
	 * Returns the ipeID3.
	 * 
	 * @return
	 */
	public byte getIPEID3() {
		return ipeID3;
	}

	/**
	 * Returns the ipeID4.
	 * 
	 * @return
	 */
	public byte getIPEID4() {
		return ipeID4;
	}

	/**
	 * Returns the ipeInstanceID.
	 * 
	 * @return
	 */
	public IPEInstanceID getIPEInstanceID() {
		return ipeInstanceID;
	}

	/**
	 * Returns the ipePointer.
	 * 
	 * @return
	 */
	public byte getIPEPointer() {
		return ipePointer;
	}

	/**
	 * Returns the logDirEntry.
	 * 
	 * @return
	 */
	public LogDirEntry getLogDirEntry() {
		return logDirEntry;
	}

	/**
	 * Returns the originLocation.
	 * 
	 * @return
	 */
	public LOCE getOriginLocation() {
		return originLocation;
	}

	/**
	 * Returns the routeCode.
	 * 
	 * @return
	 */
	public LOCE getRoutingCode() {
		return routingCode;
	}

	/**
	 * Returns the seal.
	 * 
	 * @return
	 */
	public byte[] getSeal() {
		// The constructor always sets seal, so it is not null here. A copy is returned to keep it
		// unchanged.
		return seal.clone();
	}

	/**
	 * Returns the ttBitMap2.
	 * 
	 * @return
	 */
	public short getTTBitMap2() {
		return ttBitMap2;
	}

	/**
	 * Returns the ttTransactionType.
	 * 
	 * @return
	 */
	public ITSOCodeResolver.EventTypeCode getTTTransactionType() {
		return ttTransactionType;
	}

	/**
	 * Returns the userDefined.
	 * 
	 * @return
	 */
	public byte[] getUserDefined() {
		if (userDefined == null) {
			return null;
		}
		// This returns a copy, or null when no user-defined element was present.
		return userDefined.clone();
	}

	/**
	 * Returns Whether the Amount Paid field is present in the ttBitMap2.
	 * 
	 * @return
	 */
	public boolean isAmountPaidPresent() {
		// Bit 0 of ttBitMap2 also controls whether the companion, return and no-fare flags were
		// read. Without it they stay false.
		return ByteUtils.isBitSet(ttBitMap2, 0);
	}

	/**
	 * Returns Whether the CIPE ID field is present in the ttBitMap2.
	 * 
	 * @return
	 */
	public boolean isCIPEPresent() {
		return ByteUtils.isBitSet(ttBitMap2, 8);
	}

	/**
	 * Returns whether Customer movement inspection has taken place
	 * 
	 * @return
	 */
	public boolean isCMInspected() {
		// This reads bit 1 of the 4 CIPE flag bits, which are meaningful only when isCIPEPresent
		// is true.
		return ByteUtils.isBitSet(cipeFlags, 1);
	}

	/**
	 * Returns whether a companion is travelling
	 * 
	 * @return
	 */
	public boolean isCompanionTravelling() {
		return companionTravelling;
	}

	/**
	 * Returns Whether the Destination field is present in the ttBitMap2.
	 * 
	 * @return
	 */
	public boolean isDestinationPresent() {
		return ByteUtils.isBitSet(ttBitMap2, 1);
	}

	/**
	 * Returns Whether the Entry OID field is present in the ttBitMap2.
	 * 
	 * @return
	 */
	public boolean isEntryOIDPresent() {
		return ByteUtils.isBitSet(ttBitMap2, 10);
	}

	/**
	 * Returns Whether the Entry field is present in the ttBitMap2.
	 * 
	 * @return
	 */
	public boolean isEntryPresent() {
		return ByteUtils.isBitSet(ttBitMap2, 9);
	}

	/**
	 * Returns Whether the IIN field is present in the ttBitMap2.
	 * 
	 * @return
	 */
	public boolean isIINPresent() {
		return ByteUtils.isBitSet(ttBitMap2, 7);
	}

	/**
	 * Returns whether invalid travel has been detected
	 * 
	 * @return
	 */
	public boolean isInvalidTravelDetected() {
		// This reads bit 0 of the CIPE flag bits. It stays false when no CIPE block was read.
		return ByteUtils.isBitSet(cipeFlags, 0);
	}

	/**
	 * Returns Whether the IPE ID field is present in the ttBitMap2.
	 * 
	 * @return
	 */
	public boolean isIpeIdPresent() {
		return ByteUtils.isBitSet(ttBitMap2, 2);
	}

	/**
	 * Returns whether no fare was charged
	 * 
	 * @return
	 */
	public boolean isNoFareCharged() {
		return noFareCharged;
	}

	/**
	 * Returns Whether the origin field is present in the ttBitMap2.
	 * 
	 * @return
	 */
	public boolean isOriginPresent() {
		return ByteUtils.isBitSet(ttBitMap2, 3);
	}

	/**
	 * Returns whether this is a return ticket
	 * 
	 * @return
	 */
	public boolean isReturnTicket() {
		return returnTicket;
	}

	/**
	 * Returns Whether the route code field is present in the ttBitMap2.
	 * 
	 * @return
	 */
	public boolean isRouteCodePresent() {
		return ByteUtils.isBitSet(ttBitMap2, 5);
	}

	/**
	 * Returns Whether the User Defined Element is present in the ttBitMap2.
	 * 
	 * @return
	 */
	public boolean isUserDefinedElementPresent() {
		return ByteUtils.isBitSet(ttBitMap2, 11);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("TransientTicketRecord [header=");
		sb.append(header);
		sb.append(", ttBitMap2=");
		sb.append(Integer.toBinaryString(ttBitMap2));
		sb.append(", ttTransactionType=");
		sb.append(ttTransactionType);
		sb.append(", ");

		if (dateTimeStamp != null) {
			sb.append("dts=");
			sb.append(CalendarUtils.getRTDSFormattedDateWithTime(dateTimeStamp));
			sb.append(", ");
		}

		if (isAmountPaidPresent()) {
			sb.append("amountPaid=");
			sb.append(amountPaid);
			sb.append(", companionTravelled=");
			sb.append(companionTravelling);
			sb.append(", returnTicket=");
			sb.append(returnTicket);
			sb.append(", noFareCharged=");
			sb.append(noFareCharged);
			sb.append(", amountPaidVAT=");
			sb.append(", ");
		}

		if (isDestinationPresent()) {
			sb.append("destinationTT=");
			sb.append(destinationTT);
			sb.append(", ");
		}

		if (isIpeIdPresent()) {
			sb.append("ipePointer=");
			sb.append(ipePointer);
			sb.append(", ");
		}

		if (isOriginPresent()) {
			sb.append("originLocation=");
			sb.append(originLocation);
			sb.append(", ");
		}

		if (isRouteCodePresent()) {
			sb.append("routeCode=");
			sb.append(routingCode);
			sb.append(", ");
		}

		if (isIINPresent()) {
			sb.append("iin=");
			sb.append(iin);
			sb.append(", ");
		}

		if (isCIPEPresent()) {
			sb.append("ipeID1=");
			sb.append(ipeID1);
			sb.append(", ipeID2=");
			sb.append(ipeID2);
			sb.append(", ipeID3=");
			sb.append(ipeID3);
			sb.append(", ipeID4=");
			sb.append(ipeID4);
			sb.append(", InvalidTravelDetected=");
			sb.append(isInvalidTravelDetected());
			sb.append(", CMInspected=");
			sb.append(isCMInspected());
			sb.append(", ");
		}

		if (isEntryPresent()) {
			sb.append("entryTTIPEIsamID=");
			sb.append(ByteUtils
			              .byteArrayToString(this.entryTTIPEIsamID));
			sb.append(", entryTTIPEIsamSeqNum=");
			sb.append(entryTTIPEIsamSeqNum);
			sb.append(", entryDTS=");
			sb.append(CalendarUtils.getRTDSFormattedDateWithTime(entryDTS));
			sb.append(", ");
		}

		if (isEntryOIDPresent()) {
			sb.append("entryOID=");
			sb.append(entryOID);
			sb.append(", entryIINIndex=");
			sb.append(entryIINIndex);
			sb.append(", ");
		}

		if (isUserDefinedElementPresent()) {
			sb.append("userDefined=");
			sb.append(ByteUtils.byteArrayToString(userDefined));
		} else {
			sb.append("instanceID=");
			sb.append(ipeInstanceID);
			sb.append(", ");
			sb.append("seal=");
			sb.append(ByteUtils.byteArrayToString(seal));
		}
		sb.append("]");

		return sb.toString();
	}

}
