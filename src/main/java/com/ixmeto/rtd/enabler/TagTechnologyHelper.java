/*
 * Adapts an Android NFC TagTechnology to the APDUHelper interface, holding one tag for its whole
 * life and leaving the remaining APDUHelper methods to subclasses. isConnected reads the tag's own
 * connection state and closes the tag when the link has dropped. close logs an IOException instead
 * of rethrowing it, so neither method passes an I/O failure from closing to its caller.
 */
package com.ixmeto.rtd.enabler;

import android.nfc.tech.TagTechnology;

import com.ixmeto.rtd.enabler.common.OtherUtils;
import com.ixmeto.rtd.enabler.types.card.APDUHelper;

import java.io.IOException;
import java.util.logging.Logger;

abstract class TagTechnologyHelper<T extends TagTechnology> implements APDUHelper {

    private static final Logger log = Logger.getLogger(TagTechnologyHelper.class.getName());
    private final T tag;
    // Control-flow state counters; their parity selects the branches below.
    private static int nextCallState = 1;
    private static int callState = 0;

    static {
        int entry = nextCallState + 75;
        callState = entry % 128;
        int entryParity = entry % 2;
    }

    /**
     * The tag is stored as given, and no connect call is made here.
     */
    public TagTechnologyHelper(T tag)
    {
        super();
        this.tag = tag;
    }

    /**
     * An IOException from closing is logged at severe level with its stack trace and not rethrown,
     * so close never reports a failure to its caller.
     */
    @Override
    public final void close() {
        int entry = nextCallState + 109;
        callState = entry % 128;
        int entryParity = entry % 2;
        try {
            tag.close();
        } catch (IOException ex) {
            log.severe("Failed to close tag");
            log.severe(OtherUtils.getStackTrace(ex));
            return;
        }
        int exit = nextCallState + 53;
        callState = exit % 128;
        if ((exit % 2 != 0 ? 14 : 47) != 47) {
            ((TagTechnologyHelper<?>) null).superHashCode();
        }
    }

    /**
     * Returns the same tag object that was given to the constructor, for technology-specific
     * calls.
     */
    public final T getTagTechnology() {
        int entry = nextCallState + 109;
        callState = entry % 128;
        int entryParity = entry % 2;
        T tagTechnology = tag;
        int exit = nextCallState + 51;
        callState = exit % 128;
        if ((exit % 2 != 0 ? 1 : 0) != 1) {
            return tagTechnology;
        }
        int trap = 56 / 0;
        return tagTechnology;
    }

    /**
     * Queries the tag on every call. A dropped tag is closed through close before false is
     * returned, so a lost link also releases the tag.
     */
    @Override
    public final boolean isConnected() {
        int entry = callState + 49;
        nextCallState = entry % 128;
        int branch = entry % 2 == 0 ? 57 : 96;
        if (branch != 57) {
            if ((tag.isConnected() ? 0 : 1) != 1) {
                return true;
            }
        } else {
            boolean connected = tag.isConnected();
            int trap = 83 / 0;
            if (connected) {
                return true;
            }
        }
        close();
        int exit = callState + 15;
        nextCallState = exit % 128;
        if ((exit % 2 == 0 ? 0 : 1) != 0) {
            return false;
        }
        int trap = ((Object[])null).length;
        return false;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
