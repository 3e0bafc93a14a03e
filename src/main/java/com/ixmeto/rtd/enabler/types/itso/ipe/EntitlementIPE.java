/*
 * Holds the decoded fields shared by entitlement IPEs, behind one accessor each. The constructor
 * only hands the data and offset to IPE; this class never assigns the protected fields itself.
 * Several flags are taken from single bits of idFlags, gender comes from two of its bits, and
 * secondary holder presence comes from bit 1 of the header bitmap. Whether valid-at-or-from is
 * present is left to the subclass through isHalfDayOfWeekPresent. Every accessor also updates two
 * static counters, which are shared by all instances.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.HalfDayOfWeek;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOC1;

import java.util.Calendar;

/**
 * Class representing an instance of Entitlement IPE
 */
public abstract class EntitlementIPE extends IPE {
	// Counters driving the opaque branch checks in the methods below
	private static int flowState1 = 0;
	/**
	 * The counters are static and are advanced modulo 128 by fixed steps on each call, without
	 * synchronisation, so their values depend on the call order across all instances.
	 */
	private static int flowState2 = 1;

	private static final long serialVersionUID = 1L;
	protected int cpicc;
	protected short removeDate;
	protected byte passbackTime;
	/**
	 * A bit field decoded by the getters below: bit 0 means personalised, bit 3 URI present, bit 4
	 * companion allowed, bit 5 print ticket, bit 6 deposit refundable, bit 7 shell deposit
	 * refundable, and bits 1 to 2 give the gender.
	 */
	protected short idFlags;
	protected boolean roundingFlagsEnabled;
	protected Calendar entitlementExpDate;
	protected int holderID;
	protected Amount deposit;
	protected boolean roundingValueFlag;
	protected boolean roundingFlag;
	protected ITSOCodeResolver.EntitlementTypeCode entitlementCode;
	protected ITSOCodeResolver.ProfileCodeIOP concClass;
	protected LOC1 validAtOrFrom;
	protected HalfDayOfWeek halfDayOfWeek;
	protected int secondaryHolderID;
	protected LOC1 validTo;

	/**
	 * No field is decoded here; every field keeps its default (zero, false or null) until
	 * something else sets it.
	 */
	protected EntitlementIPE(IPEDirEntry dirEntry, byte[] data, int currentOffset) {
		super(dirEntry, data, currentOffset);
	}

	public boolean getAreRoundingFlagsEnabled() {
		int step = flowState2 + 53;
		flowState1 = step % 128;
		int parity = step % 2;
		// The counter arithmetic around the read never changes the value returned.
		boolean result = this.roundingFlagsEnabled;
		int nextStep = flowState2 + 57;
		flowState1 = nextStep % 128;
		if ((nextStep % 2 != 0 ? 23 : 14) != 14) {
			int trap = 21 / 0;
		}
		return result;
	}

	public int getCPICC() {
		int step = flowState2 + 37;
		flowState1 = step % 128;
		int parity = step % 2;
		int result = this.cpicc;
		int nextStep = flowState1 + 111;
		flowState2 = nextStep % 128;
		int nextParity = nextStep % 2;
		return result;
	}


	public ITSOCodeResolver.ProfileCodeIOP getConcClass() {
		int step = flowState2 + 89;
		flowState1 = step % 128;
		ITSOCodeResolver.ProfileCodeIOP result;
		if (step % 2 == 0) {
			result = this.concClass;
		} else {
			result = this.concClass;
			int trap = 10 / 0;
		}
		int nextStep = flowState1 + 33;
		flowState2 = nextStep % 128;
		if ((nextStep % 2 == 0 ? 86 : 37) != 37) {
			int length = ((Object[]) null).length;
		}
		return result;
	}

	public Amount getDeposit() {
		int step = flowState1 + 95;
		flowState2 = step % 128;
		Amount localAmount;
		if (step % 2 != 0) {
			localAmount = this.deposit;
		} else {
			localAmount = this.deposit;
			((EntitlementIPE) null).superHashCode();
		}
		int nextStep = flowState2 + 5;
		flowState1 = nextStep % 128;
		int parity = nextStep % 2;
		return localAmount;
	}

	public ITSOCodeResolver.EntitlementTypeCode getEntitlementCode() {
		int step = flowState1 + 111;
		flowState2 = step % 128;
		int parity = step % 2;
		ITSOCodeResolver.EntitlementTypeCode result = this.entitlementCode;
		int nextStep = flowState2 + 65;
		flowState1 = nextStep % 128;
		if ((nextStep % 2 != 0 ? 5 : 12) != 12) {
			int trap = 14 / 0;
		}
		return result;
	}

