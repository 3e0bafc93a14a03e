package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.OtherUtils;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.Header;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEInstanceID;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRDG;
import com.ixmeto.rtd.enabler.types.itso.vrdg.ValueRecord;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Parse an entire Entitlement, of any version  
 */
public abstract class IPE implements Product {
	/** Serial version UID for Java Serialisability */
	private static final long serialVersionUID = 0;

	/** Class Logger */
	private static final Logger logger = Logger.getLogger(IPE.class.getName());

	/** Length of a Date Time Stamp */
	public static final int DTS_LENGTH = 3;

	/** Number of bytes per block */
	public static final int BYTES_PER_BLOCK = 4;
	
	/** Length of a Seal */
	public static final int SEAL_LENGTH = 8;
	
	/**
	 * Two leading bytes every supported type skips before its own fields, as Type14 does.
	 */
	private static final int BASE_IPE_LENGTH = 2;

	/**
	 * IPE Directory Entry for IPE, giving TYP, current block version,
	 * has value group and length 
	 */
	private final IPEDirEntry dirEntry;
	
	/** The IPE Header indicating a number of aspects of the IPE */
	protected Header header;

	/** IIN, or a default value when none is present */
	protected int iin = 0x0009AAFD;

	/** Instance identifier */
	protected IPEInstanceID ipeInstanceID = null;

	/** The seal */
	protected byte[] seal = null;

	/** Value Records */
	private ArrayList<VRDG> vrdgs = new ArrayList<VRDG>(2);

	/**
	 * Constructor for those IPEs which haven't had their header parsed
	 * 
	 * @param dirEntry IPE Directory Entry for this IPE
	 */
	protected IPE(final IPEDirEntry dirEntry) {
		// The header is left null here, so isIINPresent and the type-specific presence checks must
		// not run until a subclass sets it.
		this.dirEntry = dirEntry;
	}
	
	/**
	 * Constructor for those IPEs which already have their header parsed
	 * 
	 * @param dirEntry IPE Directory Entry for this IPE
	 * @param data entire IPE bytes.
	 * @param currentOffset where to start reading in bytes
	 */
	protected IPE(final IPEDirEntry dirEntry, final byte[] data,
			final int currentOffset) {
		this.dirEntry = dirEntry;

		// The header is read before any subclass field, since the bitmap it holds decides which
		// optional fields follow.
		this.header = new Header(data, currentOffset);
	}

	/**
	 * Utility method for parsing Blocks Used and then copying whole blocks
	 * from the given list into the given byte stream until enough bytes have
	 * been read or the list ends.
	 * 
	 * @param bytes List of byte arrays, one for each block
	 * @param baos ByteArrayOutputStream to add bytes to
	 * @param firstBlockIndex the index of the first block to read from
	 * @return the index of the next block to read from
	 */
	private static int readBlocks(final List<byte[]> bytes, 
			ByteArrayOutputStream baos,
			int firstBlockIndex) {
		// The first block must hold the length byte, so an empty list or an index past the end
		// throws IndexOutOfBoundsException, which getInstance turns into a CorruptIPE.
		int blockIndex = firstBlockIndex;

		/* Blocks Used value with its low two bits cleared, plus a fixed
		 * 16 bytes */
		final int bytesToRead = (((bytes.get(blockIndex)[0] & 0xFC) 
			>>> 2) << 2) + 16;
		
		// The same stream is reused for each value group, so the previous group's bytes must be
		// cleared first.
		baos.reset(); /* Clear out any previous contents */
		
		/* Continue while we still need to read bytes */
		while (baos.size() < bytesToRead && blockIndex < bytes.size()) { 
			// Whole blocks are copied, so the buffer can run up to three bytes past bytesToRead; a
			// list that ends early leaves it short without any error.
			final byte[] block = bytes.get(blockIndex++);
			baos.write(block, 0, block.length); 
		}
		
		return blockIndex;
	}

	/**
	 * Get the specific IPE object for potentially multiple sets of block bytes
	 * for an IPE.
	 * 
	 * @param dirEntry IPE Directory Entry for this IPE
	 * @param bytes a list of block bytes
	 * 
	 * @return parsed IPE, or a CorruptIPE if the bytes could not be parsed
	 */
	public static IPE getInstance(final IPEDirEntry dirEntry, 
		final List<byte[]> bytes) {
		
		// Only IndexOutOfBoundsException is caught, so a short buffer becomes a CorruptIPE while
		// any other runtime failure still propagates.
		try {
			if (!isSupported(dirEntry.getTYP())) {
				return new UnsupportedIPE(dirEntry, bytes);
			}

			// The IPE proper always starts at block zero; blocks after it are read as value
			// groups.
			int blockIndex = 0;			
			IPE ipe = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			blockIndex = readBlocks(bytes, baos, blockIndex);
			
			logger.finer("Full IPE: " + ByteUtils.byteArrayToString(baos.toByteArray()));

			switch (dirEntry.getTYP()) {
			case 2:				
				ipe = new Type2(dirEntry, baos.toByteArray(), 0);
				break;
			case 14:
				ipe = new Type14(dirEntry, baos.toByteArray(), 0);
				break;
			case 16:
				ipe = new Type16(dirEntry, baos.toByteArray(), 0);
				break;
				case 22:
				ipe = new Type22(dirEntry, baos.toByteArray(), 0);
				break;
				case 23:
				ipe = new Type23(dirEntry, baos.toByteArray(), 0);
				break;
				case 24:
				ipe = new Type24(dirEntry, baos.toByteArray(), 0);
				break;
			case 27:
				ipe = new Type27(dirEntry, baos.toByteArray(), 0);
				break;
			case 28:
				ipe = new Type28(dirEntry, baos.toByteArray(), 0);
				break;
			case 29:
				ipe = new Type29(dirEntry, baos.toByteArray(), 0);
				break;
			default:
				break;
			}
			
			// A value group is only attached when the type is supported, and that check must match
			// the switch above, or ipe stays null here and the add throws.
			if (isSupported(dirEntry.getTYP()) && dirEntry.getHasValueGroup()) {
				logger.info("Type " + dirEntry.getTYP() 
					+ " IPE has value group");
				
				// Each loop pass consumes one length-prefixed group; a group list that ends
				// mid-group still gives a shorter VRDG rather than a failure.
				while (blockIndex < bytes.size()) {
					blockIndex = readBlocks(bytes, baos, blockIndex);	
					ipe.vrdgs.add(new VRDG(dirEntry.getTYP(), 0, baos
						.toByteArray()));
				}
			}
			
			return ipe;
		} catch (final IndexOutOfBoundsException e) {
			logger.severe("Error parsing IPE, appears to be corrupt");
			logger.severe(OtherUtils.getStackTrace(e));
			
			return new CorruptIPE(dirEntry, bytes);
		}
	}
	
