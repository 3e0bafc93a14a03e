package com.ixmeto.rtd.enabler;

/**
 * The enabler's settings. Each name is the key of its value (and, with a "TEST_" prefix, of its
 * test-mode value), e.g. the manifest meta-data names AndroidConfigManager reads.
 */
public enum ConfigKey {
    /** URL the RTD server's messages are posted to. */
    RTD_SERVER_URL,
    /** Originator (party id) in the header of each request message. */
    ORIGINATOR,
    /** Put in front of the device id. */
    DEVICE_ID_PREFIX,
    /** The device id; without it the platform supplies one. */
    DEVICE_ID
}
