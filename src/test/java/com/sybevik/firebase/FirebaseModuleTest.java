package com.sybevik.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.google.firebase.analytics.FirebaseAnalytics;

import javascript.JavaScriptSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import uk.co.eastmidlandstrains.app.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class FirebaseModuleTest {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * The list belongs to the shared analytics instance, so each test counts only from its size
     * when the test starts.
     */
    private final List<String> logged = FirebaseAnalytics.getInstance(app).logged;

    private FirebaseModule module() {
        return JavaScriptSide.registered(app, new JavaScriptSide().start(app), "FirebaseAnalyticsModule");
    }

    @Test
    public void trackEventLogsTheEventWithItsParams() {
        int before = logged.size();
        // Numbers come from JavaScript as doubles, so passengers is logged as 2.0.
        module().trackEvent("search_started", JavaOnlyMap.of("from", "NOT", "passengers", 2.0));
        assertEquals(before + 1, logged.size());
        String event = logged.get(before);
        assertTrue(event, event.startsWith("search_started Bundle["));
        assertTrue(event, event.contains("from=NOT") && event.contains("passengers=2.0"));
    }

    @Test
    public void trackEventDropsEmptyAndNullNames() {
        int before = logged.size();
        FirebaseModule module = module();
        module.trackEvent("", JavaOnlyMap.of("from", "NOT"));
        module.trackEvent(null, JavaOnlyMap.of("from", "NOT"));
        // An empty or null event name logs nothing at all.
        assertEquals(before, logged.size());
    }

    @Test
    public void trackPurchaseLogsTheItemValueCurrencyAndCoupon() {
        int before = logged.size();
        module().trackPurchase(JavaOnlyMap.of("item_id", "SDS-1", "item_name", "Nottingham to London",
                "item_category", "Anytime Return", "price", 98.5, "transaction_id", "T-1", "coupon", "SPRING10"));
        String event = logged.get(before);
        assertTrue(event, event.startsWith("ecommerce_purchase Bundle["));
        // The item is nested in an items list; quantity 1, value equal to price, and GBP are added
        // although none of them is passed in.
        for (String value : new String[] {"items=[Bundle[", "item_id=SDS-1", "item_name=Nottingham to London",
                "item_category=Anytime Return", "price=98.5", "quantity=1", "value=98.5", "currency=GBP",
                "transaction_id=T-1", "coupon=SPRING10"}) {
            assertTrue(value + " in " + event, event.contains(value));
        }
    }
}
