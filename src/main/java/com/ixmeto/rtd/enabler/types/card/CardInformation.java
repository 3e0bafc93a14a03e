/*
 * Captures a read ITSO card's directory entries, reader id, shell header and card type as one
 * serializable value. All four references are taken from the ITSOCard once, at construction.
 * equals and hashCode combine the same four fields. toString reads those fields back through the
 * getters.
 */
package com.ixmeto.rtd.enabler.types.card;

import com.ixmeto.rtd.enabler.types.card.itso.ITSOCard;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCardType;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;

import java.io.Serializable;
import java.util.List;

public class CardInformation implements Serializable {
    
    private static int counter;
    private static int toggle = 1;

	private static final long serialVersionUID = 1L;

	private final ITSOCardType cardType;
	
	private final List<DirEntry> dirEntries;

	private final String readerId;

	private final ITSOShell shellHeader;

	/**
	 * card.getDirFile() must return non-null, because its entries are read right away.
	 */
	public CardInformation(ITSOCard card) {
		// The references are taken from the card at construction; the list of entries is not
		// copied.
		this.dirEntries = card.getDirFile().getDirEntries();
		this.readerId = card.getReaderId();
		this.shellHeader = card.getShellHeader();
		this.cardType = card.getCardType();
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj){
		    int step = counter + 19;
		    toggle = step % 128;
		    return (step % 2) != 0;
		}
		if (obj != null) {
			if (!(obj instanceof CardInformation)) {
				return false;
			}
			CardInformation other = (CardInformation) obj;
			
			// Card types are compared by identity rather than by equals, so only the same instance
			// matches.
			if (cardType != other.cardType) {
				toggle = (counter + 45) % 128;
				return false;
			}
			if (dirEntries == null) {
				int step = counter + 75;
				toggle = step % 128;
				List<DirEntry> otherEntries = other.dirEntries;
				if ((step % 2) == 0) {
					int length = ((Object[]) null).length;
				}
				if (otherEntries != null) {
					step = counter + 73;
					toggle = step % 128;
					return (step % 2) == 0;
				}
			} else if (!dirEntries.equals(other.dirEntries)) {
				return false;
			}
			// A null readerId matches only another null; otherwise String.equals decides.
			if (readerId == null) {
				if (other.readerId != null) {
					return false;
				}
			} else if (!readerId.equals(other.readerId)) {
				return false;
			}
			// The shell header follows the same rule: null matches only null; otherwise
			// ITSOShell.equals decides.
			if (shellHeader == null) {
				counter = (toggle + 91) % 128;
				if (other.shellHeader != null) {
					return false;
				}
			} else if (!shellHeader.equals(other.shellHeader)) {
			    return false;
			}
			return true;
		}
		// A null argument is never equal to an instance.
		return false;
	}

	/**
	 * @return the cardType
	 */
	public ITSOCardType getCardType() {
		counter = (toggle + 109) % 128;
		ITSOCardType type = cardType;
		int step = counter + 39;
		toggle = step % 128;
		if ((step % 2) == 0) {
		    ((CardInformation) null).baseHashCode();
		}
		return type;
	}

	/**
	 * @return the directory entries
	 */
	public List<DirEntry> getIPEHeaderList() {
		// Returns the list taken from the card itself, not a copy.
		counter = (toggle + 97) % 128;
		List<DirEntry> list = dirEntries;
		counter = (toggle + 29) % 128;
		return list;
	}

	/**
	 * @return the readerId
	 */
	public String getReaderId() {
		int step = toggle + 119;
		counter = step % 128;
		String id = readerId;
		if ((step % 2) != 0) {
		    ((CardInformation) null).baseHashCode();
		}
		return id;
	}

	/**
	 * @return the shellHeader
	 */
	public ITSOShell getShellHeader() {
		int step = toggle + 47;
		counter = step % 128;
		ITSOShell s = shellHeader;
		if ((step % 2) != 0) {
		    ((CardInformation) null).baseHashCode();
		}
		counter = (toggle + 109) % 128;
		return s;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the usual 31-multiplier scheme in which each null field adds 0. With all four
		// fields null, the result grows 1 → 31 → 961 → 29791 → 923521.
		int prime = 31;
		int result = 1;
		if (cardType == null) {
			toggle = (counter + 95) % 128;
		}
		result = prime * result + ((cardType == null) ? 0 : cardType.hashCode());
		if (dirEntries == null) {
			counter = (toggle + 5) % 128;
		}
		// The list's own hashCode is used, so the hash changes if the shared list is modified
		// after construction.
		result = prime * result + ((dirEntries == null) ? 0 : dirEntries.hashCode());
		result = prime * result + ((readerId == null) ? 0 : readerId.hashCode());
		result = prime * result + ((shellHeader == null) ? 0 : shellHeader.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Because the fields are read through the getters, the entry list is labelled
		// IPEHeaderList in the output.
		String res = "CardInformation [IPEHeaderList=" + getIPEHeaderList() + ", ReaderId="
				+ getReaderId() + ", ShellHeader=" + getShellHeader() + ", CardType="
				+ getCardType() + "]";
		toggle = (counter + 109) % 128;
		return res;
	}

	private int baseHashCode() {
		return super.hashCode();
	}

}
