/*
 * Represents one card seen by a reader and drives APDU exchange with it through an APDUHelper, a
 * CardType and a reader id that are fixed at construction. sendAPDUs takes a batch of commands,
 * sends each one in order through sendAPDU, stores the replies in the shared responses array and
 * returns a copy of it; validateResponses then checks their status words. generateStartMessage
 * builds a comma-separated START line, but only for a card that is both RTD-capable and still
 * connected. isConnected also cleans up: a lost link closes the card, which removes it from
 * CardFactory. markInvalidated raises the invalidated flag, and refreshCard writes it again after
 * a reconnect.
 */
package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.APDUHelper;
import com.ixmeto.rtd.enabler.types.card.APDUResponse;

import java.util.logging.Logger;

public abstract class CardConnection {
    private static final Logger log = Logger.getLogger(CardConnection.class.getName());
    // Control-flow state counters; their parity selects the branches below.
    private static int callState = 0;
    private static final String anyType = "ANY";
    private static int nextCallState = 1;
    /**
     * Replies from the latest sendAPDUs batch, indexed like its commands. It is null until the
     * first batch and is guarded by this object's monitor.
     */
    private APDUResponse[] responses = null;
    /**
     * Starts true, so a new connection counts as invalidated until refreshCard has reconnected it.
     * The field is package-private, so code in the same package can read or set it directly.
     */
    boolean invalidated = true;

    private final APDUHelper helper;
    private final CardType type;
    private final String readerId;

    static {
        int entry = callState + 93;
        nextCallState = entry % 128;
        if ((entry % 2 == 0 ? 0 : 1) == 0) {
            ((CardConnection) null).superHashCode();
        }
    }

    /**
     * Only stores the three references. Nothing is checked or opened here, so the helper's
     * connection state is whatever the caller left it in.
     */
    protected CardConnection(APDUHelper helper, CardType type, String readerId)
    {
        this.helper = helper;
        this.type = type;
        this.readerId = readerId;
    }

    /**
     * Only raises the flag; nothing is closed or reconnected until a caller runs refreshCard.
     */
    protected final void markInvalidated() {
        int entry = nextCallState + 27;
        callState = entry % 128;
        int entryParity = entry % 2;
        this.invalidated = true;
        int exit = nextCallState + 7;
        callState = exit % 128;
        int exitParity = exit % 2;
    }

    /**
     * Subclasses re-establish the link to the card here. refreshCard calls it and lets its
     * RTDEException propagate.
     */
    protected abstract void reconnect() throws RTDEException;

    /**
     * Closing only asks the CardFactory singleton to drop this connection; this method makes no
     * direct call on the helper.
     */
    public void close()
    {
        int entry = callState + 3;
        nextCallState = entry % 128;
        if ((entry % 2 == 0 ? 1 : 0) != 0) {
            CardFactory.getInstance().removeCard(this);
            ((CardConnection) null).superHashCode();
        } else {
            CardFactory.getInstance().removeCard(this);
        }
    }

    /**
     * Shorthand for the three-argument form with both filters set to ANY. For generation 2 on a
     * card whose type prints as T, the result is START,2,T,ANY,ANY, with a trailing comma.
     */
    public final String generateStartMessage(int gen)
            throws RTDEException
    {
        String startMessage;
        int entry = callState + 7;
        nextCallState = entry % 128;
        if ((entry % 2 == 0 ? 1 : 35) != 35)
        {
            startMessage = generateStartMessage(gen, "ANY", "ANY");
            int trap = ((Object[])null).length;
        }
        else {
            startMessage = generateStartMessage(gen, "ANY", "ANY");
        }
        int exit = nextCallState + 67;
        callState = exit % 128;
        if ((exit % 2 != 0 ? 32 : 96) != 32) {
            return startMessage;
        }
        int trap = 38 / 0;
        return startMessage;
    }

