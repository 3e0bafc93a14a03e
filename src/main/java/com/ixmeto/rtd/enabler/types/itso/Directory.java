package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This class holds information about shell directory
 * 
 */
public class Directory implements Serializable {

	private static final long serialVersionUID = 1L;

	/*
	 * Directory header
	 */
	private Header header;

	/*
	 * List of products in shell, specified in this directory
	 */
	protected ArrayList<DirEntry> dirEntries;

	/*
	 * Sector allocation table, one byte per entry.
	 */
	private byte sct[];

	/*
	 * Copy of original sector allocation table
	 */
	private byte originalSct[];
	/*
	 * The directory sequence number encodes the version of the Directory.
	 */
	private short dirSeqNum;

	/*
	 * Instance ID
	 */
	private InstanceID instanceId;

	/*
	 * Seal
	 */
	private byte[] seal;

	private static final int logSlotBase = 0xE;

	protected Directory() {
		dirEntries = new ArrayList<DirEntry>();
		sct = null;
		originalSct = null;
		dirSeqNum = 0;
		instanceId = null;
		seal = null;
	}

	/**
	 * @param sh the shell this directory belongs to
	 * @param data raw data containing the directory
	 * @param offset offset of the directory within data
	 * @param isSingleOpGet whether log entries use the fixed slot base
	 */

	public Directory(ITSOShell sh, byte[] data, int offset, boolean isSingleOpGet) {
		
		dirEntries = new ArrayList<DirEntry>();
		sct = null;
		originalSct = null;
		dirSeqNum = 0;
		instanceId = null;
		seal = null;

		int sctLength = sh.getSCTLength();
		short numDirEntries = sh.getNumDirEntries();
		byte dirEntryLengthInBytes = DirEntry.LENGTH;

		byte[] dirData = null;

		header = new Header(data, offset);
		
		// The header occupies the first two bytes; directory entries start right after it.
		offset += Header.HEADER_LEN;
		
		// One buffer is reused for every entry, so entry constructors must copy what they keep
		// from it.
		dirData = new byte[dirEntryLengthInBytes];

		// first fill IPE dir entries
		for (int i = 0; i < numDirEntries - getNumLogEntries(); i++) {
			
			int j;
			boolean empty = true;
		
			for (j = 0; j < dirEntryLengthInBytes; j++) {
				dirData[j] = data[offset++];
				empty = empty && dirData[j] == 0; 
			}

			// An all-zero five-byte entry is stored as null to keep list indexes aligned with slot
			// numbers.
			if (empty) {
				dirEntries.add(null);
			}
			else {
				dirEntries.add(new IPEDirEntry(dirData, 0, i));
			}
			
		}

		// then fill Log dir entries
		
		for (int i = numDirEntries - getNumLogEntries(); i < numDirEntries; i++) {
			int j=0;
			boolean empty = true;
			
			for (j = 0; j < dirEntryLengthInBytes; j++) {
				dirData[j] = data[offset++];
				empty = empty && dirData[j] == 0;
			}

			if (empty) {
				dirEntries.add(null);
			}
			else {
				// With isSingleOpGet every log entry uses the fixed slot base; otherwise the slot
				// is derived from the entry index plus one.
				if(isSingleOpGet){
					dirEntries.add(new LogDirEntry(dirData, 0, i,logSlotBase));
				}else{
					dirEntries.add(new LogDirEntry(dirData, 0, i,i+1));
				}
			}
		}
		// now read sector allocation table
		originalSct = new byte[sctLength];
		for (int i = 0; i < sctLength; i++) {
			originalSct[i] = data[offset++];
		}
		// The raw table stores each sector pointer in a packed bit field; unpacking expands it to
		// one byte per entry.
		sct = unpackSct(sh.getNumSectors(), originalSct);

		// now read Dir Seq number
		dirSeqNum = ByteUtils.b2s(data[offset++]);

		// now read Instance ID
		instanceId = new InstanceID(offset, data);
		// The instance ID occupies five bytes, followed by an eight-byte seal.
		offset += InstanceID.PARSED_LENGTH;

		// now read seal
		seal = Arrays.copyOfRange(data, offset, offset + 8);

		// now set the state of Product entries
		for (int i = 0; i < numDirEntries - getNumLogEntries(); i++) {
			if (getDirEntry(i) != null) {
				IPEDirEntry de = (IPEDirEntry) getDirEntry(i);

				IPEDirEntry.ProductState s = IPEDirEntry.ProductState.UNUSED; // default state
				// Entries without a table slot keep the UNUSED state.
				if (i < sct.length) {
					// follow the chain of sector pointers until it ends
					byte sec = sct[i];
					int steps = 0;
					// The step limit stops the walk on a cyclic chain, and a self-pointing sector
					// also ends it.
					while (sec > 0 && sec < sh.getNumSectors() - 2
							&& sec - 1 < sct.length
							&& sec != sct[sec - 1]
							&& steps++ < sct.length) {
						sec = sct[sec - 1];
					}
					// The chain end value decides the state: the last sector number means VALID,
					// the one before means BLOCKED, anything else leaves UNUSED.
					if (sec == sh.getNumSectors() - 1) {
						// product is in VALID state - in use, no allocated and
						// free sectors
						s = IPEDirEntry.ProductState.VALID;
					}
					else if (sec == sh.getNumSectors() - 2) {
						// product is in BLOCKED state - in use, allocated and
						// no free sectors
						s = IPEDirEntry.ProductState.BLOCKED;
					}
				}
				de.productState = s;
			}
		}

	}
	
