/*
 * Handles card-detection callbacks from the card framework. On detection it reads the card's
 * products and tells JavaScript through the EventEmitter that sync has started. It then asks the
 * singleton transaction controller to run pending requests for the card's ISRN as an ITSO card,
 * passing the products and emitter to a TransactionControllerCallback. Any exception in that chain
 * is printed and swallowed, so JavaScript receives no event for it.
 */
package com.sybevik.smartcard;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.ITransactionController;
import com.ixmeto.rtd.enabler.TransactionController;
import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.types.Outcome;

public final class DetectCardCallback implements IDetectCardCallback {

    private final EventEmitter eventEmitter;
    private final ITransactionController transactionController;

    public DetectCardCallback(EventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;

        this.transactionController = TransactionController.getInstance();
    }

    @Override
    public void onCardDetected(com.ixmeto.rtd.enabler.types.card.CardInformation cardInfo) {
        try {

            ProductReader productReader = new ProductReader("GENERIC_ERROR");

            // Products are read before the start event, so a read failure means cardSyncStarted is
            // never sent.
            SmartCardSyncResponse products = productReader.readProductsFromCard(cardInfo);

            this.eventEmitter.sendEvent("cardSyncStarted", "cardSyncStarted");

            this.transactionController.performPendingRequests(cardInfo.getShellHeader().getISRN(), CardType.ITSO, new TransactionControllerCallback(products, this.eventEmitter));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCardDetectionError(Outcome.Code code) {
    }

    @Override
    public void onCardRemoved(com.ixmeto.rtd.enabler.types.card.CardInformation cardInformation) {
    }
}
