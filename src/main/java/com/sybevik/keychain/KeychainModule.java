package com.sybevik.keychain;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The keychain native module that KeychainPackage registers, as JavaScript's "KeychainModule".
 */
public final class KeychainModule extends ReactContextBaseJavaModule {

    public KeychainModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this name, so changing it breaks the lookup.
        return "KeychainModule";
    }
}