	private static byte[] unpackSct(short numSectors, byte[] src) {
		int mask = 0;
		byte srcNdx = 0;
		byte destBitsAllocated = 0;
		int srcBitsRemaining = 8;
		// The result holds one entry per sector minus three.
		byte[] b = new byte[numSectors - 3];
		// First we have to detect the number of bits needed
		while (mask < numSectors * 2 && mask < numSectors) {
			destBitsAllocated += 1;
			mask = 1 << destBitsAllocated;
		}

		for (int i = 0; i < numSectors - 3; i++) {
			int bitsLeft = srcBitsRemaining - destBitsAllocated;
			// A value wholly inside the current byte is isolated by shifting left past consumed
			// bits, then right to drop the rest.
			if (bitsLeft > 0) {
				// the whole value lies within the current source byte
				b[i] = (byte) ((src[srcNdx] & 0xff) << (0x8 - srcBitsRemaining));
				b[i] = (byte) ((b[i] & 0xff) >>> (0x8 - destBitsAllocated));
				srcBitsRemaining = bitsLeft;
			} else {
				byte nextNdx = (byte) (srcNdx + 1);
				b[i] = src[srcNdx];
				// keep only the remaining bits of the current source byte
				switch (srcBitsRemaining) {
					case 1:
						b[i] &= 0x01;
						break;
					case 2:
						b[i] &= 0x03;
						break;
					case 3:
						b[i] &= 0x07;
						break;
					case 4:
						b[i] &= 0x0f;
						break;
					case 5:
						b[i] &= 0x1f;
						break;
					case 6:
						b[i] &= 0x3f;
						break;
					case 7:
						b[i] &= 0x7f;
						break;
					default:
						break;
				}
				// then shift and add the leading bits of the next byte, if the value needs any
				int bitsFromNext = destBitsAllocated - srcBitsRemaining;
				b[i] = (byte) (b[i] << bitsFromNext);
				srcBitsRemaining = 0x8 - bitsFromNext;
				if (bitsFromNext > 0)
					b[i] += (byte) ((src[nextNdx] & 0xff) >>> srcBitsRemaining);
				srcNdx = nextNdx;
			}
		}

		return b;
		
	}

	/**
	 * Gets a list of directory entries (products information) stored in this
	 * shell.
	 * 
	 * @return list of DirEntry objects. Only entries actually pointing to
	 *         products are returned.
	 */
	public List<DirEntry> getDirEntries() {
		// Works on a copy so null slots are dropped without changing the indexed list.
		List<DirEntry> entries = new ArrayList<>(dirEntries);
		Iterator<DirEntry> iterator = entries.iterator();
		while (iterator.hasNext()){
			DirEntry de = iterator.next();
			if (de == null) {
				iterator.remove();
			}	
		}
		return entries;
	}
	
	/**
	 * Gets the direntry
	 * 
	 * @param i
	 *            0-based index of direntry.
	 * @return DirEntry object specified by i, or null if entry is empty.
	 */

	public DirEntry getDirEntry(int i) {
		return dirEntries.get(i);
	}
	
	/**
	 * Get directory sequence number
	 * 
	 * @return the directory sequence number.
	 */
	public short getDirSeqNum() {
		return dirSeqNum;
	}
	
