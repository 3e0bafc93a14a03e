package com.ixmeto.rtd.enabler.types.itso;

/**
 * Directory holding a single IPE directory entry.
 */

public class DirectoryCMD4 extends Directory {

	private static final long serialVersionUID = 1L;

	/**
	 * Default single param constructor
	 * 
	 * @param buffer specified as raw byte array which contains the 
	 * 			 static data of the single directory entry.
	 * @param offset within the buffer specifying where this section  
	 * 			 starts from.
	 */
	public DirectoryCMD4(byte[] buffer, int offset) {
		
		super();
		
		// Check if this directory entry is empty.
		boolean empty = true;
		// An entry is five bytes; all zero means empty and is stored as null so index 0 always
		// exists.
		for (int j = 0; j < DirEntry.LENGTH; j++) {
			empty = empty && buffer[offset + j] == 0;
		}

		if (empty) {
			dirEntries.add(null);
		}
		else {
			// The entry is read straight from the buffer at the given offset, always as slot 0.
			dirEntries.add(new IPEDirEntry(buffer,offset,0));
		}

	}
	
}
