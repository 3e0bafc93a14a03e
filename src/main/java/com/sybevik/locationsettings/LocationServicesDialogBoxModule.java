package com.sybevik.locationsettings;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * The location-services dialog native module that LocationServicesPackage registers, as
 * JavaScript's "LocationServicesDialogBoxModule".
 */
public final class LocationServicesDialogBoxModule extends ReactContextBaseJavaModule {

    public LocationServicesDialogBoxModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches the module under this exact name. It has to match the name the
        // JavaScript side uses.
        return "LocationServicesDialogBoxModule";
    }
}
