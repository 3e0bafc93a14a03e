package com.ixmeto.rtd.enabler;

/**
 * Card family, sent to the server as the CardType element.
 */
public enum CardType {
	/**
	 * The only card family defined.
	 */
	ITSO
}
