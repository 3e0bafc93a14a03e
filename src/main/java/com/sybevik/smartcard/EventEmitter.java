/*
 * Sends events from native code to JavaScript through React Native's device event emitter. The
 * product overload first turns the response into a JSON string with Gson, so JavaScript receives
 * text it must parse rather than a map.
 */
package com.sybevik.smartcard;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;

public final class EventEmitter {

    private final ReactContext reactContext;

    public EventEmitter(ReactContext reactContext) {

        this.reactContext = reactContext;
    }

    public final void sendEvent(String eventName, SmartCardSyncResponse products) {

        Gson gson = new Gson();

        String productDetails = gson.toJson(products);

        this.sendEvent(eventName, productDetails);

    }

    public final void sendEvent(String eventName, String params) {

        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
}
