package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.callback.IITSOFrameworkCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCard;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Card detection and product reads over the CardFactory: the detection callback is wrapped in a
 * FrameworkListener, which makes each reported card the detected card; products are read from
 * the detected ITSOCard.
 */
public class ITSOFramework implements IITSOFramework {

    private static final Logger logger = Logger.getLogger(ITSOFramework.class.getName());

    /**
     * The framework held by ConfigManager.
     */
    public static IITSOFramework getInstance() {
        // Throws IllegalStateException until ConfigManager.initialise has run.
        return ConfigManager.getInstance().getFrameworkInstance();
    }

    @Override
    public void detectCard(IDetectCardCallback callback, boolean cont, String... ifOnly) {
        CardFactory factory = CardFactory.getInstance();
        if (callback == null) {
            // The factory holds one callback, so this drops whichever listener any caller set
            // last.
            factory.setCallback(null);
            return;
        }
        FrameworkListener listener = new FrameworkListener(callback, ifOnly);
        // Set before the replay, so a card detected meanwhile also reaches the listener.
        factory.setCallback(listener);
        if (cont) {
            for (Object card : factory.getCardsOfType(ITSOCard.class, false)) {
                // The replay goes through the listener, so the reader filter and setDetectedCard
                // apply as for a live detection.
                listener.onCardDetected(((ITSOCard) card).getCardInformation());
            }
        }
    }

    @Override
    public CardInformation detectCard(boolean refresh) throws RTDEException {
        ITSOCard card = getDetectedCard();
        if (card == null) {
            return null;
        }
        if (refresh) {
            // A failed re-read throws RTDEException rather than returning the old information.
            card.refreshCard();
        }
        return card.getCardInformation();
    }

    @Override
    public List<Product> getProducts(DirEntry... dirEntries) throws RTDEException {
        ITSOCard card = getDetectedCard();
        if (card == null) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_NOT_PRESENT), "No card detected");
        }
        List<Product> products = new ArrayList<Product>();
        for (DirEntry dirEntry : dirEntries) {
            // Null entries are skipped. Products follow the order of the remaining entries, and no
            // entries give an empty list.
            if (dirEntry != null) {
                products.add(card.readProduct(dirEntry.getIndex()));
            }
        }
        return products;
    }

    @Override
    public void getProducts(final IITSOFrameworkCallback callback, final DirEntry... dirEntries) {
        // A new thread per call, so the callback runs on that thread. Only RTDEException reaches
        // onError.
        new Thread() {
            @Override
            public void run() {
                try {
                    callback.onProductsRead(getProducts(dirEntries));
                } catch (RTDEException e) {
                    callback.onError(e.getOutcome().getCode());
                }
            }
        }.start();
    }

    @Override
    public void searchProducts(final IITSOFrameworkCallback callback, final int[] typs, final int[] ptyps, final int[] indexes) {
        new Thread() {
            @Override
            public void run() {
                try {
                    CardInformation info = detectCard(false);
                    if (info == null) {
                        throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_NOT_PRESENT), "No card detected");
                    }
                    List<DirEntry> found = new ArrayList<DirEntry>();
                    for (DirEntry dirEntry : info.getIPEHeaderList()) {
                        // An entry passes only if all three filters match. An entry that is not an
                        // IPEDirEntry has no PTYP and passes only when ptyps is null or empty.
                        if (dirEntry != null && matches(typs, dirEntry.getTYP()) && matches(indexes, dirEntry.getIndex())
                                && (ptyps == null || ptyps.length == 0
                                    || (dirEntry instanceof IPEDirEntry && matches(ptyps, ((IPEDirEntry) dirEntry).getPTYP())))) {
                            found.add(dirEntry);
                        }
                    }
                    // No matching entries give onProductsRead with an empty list.
                    callback.onProductsRead(getProducts(found.toArray(new DirEntry[0])));
                } catch (RTDEException e) {
                    callback.onError(e.getOutcome().getCode());
                }
            }
        }.start();
    }

    private static boolean matches(int[] wanted, int value) {
        // Null or empty means any value matches.
        if (wanted == null || wanted.length == 0) {
            return true;
        }
        for (int w : wanted) {
            if (w == value) {
                return true;
            }
        }
        return false;
    }

    private static ITSOCard getDetectedCard() throws RTDEException {
        // Throws ClassCastException if the detected card is not an ITSOCard.
        return (ITSOCard) CardFactory.getInstance().getDetectedCard();
    }

    /**
     * What CardFactory reports to: makes a detected card the detected card and passes the events
     * of the wanted readers on to the caller's callback.
     */
    static final class FrameworkListener implements IDetectCardCallback {

        private final IDetectCardCallback callback;
        private final List<String> readers;

        FrameworkListener(IDetectCardCallback callback, String... ifOnly) {
            this.callback = callback;
            // No reader ids give an empty list, which means every reader. An explicit null array
            // throws NullPointerException.
            this.readers = Arrays.asList(ifOnly);
        }

        private boolean wanted(CardInformation cardInformation) {
            return readers.isEmpty() || readers.contains(cardInformation.getReaderId());
        }

        @Override
        public void onCardDetected(CardInformation cardInformation) {
            if (!wanted(cardInformation)) {
                return;
            }
            CardFactory factory = CardFactory.getInstance();
            // If several cards equal the reported information, the last one matched stays the
            // detected card.
            for (Object card : factory.getCardsOfType(ITSOCard.class, true, cardInformation.getReaderId())) {
                if (cardInformation.equals(((ITSOCard) card).getCardInformation())) {
                    factory.setDetectedCard((ITSOCard) card);
                }
            }
            logger.info("Card detected on reader " + cardInformation.getReaderId());
            // Called after setDetectedCard, so a detectCard(false) made from the callback sees
            // this card.
            callback.onCardDetected(cardInformation);
        }

        @Override
        public void onCardDetectionError(Outcome.Code code) {
            // Errors carry no reader id, so they pass on unfiltered.
            callback.onCardDetectionError(code);
        }

        @Override
        public void onCardRemoved(CardInformation cardInformation) {
            if (wanted(cardInformation)) {
                callback.onCardRemoved(cardInformation);
            }
        }
    }
}
