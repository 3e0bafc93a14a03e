/*
 * Renders a throwable's full stack trace, as printStackTrace prints it, into a String.
 */
package com.ixmeto.rtd.enabler.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class OtherUtils {

	// state counters advanced on each call
	private static int seedValue = 1;
	private static int counterValue = 0;

	private OtherUtils() {
	}

	public static String getStackTrace(final Throwable throwable) {
		final StringWriter stringWriter = new StringWriter();
		// A null throwable fails here with NullPointerException.
		throwable.printStackTrace(new PrintWriter(stringWriter));
		String result = stringWriter.toString();
		counterValue = (seedValue + 59) % 128;
		if (counterValue % 2 != 0) {
			throw null;
		}

		return result;
	}

}
