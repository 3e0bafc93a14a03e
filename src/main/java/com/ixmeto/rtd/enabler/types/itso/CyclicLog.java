package com.ixmeto.rtd.enabler.types.itso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class holds information about cyclic transient 
 * ticket records log.
 *
 */
public class CyclicLog implements Product {

	private static final long serialVersionUID = 1L;

	/*
	 * log entry, specified in the directory
	 */
	private final LogDirEntry dirEntry;

	/*
	 * Array, containing all transient ticket records in log.
	 */
	private final ArrayList<TransientTicketRecord>   records;

	/**
	 * @param dE log directory entry
	 * @param rec raw data of the log records
	 */
	public CyclicLog(LogDirEntry dE, List<byte[]> rec) {
		super();
		dirEntry = dE;
		// Records keep the order of the raw list, so list position matches log slot position used
		// by getCurrentRecord.
		records  = new ArrayList<TransientTicketRecord>(rec.size());
		for (byte[] bs : rec) {
			TransientTicketRecord r;
			try {
				r = null;
				// A record made entirely of zero bytes, or an empty array, is treated as an unused
				// slot and stored as null.
				for (byte b : bs) {
					if (b != 0) {
						r = new TransientTicketRecord(dE, bs);
						break;
					}
				}
				records.add(r);
			}
			catch (IndexOutOfBoundsException e) {
				records.add(null);
			}
		}
	}

	/**
	 * Gets the most recent log record
	 * 
	 * @return most recent log record.
	 */
	public TransientTicketRecord getCurrentRecord() {
		// Only a log directory entry in normal mode has a current record; otherwise null is
		// returned.
		if (!this.dirEntry.isNormalMode()) {
			return null;
		}
		else {
			if (records.size() > 0) {
				// The offset points one past the newest record; adding size before subtracting one
				// keeps the index non-negative, e.g. size 4, offset 0 gives index 3, offset 2
				// gives index 1.
				int ndx = (records.size() + dirEntry.getRecordOffset() - 1) % records.size();
				return records.get(ndx);
			}
		}
		return null;
	}
	/* (non-Javadoc)
	 * @see com.ixmeto.rtd.enabler.types.itso.Product#getDirEntry()
	 */
	@Override
	public LogDirEntry getDirEntry() {
		return dirEntry;
	}
	/**
	 * Gets the list of transient ticket records in log.
	 * 
	 * @return list of unmodifiable transient ticket records
	 */
	public List<TransientTicketRecord> getTransientTicketRecords() {
		// The list may contain null entries for empty or unparsable slots.
		return Collections.unmodifiableList(records);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "CyclicLog [dirEntry=" + dirEntry + ", records=" + records + "]";
	}

}
