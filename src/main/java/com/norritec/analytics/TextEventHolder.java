/*
 * A package-private final class with no members.
 */
package com.norritec.analytics;

final class TextEventHolder {
}
