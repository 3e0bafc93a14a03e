/*
 * Keeps one process-wide registry of card connections found by readers, along with the card
 * currently marked as detected and a listener to notify. setInstance installs the shared factory
 * and clears any earlier one first; getInstance returns it and throws until one is set. addCard
 * and removeCard change the shared synchronized list and tell the listener about each added card
 * and each removed ITSO card, and removing the detected card also unsets it. getCardsForReaders
 * filters a snapshot of connected cards by reader id, and getCardsOfType narrows that result by
 * class.
 */
package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.common.OtherUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.itso.ITSOCard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Logger;

abstract class CardFactory {

    // Counters whose parity decides the guarded branches below
    private static int branchCounter = 0;
    private static int branchState = 1;
    private static CardFactory instance;
    /**
     * Listener for additions, removals and errors; while it is null nothing is notified, and clear
     * resets it to null.
     */
    private final AtomicReference<IDetectCardCallback> callback = new AtomicReference<>();
    /**
     * Reset by removeCard only while it still holds the removed connection, via compare-and-set.
     */
    private final AtomicReference<CardConnection> detectedCard = new AtomicReference<>();
    /**
     * Individual add and remove calls are atomic, but iteration must hold the list's own monitor,
     * which snapshotCards does.
     */
    private final List<CardConnection> cards = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = Logger.getLogger(CardFactory.class.getName());

    protected CardFactory() {
    }

    /**
     * Get a shallow copy of the cards list
     *
     * @return independent snapshot of the cards list
     */
    private ArrayList snapshotCards() {
        // Holds the list's lock while copying, so a concurrent add or remove cannot change the
        // list mid-copy.
        synchronized (cards) {
            return new ArrayList<>(cards);
        }
    }

    /**
     * A previous instance is cleared before being replaced, which drops its cards, detected card
     * and listener, and sends removal notices for its ITSO cards to its old listener.
     */
    static synchronized void setInstance(
            NfcCardDetector cardFactory) {
        int i = branchState + 27;
        branchCounter = i % 128;
        if (i % 2 != 0) {
            CardFactory current = instance;
            int unused = 17 / 0;
            if (current == null) {
                instance = cardFactory;
                return;
            }
        } else if (instance == null) {
            instance = cardFactory;
            return;
        }
        instance.clear();
        int i2 = branchState + 3;
        branchCounter = i2 % 128;
        if (i2 % 2 != 0) {
            throw null;
        }
        instance = cardFactory;
    }

    /**
     * Throws IllegalStateException until setInstance has installed a factory.
     */
    protected static synchronized CardFactory getInstance() {
        int i = branchState + 13;
        branchCounter = i % 128;
        if (instance == null) {
            throw new IllegalStateException("Card factory not initialised");
        }
        CardFactory current = instance;
        int i2 = branchState + 107;
        branchCounter = i2 % 128;
        return current;
    }

    /**
     * The listener is stored as an IDetectCardCallback and replaces any earlier one for all later
     * detection, removal and error reports.
     */
    final synchronized void setCallback(ITSOFramework.FrameworkListener frameworkListener) {
        int i = branchCounter + 17;
        branchState = i % 128;
        callback.set(frameworkListener);
        int i2 = branchCounter + 97;
        branchState = i2 % 128;
    }

