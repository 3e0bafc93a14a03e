/*
 * Declares an empty, final, package-private class with no members.
 */
package com.ixmeto.rtd.enabler;

final class EnablerUtils {
}
