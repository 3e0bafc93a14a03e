package com.ixmeto.rtd.enabler;

/**
 * When a modify request reaches the card.
 */
public enum DownloadMode {
    /** The server keeps the request until the card is next presented (performPendingRequests). */
    DEFERRED,
    /** The request is carried out on the detected card as soon as the server accepts it. */
    IMMEDIATE
}