	/**
	 * Get shell header
	 * 
	 * @return header object
	 */
	public Header getHeader() {
		return header;
	}
	
	/**
	 * Get shell instance iteration number
	 * 
	 * @return instance
	 */
	public byte getIns() {
		return instanceId.getIterationNum();
	}

	/**
	 * Get instance ID
	 * 
	 * @return instanceId object
	 */
	public InstanceID getInstanceID() {
		return instanceId;
	}
	
	/**
	 * Gets ISAMID from shell instance identifier.
	 * 
	 * @return ISAMID ASCII string contained in instance identifier.
	 */
	public String getIsamID() {
		return instanceId.getISAMID();
	}
	
	/**
	 * Get shell's key identifier.
	 * 
	 * @return KID
	 */
	public byte getKID() {
		return instanceId.getKID();
	}
	
	/**
	 * Gets number of log entries in directory
	 * 
	 * @return log entries count
	 */
	
	public byte getNumLogEntries() {
		// Bitmap bit 1 means one log entry and bit 2 means two; bit 1 wins if both are set, and
		// neither means none.
		byte n = 0;
		if (ByteUtils.isBitSet(header.getBitMap(), 1)){
			n = 1;
		}
		else if (ByteUtils.isBitSet(header.getBitMap(), 2)){
			n = 2;
		}
		
		return n;
	}

	/**
	 * Get the copy of original Sector Allocation Table (SCT).
	 * 
	 * @return The sector allocation table byte array clone.
	 */
	public byte[] getOriginalSCT() {
		byte[] tmpsc = null;
		if (null != originalSct) {
			tmpsc = originalSct.clone();
		}
		
		return tmpsc;
	}
	
	/**
	 * Get the copy of updated Sector Allocation Table
	 * 
	 * @return The sector allocation table byte array clone.
	 */
	
	public byte[] getSct() {
		if (null != sct) {
			return sct.clone();
		}
		
		return null;
	}
	
	/**
	 * Get shell seal.
	 * 
	 * @return A clone of shell seal.
	 */
	public byte[] getSeal() {
		if (null != seal) {
			return seal.clone();
		}
		
		return null;
	}
	
	/**
	 * Compare with other Directory object to check which one is newer.
	 * 
	 * @param dr
	 *            The directory object to compare with.
	 * @return true if this directory is not older than the given one.
	 */
	public boolean isNewerThan(Directory dr) {
		// Sequence number 0 counts as newer than 0xFF to handle wrap-around; equal numbers also
		// count as newer.
		if (dr.dirSeqNum == 0xFF) {
			// sequence number wrapped around
			if (this.dirSeqNum == 0) {
				return true;
			}
		}
		
		return (dr.dirSeqNum <= this.dirSeqNum);
	}

	/**
	 * Check if shell is blocked
	 * 
	 * @return A boolean if shell is blocked.
	 */
	public boolean isShellBlocked() {
		return ByteUtils.isBitSet(header.getBitMap(), 0);
	}
	
	/**
	 * Check and set blocked variable
	 * 
	 * @param sh
	 *            The ITSOShell object used to get block status.
	 */
	public void setShellBlocked(ITSOShell sh) {
		sh.blocked = isShellBlocked();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder r = new StringBuilder();
		r.append("Directory [header=");
		r.append(header);
		r.append(", ");        
		if (dirEntries != null) {
           	r.append("dirEntries=");
			r.append(getDirEntries());
			r.append(", ");
		}
		if (sct != null) {
			r.append("sct=[");
			for(int i=0; i < sct.length-1; i++)
			{
			  r.append(i+1);
			  r.append(":");
			  r.append(sct[i]);
			  r.append(", ");
			}
			r.append(sct.length);
			r.append(":");
			r.append(sct[sct.length-1]);
			r.append("], ");
		}
		r.append("dirSeqNum=");
		r.append(dirSeqNum);
		r.append(", ");
		if (instanceId != null) {
			r.append("instanceID=");
			r.append(instanceId);
			r.append(", ");
		}
		if (seal != null) {
			r.append("seal=0x");
			r.append(ByteUtils.byteArrayToString(seal));
			r.append(", ");
		}
		r.append("isShellBlocked=");
		r.append(isShellBlocked());
		r.append("]");
		return r.toString();
	}
	
	
}