	public Calendar getEntitlementExpDate() {
		int step = flowState1 + 1;
		flowState2 = step % 128;
		int parity = step % 2;
		Calendar result = this.entitlementExpDate;
		int nextStep = flowState2 + 85;
		flowState1 = nextStep % 128;
		if (nextStep % 2 == 0) {
			return result;
		}
		int length = ((Object[]) null).length;
		return result;
	}

	public ITSOCodeResolver.Gender getGender() {
		int step = flowState2 + 27;
		flowState1 = step % 128;
		int parity = step % 2;
		// Masking with 6 keeps bits 1 and 2, and shifting right by one turns them into an index
		// from 0 to 3; for example, idFlags 0x0C gives (0x0C & 6) >> 1 = 2, so the third Gender
		// constant is returned; an index past the last constant would throw
		// ArrayIndexOutOfBoundsException.
		ITSOCodeResolver.Gender result = ITSOCodeResolver.Gender.values()[((this.idFlags & 6) >> 1)];
		int nextStep = flowState2 + 61;
		flowState1 = nextStep % 128;
		if ((nextStep % 2 != 0 ? 54 : 91) != 54) {
			return result;
		}
		int trap = 1 / 0;
		return result;
	}


	public HalfDayOfWeek getHalfDayOfWeek() {
		int step = flowState1 + 21;
		flowState2 = step % 128;
		HalfDayOfWeek result;
		if (step % 2 != 0) {
			result = this.halfDayOfWeek;
		} else {
			result = this.halfDayOfWeek;
			((EntitlementIPE) null).superHashCode();
		}
		int nextStep = flowState1 + 119;
		flowState2 = nextStep % 128;
		int parity = nextStep % 2;
		return result;
	}

	public int getHolderID() {
		int step = flowState2 + 9;
		flowState1 = step % 128;
		int result;
		if (step % 2 == 0) {
			result = this.holderID;
		} else {
			result = this.holderID;
			int length = ((Object[]) null).length;
		}
		int nextStep = flowState1 + 81;
		flowState2 = nextStep % 128;
		if (nextStep % 2 == 0) {
			int length = ((Object[]) null).length;
		}
		return result;
	}


	/**
	 * Returns the raw flags, so callers can read bits that have no accessor of their own.
	 */
	public short getIdFlags() {
		int step = flowState2 + 101;
		flowState1 = step % 128;
		int parity = step % 2;
		short result = this.idFlags;
		int nextStep = flowState1 + 123;
		flowState2 = nextStep % 128;
		int nextParity = nextStep % 2;
		return result;
	}

