package com.ixmeto.rtd.enabler.types.itso.vrdg;

import java.io.Serializable;

/**
 * Base class for a value group header. It decodes the length, ref and ref number fields, and
 * records in size how many bytes the header used.
 */
public class VGX implements Serializable
{
	private static final long	serialVersionUID	= 1L;

	private byte				length				= 0;
	private short				ref					= 0;
	private int					refNum				= 0;

	protected int				size				= 0;

	/**
	 * A General value group starts at "beginIndex" and is "size" bytes long.
	 * 
	 * @param beginIndex Starting index in byte array
	 * @param block Byte Array to read value group from
	 */
	protected VGX(int beginIndex, byte[] block)
	{
		byte beginSize = 0;
		byte vrcsVgxRefNumLength = 0;

		// The upper six bits of the first byte are the length. The lower two bits go into ref
		// below.
		this.length = (byte) ((block[beginIndex + beginSize] & 0xFF) >>> 2);

		vrcsVgxRefNumLength = (byte) (block[beginIndex + beginSize++] & 0x3);
		// ref is 10 bits: the low two bits of byte 0, then all of byte 1. For bytes 0x15 0x34
		// 0x56, length=5 and ref=0x134.
		this.ref = (short) ((vrcsVgxRefNumLength << 8) | (0xFF & block[beginIndex + beginSize++]));

		vrcsVgxRefNumLength = (byte) (this.ref >>> 8);

		// The top two bits of ref decide whether a third byte is read. For values 2 and 3 no byte
		// is read and refNum stays 0.
		switch (vrcsVgxRefNumLength)
		{

		case 0:
		{
			this.refNum = this.ref & 0xFF;
			break;
		}

		case 1:
		{
			// For 0x15 0x34 0x56 this gives refNum=0x3456 and a header size of 3.
			this.refNum = ((this.ref & 0xFF) << 8) | (0xFF & block[beginIndex + beginSize++]);
			break;
		}
		}

		// size is 2 or 3 here. Subclasses start their own fields at beginIndex + size and then
		// overwrite size with the whole record length.
		this.size = beginSize;
	}

	protected final int getSize()
	{
		return size;
	}

	/**
	 * @return the length field, taken from the upper six bits of the first byte
	 */
	public byte getVGXLength()
	{
		return length;
	}

	public short getVGXRef()
	{
		return ref;
	}

	public int getVGXRefNum()
	{
		return refNum;
	}

	@Override
	public String toString()
	{
		return "length=" + length + ", VGXRef=" + ref + ", VGXRefNum=" + refNum;
	}
}
