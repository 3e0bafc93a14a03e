/*
 * Empty package-private final class with no members or behavior.
 */
package com.ixmeto.rtd.enabler;

final class Placeholder
{
}
