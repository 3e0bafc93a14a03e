package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOC1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * A value group extension type 3 as read from a value records data group.
 */
public class VGX3 extends VGX implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * An array of {@link Reservation} objects, populated with the reservation
     * data present in this value group extension.
     */
    private Reservation[] reservations;

    /** A {@link Calendar} object set to the date and time of last validation. */
    private Calendar lastValidationDts;

    /** A {@link LOC1} object representing the location of the last validation. */
    private LOC1 lastValidationLoc;

    /** The booking reference, with surrounding whitespace removed. */
    private String bookingRef;


    /**
     * A re-usable constructor which populates this header information for this
     * value group.
     *
     * @param reservationCount The number of reservations to be described by this value group
     * @param offset The offset to read from
     * @param vgxData The raw byte data that this value group is defined by
     */
    protected VGX3(final int reservationCount, int offset, final byte[] vgxData) {
        // The superclass parses the common header from offset. Reading starts size bytes past
        // offset, and size is overwritten below with the full extension length.
        super(offset, vgxData);

        reservations = null;
        lastValidationLoc = null;

        int indexPtr = size + offset;

        // The last-validation date and time takes 3 bytes, hence the fixed +3 that follows.
        lastValidationDts = CalendarUtils.byteArrayToDTS(vgxData, indexPtr);

        indexPtr += 3; // +3 slice DTS

        lastValidationLoc = new LOC1(indexPtr, vgxData);
        // LOC1 fields vary in length, so the pointer advances by the parsed length rather than a
        // fixed count.
        indexPtr += lastValidationLoc.getFullLOC1().length;

        // The booking reference is a fixed 8-byte field decoded with the platform default charset.
        // Trimming drops padding, so an all-space field becomes an empty string.
        bookingRef = new String(vgxData, indexPtr, 8).trim();

        indexPtr += 8;

        List<Reservation> resList = new ArrayList<Reservation>();
        Reservation res;

        // A zero or negative count reads nothing and leaves an empty array, never null.
        // Reservations are read back to back, each starting where the previous one ended.
        for (int i = 0; i < reservationCount; i++) {
            res = new Reservation(indexPtr, vgxData);
            resList.add(res);

            // Each reservation reports its own length because its two LOC1 fields can differ in
            // size.
            indexPtr += res.getRecordLength();
        }

        reservations = new Reservation[resList.size()];
        reservations = resList.toArray(reservations);

        // size now spans the header, fixed fields and every reservation, measured from offset.
        // VRDG rounds this up to a 4-byte boundary to find the next field.
        size = (indexPtr - offset);
    }


    /**
     * Returns the booking reference of this reservation.
     *
     * @return  the booking reference of this reservation, or an empty string if
     *          there is no booking reference selected.
     */
    public String getBookingRef() {
        return bookingRef;
    }


    /**
     * Returns the date and time that this instance, and this IPE, was last validated.
     * 
     * @return  The date and time that this IPE was last validated, as a
     *          {@link Calendar} object.
     */
    public Calendar getDtsLastValidation() {
        return lastValidationDts;
    }


    /**
     * Returns the location code of the location at which the last validation of
     * this instance took place.
     * 
     * @return  The {@link LOC1} that this IPE was last validated at.
     */
    public LOC1 getLocLastValidation() {
        return lastValidationLoc;
    }


    /**
     * Gets an array of this IPE's reservations.
     * <p/>
     * If there are no reservations included in this VGX3, this
     * method will return an array with length zero.
     * </p>
     * 
     * @return  An array of {@link Reservation}s representing
     *          all of the present reservations in this VGX3.
     */
    public Reservation[] getReservations() {
        // This is a shallow copy, so callers cannot reorder or replace entries in the stored
        // array, but they share the Reservation objects.
        return reservations.clone();
    }


    /**
     * Returns a representation of this value group extension as a string.
     *
     * @return A string representation of this value group extension.
     */
    @Override
    public String toString() {
        final StringBuilder vgx3String = new StringBuilder();
        vgx3String.append("VGX3 [");
        vgx3String.append(super.toString());

        vgx3String.append("dtsLastValidation=")
                  .append(CalendarUtils.getRTDSFormattedDateWithTime(lastValidationDts));

        vgx3String.append(", locLastValidation=")
                  .append(lastValidationLoc);

        vgx3String.append(", bookingRef=")
                  .append(bookingRef);

        vgx3String.append(", reservations=")
                  .append(Arrays.toString(reservations));

        vgx3String.append("]");
        return vgx3String.toString();
    }

    /**
     * The concept of a reservation, displaying information about a traveler's
     * seat reservation for a portion of a journey.
     *
     */
    public static class Reservation implements Serializable {

        private static final long serialVersionUID = 1L;

        /** A {@link Calendar} object set to the date and time of departure. */
        private final Calendar dtsLegDeparture;

        /** The service ID of this reservation. */
        private final String legServiceId;


        private final LOC1 legOrigin;
        private final LOC1 legDestination;

        private final String coach;
        private final ITSOCodeResolver.SeatPositionCode seatDirection;
        private final String seatNum;
        private final String accomAttribute;
        private final ITSOCodeResolver.BerthPosition berthPosition;

        private final boolean cabinShared;

        /** The type of reservation. */
        private final byte reservationType;

        /** The length of this reservation (in bytes). */
        final int recordLength;


        /**
         * Creates a new instance of {@link Reservation}, populated with the
         * parsed data contained in a reservation block.
         *
         * @param offset The point at which to start reading from the passed data.
         * @param vrdgData The raw data that this reservation is derived from.
         */
        protected Reservation (final int offset, final byte[] vrdgData) {
            // The fixed fields total 20 bytes (3+6+2+3+4+1+1) plus the two LOC1 lengths.
            // recordLength is computed from the pointer, so adding a field here updates it
            // automatically.
            int indexPtr = offset;

            dtsLegDeparture = CalendarUtils.byteArrayToDTS(vrdgData, indexPtr);
            indexPtr += 3;

            // The service ID is decoded with the default charset and kept untrimmed, unlike the
            // booking reference.
            legServiceId = new String(vrdgData, indexPtr, 6);
            indexPtr += 6;

            legOrigin = new LOC1(indexPtr, vrdgData);
            indexPtr += legOrigin.getFullLOC1().length;

            legDestination = new LOC1(indexPtr, vrdgData);
            indexPtr += legDestination.getFullLOC1().length;

            coach = new String(vrdgData, indexPtr, 2);
            indexPtr += 2;

            seatNum = new String(vrdgData, indexPtr, 3);
            indexPtr += 3;

            accomAttribute = new String(vrdgData, indexPtr, 4);
            indexPtr += 4;

            // Seat direction, berth position and reservation type share one byte
            seatDirection = ITSOCodeResolver.SeatPositionCode.values()[(vrdgData[indexPtr] & 0xC0) >>> 6];
            // Bits 7-6 select the seat direction and bits 5-4 the berth position, each by enum
            // ordinal. Reordering either enum changes the decoding, and an enum with fewer than
            // four constants can throw ArrayIndexOutOfBoundsException. Example: 0xA3 gives seat
            // ordinal 2, berth ordinal 2 and type 3.
            berthPosition = ITSOCodeResolver.BerthPosition.values()[(vrdgData[indexPtr] & 0x30) >>> 4];

            // The low nibble gives a reservation type from 0 to 15.
            reservationType = (byte) (vrdgData[indexPtr] & 0x0F);

            indexPtr += 1;

            // Only the cabin-shared flag is read from this byte, but the whole byte is consumed.
            cabinShared = ByteUtils.isBitSet(vrdgData[indexPtr], 7);

            indexPtr += 1;

            // The length covers every byte read from offset, including the flag byte just skipped.
            recordLength = indexPtr - offset;
        }

        /**
         * Returns the accomodation attribute.
         *
         * @return  The accomodation attribute.
         */
        public String getAccomAttribute() {
            return accomAttribute;
        }
        

        /**
         * Gets the <code>BERTH_POSITION</code> field for this {@link Reservation}.
         * @return  The <code>BERTH_POSITION</code> field for this {@link Reservation}.
         */
        public ITSOCodeResolver.BerthPosition getBerthPosition() {
            return berthPosition;
        }

        /**
         * Returns the coach of this reservation.
         *
         * @return  The coach of this reservation.
         */
        public String getCoach() {
            return coach;
        }
        

        /**
         * Returns the date and time of departure for this reservation.
         * 
         * @return The date and time of departure, as a {@link Calendar} object.
         */
        public Calendar getDtsLegDeparture() {
            return dtsLegDeparture;
        }


        /**
         * Returns the destination location of this reservation.
         *
         * @return  The destination location of this reservation.
         */
        public LOC1 getLegDestination() {
            return legDestination;
        }


        /**
         * Returns the origin location of this reservation.
         *
         * @return  the origin location of this reservation.
         */
        public LOC1 getLegOrigin() {
            return legOrigin;
        }


        /**
         * Returns the leg's service ID.
         * 
         * @return The leg's service ID.
         */
        public String getLegServiceID() {
            return legServiceId;
        }


        /**
         * Returns the type of this reservation.
         *
         * @return  the type of this reservation.
         */
        public byte getReservationType() {
            return reservationType;
        }


        /**
         * Returns the direction seats should face.
         *
         * @return  the direction seats should face.
         */
        public ITSOCodeResolver.SeatPositionCode getSeatDirection() {
            return seatDirection;
        }


        /**
         * Returns the reserved seat number.
         *
         * @return  The reserved seat number.
         */
        public String getSeatNum() {
            return seatNum;
        }


        /**
         * Returns whether this reservation is for the traveler to share a cabin.
         *
         * @return  <code>true</code> if reservation is for traveller to share a cabin with others.
         */
        public boolean isCabinShared() {
            return cabinShared;
        }


        /**
         * Returns the length of this reservation.
         *
         * @return The length of this reservation (in bytes).
         */
        protected final int getRecordLength() {
            return recordLength;
        }


        @Override
        public String toString() {
            final StringBuilder reservationString = new StringBuilder();
            reservationString.append("Reservation [");

            reservationString.append("dtsLegDeparture=")
                             .append(CalendarUtils.getRTDSFormattedDateWithTime(dtsLegDeparture));

            reservationString.append(", legServiceID=")
                             .append(legServiceId);

            reservationString.append(", legOrigin=")
                             .append(legOrigin);

            reservationString.append(", legDestination=")
                             .append(legDestination);

            reservationString.append(", coach=")
                             .append(coach);

            reservationString.append(", seatNum=")
                             .append(seatNum);

            reservationString.append(", accomAttribute=")
                             .append(accomAttribute);

            reservationString.append(", seatDirection=")
                             .append(seatDirection);
            
            reservationString.append(", berthPosition=")
                             .append(berthPosition);

            reservationString.append(", reservationType=")
                             .append(reservationType);

            reservationString.append(", cabinShared=")
                             .append(cabinShared);

            reservationString.append("]");

            return reservationString.toString();
        }

    }
}
