package com.norritec.analytics;

import com.capture.analytics.log.Logger2;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Creates strings representing incoming touch events.
 *
 */
final class TouchFormatter {
	/**
	 * Locale used by the number formatter.
	 */
	private static final Locale locale = Locale.US;

	/**
	 * The previous string.
	 */
	String lastTouchString = null;

	/**
	 * The tool type of the event
	 */
	int toolType;

	/**
	 * The current pointer index
	 */
	int pointerIndex;

	/**
	 * The current pointer count
	 */
	int pointerCount;

	/**
	 * Weak reference to the owning manager.
	 */
	WeakReference<TouchManager> ownerRef;

	/**
	 * Decimal formatter for the events
	 */
	DecimalFormat formatter;

	/**
	 * @param owner {@link TouchManager} owner
	 */
	TouchFormatter(final TouchManager owner) {
		// Locale.US keeps the output free of locale-specific separators.
		try {
			// A weak reference, so the formatter does not keep its owner alive; callers must
			// handle get() returning null.
			ownerRef = new WeakReference<TouchManager>(owner);
			formatter = (DecimalFormat) NumberFormat.getNumberInstance(locale);
			// The pattern "#" formats a coordinate as a whole number, e.g. 12.6 becomes "13".
			formatter.applyPattern("#");
		} catch (IllegalArgumentException ex) {
			Logger2.error("TouchFormatter",
					"Exception in creating touch formatter:", ex);
		}

	}
}
