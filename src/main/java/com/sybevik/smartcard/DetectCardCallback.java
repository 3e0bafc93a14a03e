package com.sybevik.smartcard;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.ITransactionController;
import com.ixmeto.rtd.enabler.TransactionController;
import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;

/**
 * Reacts to detected cards by reading their products, then running the pending requests for the
 * card.
 */
public final class DetectCardCallback implements IDetectCardCallback {

    private final EventEmitter eventEmitter;
    private final ITransactionController transactionController;

    public DetectCardCallback(EventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;

        ITransactionController transactionController = TransactionController.getInstance();

        this.transactionController = transactionController;
    }

    @Override
    public void onCardDetected(com.ixmeto.rtd.enabler.types.card.CardInformation cardInfo) {
        try {

            // Products are read before cardSyncStarted is sent, so a read failure stops the event
            // from being sent.
            ProductReader productReader = new ProductReader("GENERIC_ERROR");

            SmartCardSyncResponse products = productReader.readProductsFromCard(cardInfo);

            // The event payload is just the event name repeated as a string.
            this.eventEmitter.sendEvent("cardSyncStarted", "cardSyncStarted");

            ITransactionController controller = this.transactionController;

            ITSOShell shellHeader = cardInfo.getShellHeader();

            String isrn = shellHeader.getISRN();

            CardType cardType = CardType.ITSO;

            EventEmitter emitter = this.eventEmitter;

            // The card is always treated as ITSO here. Products read above go to the callback,
            // which reports results through the same emitter.
            controller.performPendingRequests(isrn, cardType, new TransactionControllerCallback(products, emitter));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Detection errors and card removal are ignored, so JavaScript is not told about them.
     */
    @Override
    public void onCardDetectionError(Outcome.Code code) {
    }

    @Override
    public void onCardRemoved(com.ixmeto.rtd.enabler.types.card.CardInformation cardInformation) {
    }
}
