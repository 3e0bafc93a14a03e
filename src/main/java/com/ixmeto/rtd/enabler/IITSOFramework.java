package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.callback.IITSOFrameworkCallback;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.util.List;

/**
 * Card detection and product reads.
 */
public interface IITSOFramework {

	/**
	 * Reports detected cards to the callback from now on; a null callback stops the reports.
	 *
	 * @param cont   also report a card already detected
	 * @param ifOnly reader ids to report cards from; none means every reader
	 */
	void detectCard(IDetectCardCallback callback, boolean cont, String... ifOnly);

	/**
	 * The detected card, read again first when refresh is set; null without one.
	 */
	CardInformation detectCard(boolean refresh) throws RTDEException;

	/** Reads the products of the detected card for the directory entries. */
	List<Product> getProducts(DirEntry... dirEntries) throws RTDEException;

	/**
	 * Asynchronous form of getProducts: the products or the outcome code go to the callback.
	 */
	void getProducts(IITSOFrameworkCallback callback, DirEntry... dirEntries);

	/**
	 * Products of the detected card whose TYP, PTYP and directory entry index are among the given
	 * ones (null or empty: any).
	 */
	void searchProducts(IITSOFrameworkCallback callback, int[] typs, int[] ptyps, int[] indexes);
}
