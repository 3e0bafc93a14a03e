/*
 * Empty package-private class with no members or behavior.
 */
package com.ixmeto.rtd.enabler.common.util;

final class Marker {

}