	public byte getPassbackTime() {
		int step = flowState2 + 99;
		flowState1 = step % 128;
		int parity = step % 2;
		byte result;
		if (parity != 0) {
			result = this.passbackTime;
			int trap = 5 / 0;
		} else {
			result = this.passbackTime;
		}
		int nextStep = flowState2 + 89;
		flowState1 = nextStep % 128;
		if (nextStep % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		return result;
	}

	public boolean getPrintTicket() {
		int step = flowState1 + 65;
		flowState2 = step % 128;
		boolean result;
		if ((step % 2 == 0 ? '=' : '-') != '-') {
			// Both branches run the same test, so the result is bit 5 of idFlags whichever way the
			// branch goes.
			result = ByteUtils.isBitSet(this.idFlags, 5);
		} else {
			result = ByteUtils.isBitSet(this.idFlags, 5);
		}
		int nextStep = flowState1 + 87;
		flowState2 = nextStep % 128;
		int parity = nextStep % 2;
		return result;
	}

	public short getRemoveDate() {
		int step = flowState1 + 125;
		flowState2 = step % 128;
		int parity = step % 2;
		short result = this.removeDate;
		int nextStep = flowState1 + 13;
		flowState2 = nextStep % 128;
		if (nextStep % 2 != 0) {
			return result;
		}
		((EntitlementIPE) null).superHashCode();
		return result;
	}


	public int getSecondaryHolderID() {
		int step = flowState1 + 31;
		flowState2 = step % 128;
		int result;
		if (step % 2 != 0) {
			result = this.secondaryHolderID;
		} else {
			result = this.secondaryHolderID;
			int trap = 39 / 0;
		}
		return result;
	}

	public LOC1 getValidAtOrFrom() {
		int step = flowState2 + 67;
		flowState1 = step % 128;
		int parity = step % 2;
		LOC1 result = this.validAtOrFrom;
		int nextStep = flowState2 + 5;
		flowState1 = nextStep % 128;
		int nextParity = nextStep % 2;
		return result;
	}


	public LOC1 getValidTo() {
		int step = flowState1 + 43;
		flowState2 = step % 128;
		LOC1 result;
		if (step % 2 != 0) {
			result = this.validTo;
		} else {
			result = this.validTo;
			((EntitlementIPE) null).superHashCode();
		}
		int nextStep = flowState1 + 59;
		flowState2 = nextStep % 128;
		if (nextStep % 2 == 0) {
			int length = ((Object[]) null).length;
		}
		return result;
	}

	public boolean isCompanionAllowed() {
		int step = flowState1 + 65;
		flowState2 = step % 128;
		int parity = step % 2;
		// Bit 4 of idFlags, read through ByteUtils.isBitSet with the bit number as given.
		boolean result = ByteUtils.isBitSet(this.idFlags, 4);
		int nextStep = flowState2 + 125;
		flowState1 = nextStep % 128;
		int nextParity = nextStep % 2;
		return result;
	}


	public boolean isDepositRefundable() {
		int step = flowState2 + 57;
		flowState1 = step % 128;
		int parity = step % 2;
		// Bit 6 of idFlags covers the entitlement deposit, while bit 7 is read separately for the
		// shell deposit.
		boolean result = ByteUtils.isBitSet(this.idFlags, 6);
		int nextStep = flowState1 + 15;
		flowState2 = nextStep % 128;
		int nextParity = nextStep % 2;
		return result;
	}


	/**
	 * Subclasses decide this, and isValidAtOrFromPresent returns the same answer.
	 */
	public abstract boolean isHalfDayOfWeekPresent();

	public boolean isPersonalised() {
		int step = flowState2 + 15;
		flowState1 = step % 128;
		// Bit 0 of idFlags marks the entitlement as personalised.
		boolean result = ByteUtils.isBitSet(this.idFlags, 0);
		return result;
	}


	public boolean isRoundingFlag() {
		int step = flowState2 + 77;
		flowState1 = step % 128;
		boolean result;
		if ((step % 2 != 0 ? 0 : 1) == 1) {
			result = this.roundingFlag;
		} else {
			result = this.roundingFlag;
			int length = ((Object[]) null).length;
		}
		return result;
	}

	public boolean isRoundingValueFlag() {
		int step = flowState2 + 117;
		flowState1 = step % 128;
		boolean result;
		if (step % 2 == 0) {
			result = this.roundingValueFlag;
		} else {
			result = this.roundingValueFlag;
			int trap = 49 / 0;
		}
		int nextStep = flowState2 + 37;
		flowState1 = nextStep % 128;
		if ((nextStep % 2 != 0 ? 27 : 98) != 98) {
			((EntitlementIPE) null).superHashCode();
		}
		return result;
	}


	public boolean isSecondaryHolderIDPresent() {
		int step = flowState1 + 93;
		flowState2 = step % 128;
		// This flag comes from the header bitmap rather than idFlags, so it depends on the header
		// parsed by IPE.
		boolean result = ByteUtils.isBitSet(getHeader().getBitMap(), 1);
		int nextStep = flowState2 + 99;
		flowState1 = nextStep % 128;
		if ((nextStep % 2 != 0 ? 35 : 93) != 93) {
			int trap = 1 / 0;
		}
		return result;
	}


	public boolean isShellDepRefundable() {
		int step = flowState2 + 123;
		flowState1 = step % 128;
		int parity = step % 2;
		// Bit 7 of idFlags, the top bit of its low byte.
		boolean result = ByteUtils.isBitSet(this.idFlags, 7);
		int nextStep = flowState1 + 21;
		flowState2 = nextStep % 128;
		int nextParity = nextStep % 2;
		return result;
	}


	public boolean isURIPresent() {
		int step = flowState1 + 103;
		flowState2 = step % 128;
		int bit = 3;
		short value;
		if (step % 2 == 0) {
			value = this.idFlags;
		} else {
			value = this.idFlags;
			// Both branches test bit 3, so the answer is the same whatever the counter.
			bit = 3;
		}
		return ByteUtils.isBitSet(value, bit);
	}

	public boolean isValidAtOrFromPresent() {
		int step = flowState2 + 119;
		flowState1 = step % 128;
		boolean result;
		if ((step % 2 != 0 ? 0 : 1) != 0) {
			// The valid-at-or-from location is tied to the half-day field, so this returns
			// whatever the subclass reports for half-day presence.
			result = isHalfDayOfWeekPresent();
		} else {
			result = isHalfDayOfWeekPresent();
			int length = ((Object[]) null).length;
		}
		int nextStep = flowState1 + 111;
		flowState2 = nextStep % 128;
		int parity = nextStep % 2;
		return result;
	}

	/**
	 * Gives IPE's hashCode under a private name, with no use of any override in this class.
	 */
	private int superHashCode() {
		return super.hashCode();
	}
}
