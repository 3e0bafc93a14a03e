/*
 * Exposes Firebase Analytics logging to React Native JavaScript as a native module. JavaScript
 * finds the module by the name that getName returns. It then calls trackEvent for free-form events
 * or trackPurchase for a single-item purchase. Both methods log through the FirebaseAnalytics
 * instance for the application context, and the only state is the TAG string, which also serves as
 * the module name.
 */
package com.sybevik.firebase;

import android.os.Bundle;

import kotlin.text.StringsKt;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

public final class FirebaseModule extends ReactContextBaseJavaModule {

    /**
     * This is also the registered module name, so changing it changes the name JavaScript uses to
     * find this module.
     */
    private String TAG = "FirebaseAnalyticsModule";

    public FirebaseModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return this.TAG;
    }

    @Override
    public boolean canOverrideExistingModule() {
        return true;
    }

    public final String getTAG() {
        return this.TAG;
    }

    public final void setTAG(String tag) {
        TAG = tag;
    }

    @ReactMethod
    public final void trackEvent(String eventName, ReadableMap params) {
        // A null, empty or whitespace-only name such as "  " skips logging entirely, and params
        // are not read in that case.
        boolean is_empty = eventName == null || StringsKt.isBlank(eventName);
        if (!is_empty) {

            FirebaseAnalytics.getInstance(this.getReactApplicationContext()).logEvent(eventName, Arguments.toBundle(params));

        }

    }

    @ReactMethod
    public final void trackPurchase(ReadableMap contextData) {
        // Builds one item with quantity 1 and currency fixed to GBP. The event value reuses the
        // item price, so a price of 4.5 logs 4.5 as both the item price and the event value.
        Bundle item = new Bundle();
        item.putString("item_id", contextData.getString("item_id"));
        item.putString("item_name", contextData.getString("item_name"));
        item.putString("item_category", contextData.getString("item_category"));
        item.putDouble("price", contextData.getDouble("price"));
        item.putString("currency", "GBP");
        item.putLong("quantity", 1L);
        ArrayList itemsArray = new ArrayList();
        itemsArray.add(item);
        Bundle params = new Bundle();
        params.putParcelableArrayList("items", itemsArray);
        params.putString("transaction_id", contextData.getString("transaction_id"));
        params.putDouble("value", contextData.getDouble("price"));
        params.putString("currency", "GBP");
        params.putString("coupon", contextData.getString("coupon"));
        FirebaseAnalytics.getInstance(this.getReactApplicationContext()).logEvent("ecommerce_purchase", params);
    }
}
