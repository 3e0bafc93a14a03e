/*
 * React Native module, registered under the TAG name, that starts and stops smart card detection
 * through the framework singleton obtained once in the constructor. Each start call builds a fresh
 * EventEmitter and DetectCardCallback from the current context. Events therefore go to whichever
 * context setReactContext last stored.
 */
package com.sybevik.smartcard;

import com.ixmeto.rtd.enabler.IITSOFramework;
import com.ixmeto.rtd.enabler.ITSOFramework;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public final class SmartCardModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;
    private String TAG = "SmartCardModule";
    private final IITSOFramework itsoFramework;

    public SmartCardModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
        this.itsoFramework = ITSOFramework.getInstance();
    }

    @Override
    public String getName() {
        return this.TAG;
    }

    public final ReactApplicationContext getReactContext() {
        return this.reactContext;
    }

    public final String getTAG() {
        return this.TAG;
    }

    public final void setReactContext(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public final void setTAG(String tag) {
        this.TAG = tag;
    }

    @ReactMethod
    public final void startDetectingSmartCard() {

        itsoFramework.detectCard(new DetectCardCallback(new EventEmitter(this.reactContext)),
                false, new String[0]);
    }

    @ReactMethod
    public final void stopDetectingSmartCard() {
        // Passes a null callback with the same flag and empty array as the start call; what
        // happens with a null callback is decided inside detectCard.
        itsoFramework.detectCard(null, false, new String[0]);
    }
}
