/*
 * Decodes one packed binary product entry into typed fields, read-only after construction, with
 * getters and a diagnostic toString. The constructor lets IPE read the header, then moves a byte
 * cursor from the header's end through bit-packed fields, several of which share a byte. The
 * header's format revision sets the amount width and the order of the optional fields. Header
 * bitmap bits decide which optional fields exist. The same presence predicates are used again in
 * toString, so they must match the layout the constructor read.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.DayOfWeek;
import com.ixmeto.rtd.enabler.types.itso.Header;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOC1;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRType22;
import com.ixmeto.rtd.enabler.types.itso.vrdg.ValueRecord;

import java.util.Calendar;

public class Type22 extends IPE {
   private static final long serialVersionUID = 0x1L;
   private short removeDate;
   private int productRetailer;
   /**
    * Raw 16-bit flag word, big-endian from two bytes; the boolean getters below each test one bit
    * of it.
    */
   private int flags;
   private byte passbackTime;
   private Calendar issueDate;
   /**
    * An 11-bit value, so 0 to 2047; toString reads it as minutes after midnight of the directory
    * entry's expiry date.
    */
   private short expiryTime;
   private byte autoRenewQuantity;
   private ITSOCodeResolver.AccomodationClassCode classCode;
   private byte validityCode;
   private Calendar validityStartDTS;
   private short promotionCode;
   private DayOfWeek validOnDayCode;
   private short numAdults;
   private short numChildren;
   private short numConcession;
   private Amount amountPaid;
   private int concPassIssuerCostCentre;
   /**
    * Stays 0 when header bitmap bit 3 is clear, so 0 cannot be told apart from an absent field.
    */
   private short passDuration;
   /**
    * Null unless the format revision is 2 and header bitmap bit 1 is set.
    */
   private String routeCode;
   /**
    * Null when the matching presence predicate is false; the same holds for validTo.
    */
   private LOC1 validAtOrFrom;
   private LOC1 validTo;

   /**
    * Expects data to start at the entry's header, since reading begins at Header.HEADER_LEN. A
    * short array surfaces as ArrayIndexOutOfBoundsException partway through.
    */
   Type22(IPEDirEntry entry, byte[] data, int offset) {
      super(entry, data, 0);
      int pos = Header.HEADER_LEN;
      this.removeDate = ByteUtils.b2s(data[pos++]);
      this.productRetailer = (data[pos++] & 255) << 8 | data[pos++] & 255;
      this.flags = (data[pos++] & 255) << 8 | data[pos++] & 255;
      this.passbackTime = (byte)(data[pos++] & 63);
      // A 14-bit value from a full byte plus the top 6 bits of the next; bytes 0x12 0x34 give
      // 0x1234 >>> 2 = 1165. The cursor stays on the second byte because its low 2 bits belong to
      // expiryTime.
      this.issueDate = CalendarUtils.createITSODate(((data[pos++] & 255) << 8 | data[pos] & 252) >>> 2);
      // Low 2 bits of this byte, all of the next, and the top bit of the one after; bytes 0x01
      // 0x2C 0x80 give 512 + 88 + 1 = 601, which toString shows as 10:01.
      this.expiryTime = (short)(((data[pos++] & 3) << 9 | (data[pos++] & 255) << 1 | (data[pos] & 128) >>> 7) & 65535);
      // Shares its byte with expiryTime's last bit; bit 6 is not read.
      this.autoRenewQuantity = (byte)(data[pos++] & 63);
      // The 3-bit value indexes the enum by ordinal, so the enum's constant order must follow the
      // encoded order.
      this.classCode = ITSOCodeResolver.AccomodationClassCode.values()[(data[pos] & 224) >>> 5];
      this.validityCode = (byte)(data[pos++] & 31);
      this.validityStartDTS = CalendarUtils.byteArrayToDTS(data, pos);
      pos += DTS_LENGTH;

      this.promotionCode = ByteUtils.b2s(data[pos++]);
      this.validOnDayCode = new DayOfWeek((short)data[pos]);
      ++pos;
      this.numAdults = ByteUtils.b2s(data[pos++]);
      this.numChildren = ByteUtils.b2s(data[pos++]);
      this.numConcession = ByteUtils.b2s(data[pos++]);
      // Only the low 4 bits are read; the top half of this byte is skipped.
      byte amountLowNibble = (byte)(data[pos++] & 15);
      int amountValue;
      // Format revision 2 stores the amount in four bytes, earlier revisions in two
      if (this.getHeader().getFormatRevision() == 2) {
         // Big-endian and signed, because the first byte is not masked before the shift.
         amountValue = data[pos++] << 24 | (data[pos++] & 255) << 16 | (data[pos++] & 255) << 8 | data[pos++] & 255;
      } else {
         // Signed 16-bit value sign-extended to int: bytes 0xFF 0x9C give -256 | 156 = -100.
         amountValue = data[pos++] << 8 | data[pos++] & 255;
      }

      // The top nibble and the low 12 bits of these two bytes are split: bytes 0x3A 0xBC give high
      // nibble 3 and amount code 0xABC = 2748.
      byte amountHighNibble = (byte)((data[pos] & 240) >>> 4);
      short amountCode = (short)((data[pos++] & 15) << 8 | data[pos++] & 255);
      this.amountPaid = new Amount(amountHighNibble, amountCode, amountLowNibble, amountValue);
      if (this.isCPICCPresent()) {
         this.concPassIssuerCostCentre = (data[pos++] & 255) << 8 | data[pos++] & 255;
      }

      // Optional fields are variable-length and depend on flags, so each is read only when
      // present, and pos must be advanced exactly as far as each one reached or every later field
      // is misread.
      if (this.getHeader().getFormatRevision() == 2) {
         if (this.isPassDurationPresent()) {
            this.passDuration = ByteUtils.b2s(data[pos++]);
         }

         if (this.isRouteCodePresent()) {
            // Route code is a fixed 5-byte field.
            this.routeCode = ByteUtils.byteArrayToString(data, pos, 5);
            pos += 5;
         }

         if (this.isValidAtOrFromPresent()) {
            // LOC1 is variable-length, so the cursor advances by the length of the encoded bytes
            // it actually took.
            this.validAtOrFrom = new LOC1(pos, data);
            pos += this.validAtOrFrom.getFullLOC1().length;
         }

         if (this.isValidToPresent()) {
            this.validTo = new LOC1(pos, data);
            pos += this.validTo.getFullLOC1().length;
         }
      } else {
         if (this.isValidAtOrFromPresent()) {
            this.validAtOrFrom = new LOC1(pos, data);
            pos += this.validAtOrFrom.getFullLOC1().length;
         }

         if (this.isValidToPresent()) {
            this.validTo = new LOC1(pos, data);
            pos += this.validTo.getFullLOC1().length;
         }

         // In earlier revisions passDuration comes after the locations, not before them.
         if (this.isPassDurationPresent()) {
            this.passDuration = ByteUtils.b2s(data[pos]);
            ++pos;
         }
      }

      // Must run last, once pos points past the final optional field, because the trailing data
      // starts there.
      this.parseInstanceAndSeal(data, pos);
   }

   public Amount getAmountPaid() {
      return this.amountPaid;
   }

   public byte getAutoRenewQuantity() {
      return this.autoRenewQuantity;
   }

   public int getCPICC() {
      return this.concPassIssuerCostCentre;
   }

   public ITSOCodeResolver.AccomodationClassCode getClassCode() {
      return this.classCode;
   }

   public int getExpiryTime() {
      return this.expiryTime;
   }

   public int getFlags() {
      return this.flags;
   }

   public Calendar getIssueDate() {
      return this.issueDate;
   }

   /**
    * Fails with ClassCastException if the superclass's newest record is not a VRType22.
    */
   public VRType22 getNewestVR_2() {
      return (VRType22)super.getNewestVR();
   }

   /**
    * Narrows the inherited result; getNewestVR_2 calls super.getNewestVR(), so there is no
    * recursion back into this method.
    */
   @Override
   public ValueRecord getNewestVR() {
      return getNewestVR_2();
   }

   public short getNumAdults() {
      return this.numAdults;
   }

   public short getNumChildren() {
      return this.numChildren;
   }

   public short getNumConcession() {
      return this.numConcession;
   }

   public short getPassDuration() {
      return this.passDuration;
   }

   public byte getPassbackTime() {
      return this.passbackTime;
   }

   public boolean getPrintReceipt() {
      return ByteUtils.isBitSet(this.flags, 6);
   }

   public boolean getPrintTicket() {
      return ByteUtils.isBitSet(this.flags, 5);
   }

   public int getProductRetailer() {
      return this.productRetailer;
   }

   public short getPromotionCode() {
      return this.promotionCode;
   }

   public short getRemoveDate() {
      return this.removeDate;
   }

   public String getRouteCode() {
      return this.routeCode;
   }

   public LOC1 getValidAtOrFrom() {
      return this.validAtOrFrom;
   }

   public DayOfWeek getValidOnDayCode() {
      return this.validOnDayCode;
   }

   public LOC1 getValidTo() {
      return this.validTo;
   }

   public byte getValidityCode() {
      return this.validityCode;
   }

   public Calendar getValidityStartDTS() {
      return this.validityStartDTS;
   }

   /**
    * Controls whether the constructor reads the two-byte cost-centre field; getCPICC returns 0
    * when this bit is clear.
    */
   public boolean isCPICCPresent() {
      return ByteUtils.isBitSet(this.getHeader().getBitMap(), 4);
   }

   @Override
   public boolean isIINPresent() {
      return ByteUtils.isBitSet(this.getHeader().getBitMap(), 0);
   }

   public boolean isPassDurationPresent() {
      return ByteUtils.isBitSet(this.getHeader().getBitMap(), 3);
   }

   /**
    * Route code exists only in revision 2; any other revision returns false whatever the bitmap
    * holds.
    */
   public boolean isRouteCodePresent() {
      if (this.getHeader().getFormatRevision() == 2) {
         return ByteUtils.isBitSet(this.getHeader().getBitMap(), 1);
      }
      return false;
   }

   public boolean isTransferable() {
      return ByteUtils.isBitSet(this.flags, 0);
   }

   public boolean isValidAMSaturdays() {
      return ByteUtils.isBitSet(this.flags, 11);
   }

   public boolean isValidAMSundays() {
      return ByteUtils.isBitSet(this.flags, 13);
   }

   public boolean isValidAMWeekdays() {
      return ByteUtils.isBitSet(this.flags, 9);
   }

   /**
    * In revision 2 this tests the same bitmap bit 1 as route code and validTo, so the three fields
    * are present or absent together.
    */
   public boolean isValidAtOrFromPresent() {
      return ByteUtils.isBitSet(this.getHeader().getBitMap(), 1);
   }

   public boolean isValidOffPeakOnly() {
      return ByteUtils.isBitSet(this.flags, 8);
   }

   public boolean isValidPMSaturdays() {
      return ByteUtils.isBitSet(this.flags, 12);
   }

   public boolean isValidPMSundays() {
      return ByteUtils.isBitSet(this.flags, 14);
   }

   public boolean isValidPMWeekdays() {
      return ByteUtils.isBitSet(this.flags, 10);
   }

   public boolean isValidPublicHols() {
      return ByteUtils.isBitSet(this.flags, 15);
   }

   /**
    * Revision 2 tests bit 1, shared with the other location fields; other revisions test bit 2.
    */
   public boolean isValidToPresent() {
      if (this.getHeader().getFormatRevision() == 2) {
         return ByteUtils.isBitSet(this.getHeader().getBitMap(), 1);
      }
      return ByteUtils.isBitSet(this.getHeader().getBitMap(), 2);
   }

   @Override
   public String toString() {
      // Starts from the superclass text and ends with the closing bracket, so its output must not
      // close the bracket itself.
      StringBuilder builder = new StringBuilder(super.toString());
      builder.append(", removeDate=");
      builder.append(this.removeDate);
      builder.append(", productRetailer=");
      builder.append(this.productRetailer);
      builder.append(", isTransferable=");
      builder.append(this.isTransferable());
      builder.append(", printTicket=");
      builder.append(this.getPrintTicket());
      builder.append(", printReceipt=");
      builder.append(this.getPrintReceipt());
      builder.append(", isValidOffPeakOnly=");
      builder.append(this.isValidOffPeakOnly());
      builder.append(", isValidAMWeekdays=");
      builder.append(this.isValidAMWeekdays());
      builder.append(", isValidPMWeekdays=");
      builder.append(this.isValidPMWeekdays());
      builder.append(", isValidAMSaturdays=");
      builder.append(this.isValidAMSaturdays());
      builder.append(", isValidPMSaturdays=");
      builder.append(this.isValidPMSaturdays());
      builder.append(", isValidAMSundays=");
      builder.append(this.isValidAMSundays());
      builder.append(", isValidPMSundays=");
      builder.append(this.isValidPMSundays());
      builder.append(", isValidPublicHols=");
      builder.append(this.isValidPublicHols());
      builder.append(", passbackTime=");
      builder.append(this.passbackTime);
      builder.append(", issueDate=");
      builder.append(CalendarUtils.getRTDSFormattedDateWithTime(this.issueDate));
      builder.append(", expiryTime=");
      builder.append(this.expiryTime);
      // Expiry time is held in minutes after midnight of the expiry date
      Calendar expiryDateTime = CalendarUtils.createITSOBaseDate();
      // Cleared first so no fields from the base date stay in place; setTime then sets all of
      // them.
      expiryDateTime.clear();
      // Uses the directory entry's expiry date, not issueDate, as the day to which the minutes are
      // added.
      expiryDateTime.setTime(this.getIPEDirEntry().getExpiryDate().getTime());
      // An expiryTime of 2047 gives hour 34 and
      // minute 7, which a lenient calendar rolls into 10:07 the next day.
      expiryDateTime.set(Calendar.HOUR_OF_DAY, this.expiryTime / 60);
      expiryDateTime.set(Calendar.MINUTE, this.expiryTime % 60);
      builder.append(", ExpiryDateWithTime=");
      builder.append(CalendarUtils.getRTDSFormattedDateWithTime(expiryDateTime));
      builder.append(", autoRenewQuantity=");
      builder.append(this.autoRenewQuantity);
      builder.append(", classCode=");
      builder.append(this.classCode);
      builder.append(", validityCode=0x");
      builder.append(Integer.toHexString(this.validityCode));
      builder.append(", validityStartDTS=");
      builder.append(CalendarUtils.getRTDSFormattedDateWithTime(this.validityStartDTS));
      builder.append(", promotionCode=0x");
      builder.append(Integer.toHexString(this.promotionCode));
      builder.append(", validOnDayCode=");
      builder.append(this.validOnDayCode);
      builder.append(", adults=");
      builder.append(this.numAdults);
      builder.append(", children=");
      builder.append(this.numChildren);
      builder.append(", concession=");
      builder.append(this.numConcession);
      builder.append(", amountPaid=");
      builder.append(this.amountPaid);
      // Optional fields are printed only when their presence predicate holds, the same test the
      // constructor used, so absent fields never show their defaults.
      if (this.isCPICCPresent()) {
         builder.append(", concPassIssuerCostCentre=");
         builder.append(this.concPassIssuerCostCentre);
      }

      if (this.isValidAtOrFromPresent()) {
         builder.append(", validAtOrFrom=");
         builder.append(this.validAtOrFrom);
      }

      if (this.isValidToPresent()) {
         builder.append(", validTo=");
         builder.append(this.validTo);
      }

      if (this.isPassDurationPresent()) {
         builder.append(", passDuration=");
         builder.append(this.passDuration);
      }

      if (this.isRouteCodePresent()) {
         builder.append(", routeCode=0x");
         builder.append(this.routeCode);
      }

      if (this.isIINPresent()) {
         builder.append(", IIN=");
         builder.append(this.iin);
      }

      // Instance ID, seal and IIN are inherited fields, set from the trailing bytes after the
      // optional fields.
      builder.append(", instanceID=").append(this.ipeInstanceID);
      builder.append(", seal=0x").append(ByteUtils.byteArrayToString(this.seal));
      builder.append(", VRDGs=").append(this.getVRDGs());
      builder.append("]");
      return builder.toString();
   }
}