	/**
	 * @param typ the TYP
	 * @return true if full functionality available for this IPE, false 
	 * otherwise
	 */
	public static boolean isSupported(final short typ) {
		// Keep this list in step with the switch in getInstance, because every type that returns
		// true here must have a case there.
		switch(typ) {
		case 2:
		case 14:
		case 16:
		case 22:
		case 23:
		case 24:
		case 27:
		case 28:
		case 29:
			return true;
		default:
			return false;
		}
	}
	
	/**
	 * Parse an IIN or padding bits as required and the entire Instance Number.
	 * Always begins on a block boundary 
	 * 
	 * @param data buffer of bytes to parse
	 * @param currentOffset where to start parsing from
	 */
	protected final void parseInstanceAndSeal(final byte[] data, 
		int currentOffset) {		
		// The IIN and its padding are placed so the instance ID always starts on a block boundary.
		// For example, at offset 13 with an IIN present, the padding runs to 13, the IIN takes
		// bytes 13 to 15, and the ID starts at 16.
		if (isIINPresent()) {
			/* Skip padding so that the 3 IIN bytes end on a block boundary */
			
			while ((currentOffset + 3) % BYTES_PER_BLOCK != 0) {
				currentOffset++;
			}
			
			/* IIN is 3 bytes / 24 bits */
			this.iin = ((data[currentOffset++] & 0xFF) << 16)
					| ((data[currentOffset++] & 0xFF) << 8)
					| (data[currentOffset++] & 0xFF);
		} else {
			/* Skip padding up to the next block boundary */
			
			while (currentOffset % BYTES_PER_BLOCK != 0) {
				currentOffset++;
			}
		}

		// The instance ID is read in place from data at this aligned offset, so the offset must
		// not move before it.
		this.ipeInstanceID = new IPEInstanceID(currentOffset, data);

		/* Skip the 8 bytes of the instance ID */
		currentOffset += IPEInstanceID.PARSED_LENGTH;

		// An array shorter than the seal's end is padded with zeros by copyOfRange rather than
		// throwing.
		this.seal = Arrays.copyOfRange(data, currentOffset, currentOffset
				+ SEAL_LENGTH);
	}

	@Override
	public DirEntry getDirEntry() {
		return getIPEDirEntry();
	}

	public IPEDirEntry getIPEDirEntry() {
		return dirEntry;
	}

	/**
	 * @return the header
	 */
	public Header getHeader() {
		return header;
	}

	/** @return the iin */
	public int getIIN() {
		return iin;
	}

	/** @return IPE instance ID * */
	public IPEInstanceID getIPEInstanceID() {
		return ipeInstanceID;
	}

	/**
	 * Return the newest Value Record of the newest Value Record Dependent Group
	 * 
	 * @return newest VR
	 */
	public ValueRecord getNewestVR() {
		return (getNewestVRDG() != null) ? this.getNewestVRDG().getNewestVR()
				: null;
	}

	/**
	 * @return the newest VRDG (the first one held)
	 */
	public VRDG getNewestVRDG() {
		return (vrdgs.size() > 0) ? vrdgs.get(0) : null;
	}

	/** @return the seal */
	public byte[] getSeal() {
		// Throws NullPointerException if parseInstanceAndSeal has not run yet.
		return seal.clone();
	}

	/**
	 * Get all Value Record Dependent Groups. Newest is first.
	 * 
	 * @return all VRDGs
	 */
	public List<VRDG> getVRDGs() {
		// Returns a copy so callers cannot reorder or change the held groups.
		return new ArrayList<VRDG>(vrdgs);
	}

	/**
	 * @return true if "Instance Identifying Number" is being used
	 */
	public boolean isIINPresent() {
		return ByteUtils.isBitSet(this.getHeader().getBitMap(), 0);
	}

	@Override
	public String toString() {
		return "Type " + dirEntry.getTYP() + " IPE [dirEntry=" + dirEntry
				+ ", header=" + header;
	}
}
