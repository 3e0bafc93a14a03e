package com.ixmeto.rtd.enabler.callback;

import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage;

/**
 * Progress and results of a transaction controller operation.
 */
public interface ITransactionControllerCallback {

	/** The card the operation needs is present. */
	void onCardDetected();

	/** The operation has ended with this outcome. */
	void onComplete(Outcome outcome);

	/** A step failed and is tried again. */
	void onErrorRetrying(Outcome outcome);

	/** The server's answer to a status query. */
	void onQueryComplete(ResponseMessage responseMessage);

	/** The server accepted the request with this id. */
	void onRequestAccepted(String requestId);
}