    /**
     * Support is tested before presence, so an unsupported card reports
     * ERROR_RTD_CARD_NOT_SUPPORTED even after removal. A supported but disconnected card reports
     * ERROR_CM_NOT_PRESENT, and because isConnected closes a lost card, that check also removes it
     * from CardFactory.
     */
    public String generateStartMessage(int generation, String vendorFilter, String deviceFilter)
            throws RTDEException
    {
        int entry = callState + 33;
        nextCallState = entry % 128;
        int entryParity = entry % 2;
        if (!(isSupportedByRTD()))
        {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_RTD_CARD_NOT_SUPPORTED), "Card not supported by RTD");
        }
        StringBuilder sb = new StringBuilder();
        if (!(isConnected())) {
            throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_NOT_PRESENT), "Can't create start message, card removed");
        }
        // Fields are joined in the order generation, type, vendor filter, device filter, each
        // followed by a comma. The type goes through String.valueOf, so a null type appears as
        // null.
        String startMessage = sb.append("START,").append(generation).append(",").append(getType()).append(",").append(vendorFilter).append(",").append(deviceFilter).append(",").toString();
        int exit = nextCallState + 121;
        callState = exit % 128;
        if ((exit % 2 != 0 ? 21 : 19) != 21) {
            return startMessage;
        }
        int trap = 62 / 0;
        return startMessage;
    }

    /**
     * Every path here throws IllegalStateException: unsupported cards get a not-supported message
     * and supported ones get a missing-override message. RTD-capable subclasses must therefore
     * override this method.
     */
    public String getRTDId()
    {
        int entry = nextCallState + 101;
        callState = entry % 128;
        check: {
            if ((entry % 2 != 0 ? 0 : 1) != 1) {
                boolean supportedByRTD = isSupportedByRTD();
                ((CardConnection) null).superHashCode();
                if (supportedByRTD) {
                    break check;
                }
            } else if (isSupportedByRTD()) {
                break check;
            }
            throw new IllegalStateException("Can't get RTD ID, " + getClass() + " not supported by RTD");
        }
        throw new IllegalStateException(getClass() + " supports RTD but hasn't overriden getRTDId() method");
    }

    public final String getReaderId()
    {
        int entry = nextCallState + 31;
        callState = entry % 128;
        int entryParity = entry % 2;
        String readerId = this.readerId;
        int exit = nextCallState + 49;
        callState = exit % 128;
        if ((exit % 2 != 0 ? 11 : 26) != 26) {
            int trap = 43 / 0;
        }
        return readerId;
    }

    /**
     * Returns a shallow clone, so callers can reorder or null out entries without touching the
     * stored batch, though the APDUResponse objects themselves are shared. sendAPDUs must have set
     * responses first, since the field starts null.
     */
    public final synchronized APDUResponse[] getResponses()
    {
        int entry = nextCallState + 67;
        callState = entry % 128;
        APDUResponse[] copy;
        if ((entry % 2 != 0 ? 1 : 0) != 1)
        {
            copy = responses.clone();
        } else {
            copy = responses.clone();
            int trap = 44 / 0;
        }
        int exit = nextCallState + 1;
        callState = exit % 128;
        int exitParity = exit % 2;
        return copy;
    }

    public final CardType getType()
    {
        int entry = nextCallState + 101;
        callState = entry % 128;
        int entryParity = entry % 2;
        CardType cardType = this.type;
        int exit = callState + 5;
        nextCallState = exit % 128;
        int exitParity = exit % 2;
        return cardType;
    }

    /**
     * Asks the helper each time rather than caching a state. When the helper reports no
     * connection, the card is closed and removed from CardFactory before false is returned.
     */
    public final boolean isConnected()
    {
        int entry = nextCallState + 33;
        callState = entry % 128;
        int branch = entry % 2 != 0 ? 73 : 84;
        int exit;
        if (branch != 73) {
            if ((this.helper.isConnected() ? 1 : 0) == 1) {
                exit = callState + 37;
                nextCallState = exit % 128;
                return (exit % 2 == 0 ? 83 : 62) != 62 ? false : true;
            }
        } else {
            boolean connected = this.helper.isConnected();
            ((CardConnection) null).superHashCode();
            if ((connected ? 41 : 66) != 66) {
                exit = callState + 37;
                nextCallState = exit % 128;
                return (exit % 2 == 0 ? 83 : 62) != 62 ? false : true;
            }
        }
        // Reached only when the helper reports no connection.
        close();
        return false;
    }

    public boolean isInvalidated()
    {
        int entry = nextCallState + 5;
        callState = entry % 128;
        boolean invalidated;
        if ((entry % 2 != 0 ? 1 : 0) != 0) {
            invalidated = this.invalidated;
            ((CardConnection) null).superHashCode();
        } else {
            invalidated = this.invalidated;
        }
        int exit = callState + 91;
        nextCallState = exit % 128;
        if ((exit % 2 == 0 ? 45 : 76) != 76) {
            ((CardConnection) null).superHashCode();
        }
        return invalidated;
    }

    public abstract boolean isSupportedByRTD();

    /**
     * reconnect runs before the flag is written, so if it throws, the flag keeps its previous
     * value.
     */
    public final void refreshCard()
            throws RTDEException
    {
        int entry = nextCallState + 119;
        callState = entry % 128;
        boolean state;
        if ((entry % 2 != 0 ? 15 : 41) != 15) {
            reconnect();
            state = false;
        } else {
            reconnect();
            state = true;
        }
        this.invalidated = state;
    }

    /**
     * Holds this object's monitor, the same lock sendAPDUs takes, so a single command cannot
     * interleave with a batch. The lock is reentrant, which lets sendAPDUs call this while already
     * holding it.
     */
    public synchronized APDUResponse sendAPDU(byte[] data)
            throws RTDEException
    {
        int entry = nextCallState + 67;
        callState = entry % 128;
        int entryParity = entry % 2;
        APDUResponse response = this.helper.sendAPDU(data);
        int exit = nextCallState + 73;
        callState = exit % 128;
        int exitParity = exit % 2;
        return response;
    }

    /**
     * Every string is converted through ByteUtils.stringToByteArray before anything is sent. A
     * conversion failure therefore aborts the batch with no command transmitted and responses left
     * as it was.
     */
    public final APDUResponse[] sendAPDUs(String... apduCommands)
            throws RTDEException
    {
        synchronized (this)
        {
            byte[][] bytesRequests = new byte[apduCommands.length][];
            int k = 0;
            for (String anApduCommand : apduCommands)
            {
                int loopEntry = nextCallState + 119;
                callState = loopEntry % 128;
                int loopEntryParity = loopEntry % 2;
                bytesRequests[k] = ByteUtils.stringToByteArray(anApduCommand);
                int loopExit = callState + 89;
                nextCallState = loopExit % 128;
                int loopExitParity = loopExit % 2;
                k++;
            }
            return sendAPDUs(bytesRequests);
        }
    }

    /**
     * The responses array is replaced before the first send. If a send throws midway, the stored
     * array keeps the replies already received and null in the remaining slots. The result comes
     * from getResponses, so the caller gets a copy rather than the live array.
     */
    public final APDUResponse[] sendAPDUs(byte[]... apduCommands)
            throws RTDEException
    {
        synchronized (this)
        {
            this.responses = new APDUResponse[apduCommands.length];
            log.info("Processing " + apduCommands.length + " APDU(s)...");
            int entry = nextCallState + 49;
            callState = entry % 128;
            if (entry % 2 != 0) {
                int trap = ((Object[])null).length;
            }
            int i = 0;
            while (true) {
                if (i >= apduCommands.length) {
                    log.info("Finished sending APDU(s)");
                    return this.getResponses();
                }
                int loopEntry = nextCallState + 115;
                callState = loopEntry % 128;
                if (loopEntry % 2 == 0) {
                    this.responses[i] = sendAPDU(apduCommands[i]);
                    i++;
                    continue;
                }
                this.responses[i] = sendAPDU(apduCommands[i]);
                i += 8;
            }
        }
    }

    /**
     * A response is valid only when its status word bytes equal APDUResponse.RESP_OK under
     * RESP_OK's equals method. The response must not be null, since its swBytes field is read
     * directly.
     */
    public boolean validateResponse(APDUResponse response)
    {
        int entry = nextCallState + 59;
        callState = entry % 128;
        boolean valid;
        if ((entry % 2 != 0 ? 75 : 4) != 4) {
            valid = APDUResponse.RESP_OK.equals(response.swBytes);
            int trap = ((Object[])null).length;
        } else {
            valid = APDUResponse.RESP_OK.equals(response.swBytes);
        }
        return valid;
    }

    /**
     * A null array yields false, and an empty one yields true because the loop never runs.
     * Otherwise checking stops at the first response that validateResponse rejects.
     */
    public final boolean validateResponses(APDUResponse... responses)
    {
        int entry = nextCallState + 7;
        callState = entry % 128;
        int entryParity = entry % 2;
        if ((responses == null ? 1 : 0) != 0) {
            return false;
        }
        for (APDUResponse response : responses)
        {
            int loopEntry = callState + 83;
            nextCallState = loopEntry % 128;
            if (loopEntry % 2 == 0) {
                boolean valid = validateResponse(response);
                ((CardConnection) null).superHashCode();
                if (!valid) {
                    return false;
                }
            } else if ((!(validateResponse(response)) ? 0 : 1) == 0) {
                return false;
            }
            int loopExit = callState + 35;
            nextCallState = loopExit % 128;
            if ((loopExit % 2 == 0 ? 1 : 0) != 1) {
                continue;
            }
            int trap = 50 / 0;
        }

        int exit = callState + 117;
        nextCallState = exit % 128;
        int exitParity = exit % 2;
        return true;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
