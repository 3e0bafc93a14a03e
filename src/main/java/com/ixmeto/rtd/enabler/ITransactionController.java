/*
 * Declares the operations a client can start on the transaction controller: seven product and
 * value modifications that each take a request plus a DownloadMode, a cancel by id, a status query
 * and four overloads for running pending requests. Every method returns void and reports only
 * through the ITransactionControllerCallback it is given; TransactionController answers each call
 * by starting a worker thread.
 */
package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.types.request.AddSTRRequest;
import com.ixmeto.rtd.enabler.types.request.AddStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeductSTRRequest;
import com.ixmeto.rtd.enabler.types.request.DeductStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeleteProductRequest;
import com.ixmeto.rtd.enabler.types.request.LoadProductRequest;
import com.ixmeto.rtd.enabler.types.request.UpdatePassExpiryDateRequest;

/**
 * Implemented by TransactionController, whose static getInstance returns an object of this type
 * obtained from ConfigManager.
 */
public interface ITransactionController {
	
	/*--------------------------------------------------------------------------*
	 *---------------<<<ALL WORK IS DONE ON NON-UI THREADS>>>-------------------*
	 *--------------------------------------------------------------------------*/

	void addStoredUse(AddStoredUseRequest request, DownloadMode mode, ITransactionControllerCallback callback);

	void addStrValue(AddSTRRequest request, DownloadMode mode, ITransactionControllerCallback callback);

	void cancelRequest(String id, ITransactionControllerCallback callback);

	void deductStoredUse(DeductStoredUseRequest request, DownloadMode mode, ITransactionControllerCallback callback);

	void deductStrValue(DeductSTRRequest request, DownloadMode mode, ITransactionControllerCallback callback);

	void deleteProduct(DeleteProductRequest request, DownloadMode mode, ITransactionControllerCallback callback);

	void loadProduct(LoadProductRequest request, DownloadMode mode, ITransactionControllerCallback callback);

	/**
	 * The four overloads differ only in which filters they supply; TransactionController sends an
	 * omitted primary key, card type or secondary key to its worker as null.
	 */
	void performPendingRequests(ITransactionControllerCallback callback);

	void performPendingRequests(String primaryKey, CardType cardType, ITransactionControllerCallback callback);

	void performPendingRequests(String secondaryKey, ITransactionControllerCallback callback);
	
	void performPendingRequests(String secondaryKey, String primaryKey, CardType cardType, ITransactionControllerCallback callback);

	/**
	 * The id is passed on as the key of the status query.
	 */
	void queryStatus(String id, QueryMode mode, ITransactionControllerCallback callback);
	
	void updatePassExpiryDate(UpdatePassExpiryDateRequest request, DownloadMode mode, ITransactionControllerCallback callback);

}