    final synchronized void removeCard(CardConnection cardConnection) {
        // Unsets the detected card only if it is this same connection, so removing another card
        // leaves the detection in place.
        detectedCard.compareAndSet(cardConnection, null);
        // remove returns false for a card that is not listed, so a duplicate or unknown removal
        // logs nothing and notifies nobody.
        if (cards.remove(cardConnection)) {
            logger.info(new StringBuilder()
                    .append("removed ")
                    .append(cardConnection)
                    .append(" (reader \"")
                    .append(cardConnection.getReaderId())
                    .append("\") from ")
                    .append(this)
                    .toString());
            IDetectCardCallback iDetectCardCallback = callback.get();
            // Removal is reported only for ITSOCard instances, passing their card information;
            // other connection types are dropped without a callback.
            if (cardConnection instanceof ITSOCard) {
                int i = branchCounter + 65;
                branchState = i % 128;
                if (i % 2 == 0) {
                    int unused = 59 / 0;
                    if (iDetectCardCallback != null) {
                        iDetectCardCallback.onCardRemoved(((ITSOCard) cardConnection).getCardInformation());
                    }
                } else if (iDetectCardCallback != null) {
                    iDetectCardCallback.onCardRemoved(((ITSOCard) cardConnection).getCardInformation());
                }
            }
        }
        int i2 = branchCounter + 111;
        branchState = i2 % 128;
    }

    /**
     * Logs the failure with its stack trace and forwards the exception's outcome code to the
     * listener, if one is set.
     */
    final synchronized void reportError(RTDEException exception) {
        int i = branchState + 63;
        branchCounter = i % 128;
        IDetectCardCallback iDetectCardCallback;
        if (i % 2 != 0) {
            logger.severe("Error while connecting with card");
            logger.severe(OtherUtils.getStackTrace(exception));
            iDetectCardCallback = callback.get();
            int unused = 53 / 0;
            if (iDetectCardCallback != null) {
                iDetectCardCallback.onCardDetectionError(exception.getOutcome().getCode());
            }
        } else {
            logger.severe("Error while connecting with card");
            logger.severe(OtherUtils.getStackTrace(exception));
            iDetectCardCallback = callback.get();
            if (iDetectCardCallback != null) {
                iDetectCardCallback.onCardDetectionError(exception.getOutcome().getCode());
            }
        }
        int i2 = branchCounter + 109;
        branchState = i2 % 128;
        if (i2 % 2 == 0) {
            throw null;
        }
    }

    /**
     * Narrows getCardsForReaders by class; e.g. cls ITSOCard, includeListed true and reader "A"
     * give the connected ITSO cards on reader A, each cast to cls. The result is presized to the
     * unfiltered count.
     */
    protected final ArrayList getCardsOfType(Class cls, boolean includeListed, String... readerIds) {
        List cardsForReaders = getCardsForReaders(includeListed, readerIds);
        ArrayList cardsOfType = new ArrayList(cardsForReaders.size());
        Iterator it = cardsForReaders.iterator();
        while (it.hasNext()) {
            int i = branchCounter + 49;
            branchState = i % 128;
            CardConnection cardConnection = (CardConnection) it.next();
            if (cls.isInstance(cardConnection)) {
                int i2 = branchCounter + 85;
                branchState = i2 % 128;
                if (i2 % 2 == 0) {
                    cardsOfType.add(cls.cast(cardConnection));
                    int unused = 44 / 0;
                    continue;
                }
                cardsOfType.add(cls.cast(cardConnection));
            }
        }
        return cardsOfType;
    }

    /**
     * Returns null when no card is marked or the marked card is no longer connected; a connected
     * card that is not invalidated is returned as is.
     */
    final synchronized CardConnection getDetectedCard() throws RTDEException {
        CardConnection cardConnection = detectedCard.get();
        if (cardConnection != null && cardConnection.isConnected()) {
            int i = branchCounter + 59;
            branchState = i % 128;
            if (i % 2 == 0) {
                boolean invalidated = cardConnection.isInvalidated();
                int unused = 26 / 0;
                if (!invalidated) {
                    return cardConnection;
                }
            } else if (!cardConnection.isInvalidated()) {
                return cardConnection;
            }
            // An invalidated card is refreshed before being returned; ERROR_CM_NOT_PRESENT is
            // swallowed so the card is still returned, and any other outcome is rethrown to the
            // caller.
            try {
                cardConnection.refreshCard();
            } catch (RTDEException e) {
                if (e.getOutcome().getCode() != Outcome.Code.ERROR_CM_NOT_PRESENT) {
                    throw e;
                }
            }
            return cardConnection;
        }
        int i2 = branchState + 55;
        branchCounter = i2 % 128;
        return null;
    }

