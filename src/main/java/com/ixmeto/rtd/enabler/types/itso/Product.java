package com.ixmeto.rtd.enabler.types.itso;

import java.io.Serializable;

/**
 * A product held on the card (an IPE or a log), reached through its directory entry.
 */
public interface Product extends Serializable {

	/** @return the directory entry the product was read through */
	DirEntry getDirEntry();
}
