/*
 * Handles framework callbacks for one card sync, using the response given at construction as the
 * fallback payload. On completion the outcome code is copied into that response's status. On
 * SUCCESS the card is detected again and read through a new ProductReader, so the event carries
 * the products read after the sync. Any other code sends the earlier response instead.
 */
package com.sybevik.smartcard;

import android.util.Log;

import com.ixmeto.rtd.enabler.IITSOFramework;
import com.ixmeto.rtd.enabler.ITSOFramework;
import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage;

/**
 * Bridges framework transaction callbacks to the React event "cardSyncCompleted". Only onComplete
 * emits an event, also when the card can't be read again after the sync; the other callbacks just
 * log.
 */
public final class TransactionControllerCallback implements ITransactionControllerCallback {
    private final SmartCardSyncResponse products;
    private final EventEmitter eventEmitter;
    /**
     * The framework singleton is fetched when the callback is created and used only to detect the
     * card in onComplete.
     */
    private final IITSOFramework itsoFramework = ITSOFramework.getInstance();

    public TransactionControllerCallback(SmartCardSyncResponse products, EventEmitter eventEmitter) {
        this.products = products;
        this.eventEmitter = eventEmitter;
    }

    @Override
    public void onCardDetected() {
        Log.i("OnCardDetected", "card is detected");
    }

    @Override
    public void onComplete(Outcome outcome) {
        try {
            // A null outcome throws here, before setStatus, so the catch sends products with
            // whatever status it already had.
            final String status = outcome.getCode().toString();
            products.setStatus(status);
            switch (outcome.getCode()) {
                case SUCCESS: {
                    // The reader gets the same status string, so the freshly read response is tied
                    // to this outcome.
                    final ProductReader productReader = new ProductReader(status);
                    final CardInformation cardInfo = itsoFramework.detectCard(false);
                    final SmartCardSyncResponse smartCardSyncResponse = productReader.readProductsFromCard(cardInfo);
                    this.eventEmitter.sendEvent("cardSyncCompleted", smartCardSyncResponse);
                    break;
                }

                default:
                    // Any non-SUCCESS code sends the response from construction, now carrying the
                    // updated status.
                    this.eventEmitter.sendEvent("cardSyncCompleted", products);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // The sync has still ended: the products read before it go with its outcome.
            this.eventEmitter.sendEvent("cardSyncCompleted", products);
        }
    }

    @Override
    public void onErrorRetrying(Outcome outcome) {
        Log.i("OnErrorRetrying", "On error retrying");
    }

    @Override
    public void onQueryComplete(ResponseMessage responseMessage) {
        Log.i("onQueryComplete", "onQueryComplete");
    }

    @Override
    public void onRequestAccepted(String requestId) {
        Log.i("OnRequestAccepted", "card Request accepted");
    }
}
