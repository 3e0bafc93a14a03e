package com.norritec.analytics;

/**
 * String helpers for the record's checksums.
 */
final class StringUtils {

    private StringUtils() {
    }

    /** The sum of the string's character codes. */
    static int checksum(String text) {
        // The order of characters doesn't count: "AB" and "BA" both give 65 + 66 = 131. A long
        // text can overflow and wrap the int.
        int sum = 0;
        for (int i = 0; i < text.length(); i++) {
            sum += text.charAt(i);
        }
        return sum;
    }
}
