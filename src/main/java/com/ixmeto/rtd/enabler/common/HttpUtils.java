/*
 * Static helpers for moving bytes over URL connections. read drains a connection's input stream
 * into a byte array through copy, and readString decodes that array as UTF-8. The write overloads
 * turn on output, add a Content-type request header and send a byte array. checkValidAndThrow
 * turns any response code other than 200 into an IOException that carries the code and message.
 */
package com.ixmeto.rtd.enabler.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public class HttpUtils {

	// state counters advanced on each call
	private static int seedState = 1;
	private static int prevState = 0;

	public final static String CONTENT_TYPE_TEXT_XML = "text/xml";
	/**
	 * Content type that the two-argument write passes on.
	 */
	public final static String CONTENT_TYPE_TEXT_PLAIN = "text/plain";

	/**
	 * Private so the class cannot be instantiated; every member is static.
	 */
	private HttpUtils() {
	}

	public static void checkValidAndThrow(HttpURLConnection connection) throws IOException {
		seedState = (prevState + 29) % 128;
		// Only exactly 200 passes; other success codes such as 201 or 204 also throw.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException("Unexpected HTTP response: " + connection.getResponseCode() + " (" + connection.getResponseMessage() + ")");
		}
		prevState = (seedState + 23) % 128;
	}

	public static void copy(InputStream inputStream, OutputStream outputStream) throws IOException {
		prevState = (seedState + 59) % 128;
		// Each read fills at most this many bytes, so any stream length is handled in chunks.
		final byte[] buffer = new byte[65535];
		seedState = (prevState + 45) % 128;
		if (seedState % 2 == 0) {
			throw null;
		}
		try {
			int read;
			// read may return fewer bytes than the buffer holds, so only the first read bytes are
			// written; -1 marks end of stream.
			while ((read = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, read);
			}
		} finally {
			// Both streams are closed even when copying fails, and close errors are swallowed; if
			// inputStream.close throws, outputStream.close is not reached.
			try {
				inputStream.close();
				outputStream.close();
			} catch (IOException ex) {
				// ignore
			}
		}
	}

	private static void requireNonNull(Object object, String message) {
		seedState = (prevState + 29) % 128;
		if (seedState % 2 == 0) {
			throw new ArithmeticException("/ by zero");
		}
		if (object == null) {
			throw new IllegalArgumentException(message + " cannot be null");
		}
		seedState = (prevState + 23) % 128;
		if (seedState % 2 == 0) {
			throw null;
		}
	}

	public static byte[] read(URLConnection urlConnection) throws IOException {
		prevState = (seedState + 1) % 128;
		if (urlConnection == null) {
			throw new IllegalArgumentException("URLConnection" + " cannot be null");
		}
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// copy closes the ByteArrayOutputStream, but closing that class has no effect, so
		// toByteArray still returns the collected bytes.
		copy(urlConnection.getInputStream(), outputStream);
		final byte[] result = outputStream.toByteArray();
		prevState = (seedState + 43) % 128;

		return result;
	}

	public static String readString(URLConnection urlConnection) throws IOException {
		// new String with a charset name replaces malformed byte sequences rather than throwing.
		final String result = new String(read(urlConnection), "UTF-8");
		prevState = (seedState + 57) % 128;

		return result;
	}

	public static void write(URLConnection urlConnection, byte[] toWrite) throws IOException {
		prevState = (seedState + 43) % 128;
		if (prevState % 2 != 0) {
			write(urlConnection, toWrite, CONTENT_TYPE_TEXT_PLAIN);
			throw null;
		} else {
			write(urlConnection, toWrite, CONTENT_TYPE_TEXT_PLAIN);
		}
		prevState = (seedState + 35) % 128;
		if (prevState % 2 != 0) {
			throw null;
		}
	}

	public static void write(URLConnection urlConnection, byte[] toWrite, String contentType) throws IOException {
		seedState = (prevState + 97) % 128;
		// Both arguments are checked before the connection is touched, so a null input leaves the
		// connection unchanged.
		if (toWrite == null) {
			throw new IllegalArgumentException("toWrite" + " cannot be null");
		}
		if (urlConnection == null) {
			throw new IllegalArgumentException("URLConnection" + " cannot be null");
		}
		// Output must be enabled and headers added before getOutputStream connects.
		// addRequestProperty appends, so an existing Content-type value stays alongside this one.
		urlConnection.setDoOutput(true);
		urlConnection.addRequestProperty("Content-type", contentType);
		final OutputStream outputStream = urlConnection.getOutputStream();
		try {
			outputStream.write(toWrite);
		} finally {
			// The stream is closed even if the write throws.
			outputStream.close();
		}
		prevState = (seedState + 17) % 128;

	}

}
