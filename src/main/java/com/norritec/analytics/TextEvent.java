package com.norritec.analytics;

/**
 * One text change, as TextChangeWatcher reports it to TextChangeManager.
 */
final class TextEvent {

    /** Milliseconds since recording started. */
    final Long timeDelta;

    /** The kind of change; "2" for a text change. */
    final String type;

    /** Id of the field that changed. */
    final int sourceId;

    /** Whether more than one character was added at once. */
    final boolean pasted;

    /**
     * All fields are final, so an event never changes once it is made. timeDelta is a boxed Long
     * and can be null.
     */
    TextEvent(Long timeDelta, String type, int sourceId, boolean pasted) {
        this.timeDelta = timeDelta;
        this.type = type;
        this.sourceId = sourceId;
        this.pasted = pasted;
    }
}