    /**
     * Appends without a duplicate check, so adding the same card twice lists it twice; the
     * listener then gets onCardDetected with the card's information.
     */
    protected final synchronized void addCard(
            ITSOCard card) {
        cards.add(card);
        logger.info(new StringBuilder()
                .append("added ")
                .append(card)
                .append(" (reader \"")
                .append(card.getReaderId())
                .append("\") to ")
                .append(this)
                .toString());
        IDetectCardCallback iDetectCardCallback = callback.get();
        if (iDetectCardCallback != null) {
            int i = branchCounter + 71;
            branchState = i % 128;
            iDetectCardCallback.onCardDetected(card.getCardInformation());
            int i2 = branchState + 99;
            branchCounter = i2 % 128;
            if (i2 % 2 != 0) {
                throw null;
            }
        }
    }

    void clear() {
        synchronized (this) {
            // Iterates over a copy because removeCard changes cards during the loop, so each ITSO
            // card's removal still reaches the listener.
            Iterator it = new ArrayList(cards).iterator();
            while (it.hasNext()) {
                int i = branchState + 5;
                branchCounter = i % 128;
                removeCard((CardConnection) it.next());
                int i2 = branchState + 29;
                branchCounter = i2 % 128;
            }
            // These resets come after the loop so that the removal notices above are sent before
            // the listener is dropped.
            cards.clear();
            detectedCard.set(null);
            callback.set(null);
        }
    }

    /**
     * Overwrites the marked card without checking that it is in the list; passing null unsets it.
     */
    protected final synchronized void setDetectedCard(
            CardConnection cardConnection) {
        detectedCard.set(cardConnection);
        logger.fine(new StringBuilder()
                .append("Detected card set to ")
                .append(cardConnection)
                .toString());
        int i = branchCounter + 49;
        branchState = i % 128;
        if (i % 2 != 0) {
            return;
        }
        int unused = 13 / 0;
    }

    /**
     * Connected cards whose reader is in the given list (includeListed) or not in it (!includeListed).
     */
    protected final ArrayList getCardsForReaders(boolean includeListed, String... readerIds) {
        // Works on a snapshot and skips disconnected cards. Example: readers {"A"}, one connected
        // card on A and one on B: includeListed true yields the A card, false yields the B card;
        // with no reader ids, true yields nothing and false yields every connected card.
        ArrayList matching = new ArrayList();
        List readers = Arrays.asList(readerIds);
        Iterator it = snapshotCards().iterator();
        while (it.hasNext()) {
            CardConnection cardConnection = (CardConnection) it.next();
            if (!cardConnection.isConnected()) {
                continue;
            }
            // Breaking out of this block adds the card, while continue skips it, so listed readers
            // are kept when includeListed is true and excluded when it is false.
            matched:
            {
                if (includeListed) {
                    int i = branchState + 71;
                    branchCounter = i % 128;
                    if (i % 2 == 0) {
                        if (readers.contains(cardConnection.getReaderId())) {
                            break matched;
                        }
                    } else {
                        boolean contains = readers.contains(cardConnection.getReaderId());
                        ((CardFactory) null).superHashCode();
                        if (contains) {
                            break matched;
                        }
                    }
                }
                if (includeListed) {
                    continue;
                }
                int i2 = branchCounter + 89;
                branchState = i2 % 128;
                if (readers.contains(cardConnection.getReaderId())) {
                    continue;
                }
            }
            matching.add(cardConnection);
            int i3 = branchState + 17;
            branchCounter = i3 % 128;
            if (i3 % 2 != 0) {
                int unused = 65 / 0;
            }
        }
        return matching;
    }

    /**
     * Returns Object's hash code for this factory, bypassing any hashCode override in a subclass.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
