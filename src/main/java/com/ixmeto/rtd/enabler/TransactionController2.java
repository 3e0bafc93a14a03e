/*
 * Declares the card transaction operations: loading and deleting products, adding and deducting
 * STR value and stored uses, updating pass expiry, running pending requests, cancelling a request
 * and querying status. Each product or value operation takes a request object, a DownloadMode and
 * a callback, and returns an Outcome. queryStatus is the only method that returns a
 * ResponseMessage and the only one declaring RTDEException.
 */
package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.request.AddSTRRequest;
import com.ixmeto.rtd.enabler.types.request.AddStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeductSTRRequest;
import com.ixmeto.rtd.enabler.types.request.DeductStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeleteProductRequest;
import com.ixmeto.rtd.enabler.types.request.LoadProductRequest;
import com.ixmeto.rtd.enabler.types.request.UpdatePassExpiryDateRequest;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage;

interface TransactionController2 {

    Outcome loadProduct(LoadProductRequest loadRequest, DownloadMode downloadMode, ITransactionControllerCallback callback);

    Outcome deleteProduct(DeleteProductRequest deleteRequest, DownloadMode downloadMode, ITransactionControllerCallback callback);

    Outcome addStrValue(AddSTRRequest addStrRequest, DownloadMode downloadMode, ITransactionControllerCallback callback);

    Outcome deductStrValue(DeductSTRRequest deductSTRRequest, DownloadMode downloadMode, ITransactionControllerCallback callback);

    Outcome addStoredUse(AddStoredUseRequest addStoredUseRequest, DownloadMode downloadMode, ITransactionControllerCallback callback);

    Outcome deductStoredUse(DeductStoredUseRequest deductStoredUseRequest, DownloadMode downloadMode, ITransactionControllerCallback callback);

    Outcome updatePassExpiryDate(UpdatePassExpiryDateRequest updatePassExpiryDateRequest, DownloadMode downloadMode, ITransactionControllerCallback callback);

    /**
     * The four performPendingRequests overloads take progressively more selectors: none, a card
     * id, a card id and type, then a reader id, card id and type.
     */
    Outcome performPendingRequests(ITransactionControllerCallback callback);

    Outcome performPendingRequests(String cardId, ITransactionControllerCallback callback);

    Outcome performPendingRequests(String cardId, CardType cardType, ITransactionControllerCallback callback);


    Outcome performPendingRequests(String readerId, String cardId, CardType cardType, ITransactionControllerCallback callback);

    /**
     * Takes the callback before the reader id, unlike queryStatus, which puts the reader id first.
     */
    Outcome cancelRequest(ITransactionControllerCallback callback, String readerId);

    ResponseMessage queryStatus(String readerId, QueryMode queryMode, ITransactionControllerCallback callback) throws RTDEException;
}
