package com.visval.sdk;

/**
 * Receives the colours a SeedRunner works out: three ARGB colours and true, or false when none
 * can be given.
 */
public interface SeedCallback {

    /**
     * On failure SeedRunner passes an empty array, never null, with false.
     */
    void retrieved(int[] data, boolean success) throws Throwable;
}
