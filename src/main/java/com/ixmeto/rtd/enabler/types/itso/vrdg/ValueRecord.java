/*
 * Reads the 10-byte header shared by all value records: a 4-bit transaction type, a 12-bit
 * sequence number, a 3-byte date-time stamp, a 4-byte ISAM ID and a 1-byte action sequence number.
 * Subclasses call this first, then read from their own offset plus recordSpan; toString starts
 * with a comma so subclasses splice it inside their brackets.
 */
package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;

import java.io.Serializable;
import java.util.Calendar;

/**
 * This superclass represents the record fields common to all value records. Each subclass reads its
 * own fields after these.
 */
public abstract class ValueRecord implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Number of bytes occupied by the common value record fields. */
	protected static final int recordSpan = 10;

	private static final int isamIdLength = 4;

	private short txnSeqNum = 0;
	private String isamId = null;
	private short actionSeqNum = 0;
	private ITSOCodeResolver.EventTypeCode txnType;
	private Calendar dts;

	public ValueRecord(int offset, byte[] data) {
		// The high nibble indexes EventTypeCode.values(), so the enum's declaration order must
		// match the codes, and a nibble past its last constant throws
		// ArrayIndexOutOfBoundsException.
		this.txnType =
				ITSOCodeResolver.EventTypeCode.values()[(data[offset] & 0xF0) >>> 4];
		// The first byte's low nibble and the whole second byte form the sequence number; 0x3A
		// 0x05 gives type index 3 and sequence 0xA05, 2565.
		this.txnSeqNum =
				(short) (((data[offset++] & 0x0F) << 8) | (data[offset++] & 0xFF));
		this.dts = CalendarUtils.byteArrayToDTS(data, offset);
		offset += 3;
		this.isamId = ByteUtils.byteArrayToString(data, offset, isamIdLength);
		offset += isamIdLength;
		// The 2 + 3 + 4 + 1 bytes read here add up to recordSpan.
		this.actionSeqNum = ByteUtils.b2s(data[offset]);
	}

	public short getActionSeqNum() {
		return this.actionSeqNum;
	}

	public Calendar getDTS() {
		return this.dts;
	}

	public String getISAMID() {
		return this.isamId;
	}

	public short getTXNSeqNum() {
		return this.txnSeqNum;
	}

	public ITSOCodeResolver.EventTypeCode getTxnType() {
		return this.txnType;
	}

	@Override
	public String toString() {
		return new StringBuilder(", TxnType=").append(this.txnType).append(", TxnSeqNum=")
				.append(this.txnSeqNum).append(", DTS=")
				.append(CalendarUtils.getRTDSFormattedDateWithTime(this.dts)).append(", ISAM ID=0x")
				.append(this.isamId).append(", ActionSeqNum=").append(this.actionSeqNum).toString();
	}
}
