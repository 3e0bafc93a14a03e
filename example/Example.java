import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sybevik.cyberSource.CyberSourceModule;
import com.sybevik.firebase.FirebaseModule;
import com.sybevik.tune.TuneModule;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.ConfigKey;
import com.ixmeto.rtd.enabler.ConfigManager;
import com.ixmeto.rtd.enabler.DownloadMode;
import com.ixmeto.rtd.enabler.ITransactionController;
import com.ixmeto.rtd.enabler.QueryMode;
import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.request.LoadProductRequest;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage;
import com.ixmeto.rtd.enabler.types.response.StatusResponse;
import com.sybevik.smartcard.SmartCardModule;
import com.sybevik.visval.VisvalModule;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.norritec.analytics.CacheController;
import com.norritec.analytics.EventResult;

import collector.Collector;

import card.ItsoCard;

import javascript.JavaScriptSide;
import rtd.RtdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.eastmidlandstrains.app.MainApplication;
import uk.co.eastmidlandstrains.app.R;

/**
 * The React Native host's part: starts MainApplication, builds a ReactApplicationContext on it,
 * creates every package's modules and view managers and calls them as JavaScript would; the
 * JavaScript side prints what it receives. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Collects what the JavaScript side receives; the card waits below count and search it.
     */
    private final JavaScriptSide js = new JavaScriptSide();
    /**
     * Keyed by getName(); a later package returning a name already seen replaces the earlier
     * module.
     */
    private final Map<String, NativeModule> modules = new HashMap<>();
    private final Map<String, ViewManager> views = new HashMap<>();

    @Test
    public void run() throws Exception {
        // The cast throws ClassCastException if the manifest's application class is not
        // MainApplication.
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // the device has an NFC controller (before any activity asks for the adapter)
        ItsoCard.deviceHasNfc(app);
        // Built before the packages, because createNativeModules and createViewManagers take it.
        ReactApplicationContext context = js.start(app);
        for (ReactPackage reactPackage : app.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                System.out.println("module " + module.getName());
                modules.put(module.getName(), module);
            }
            for (ViewManager view : reactPackage.createViewManagers(context)) {
                System.out.println("view manager " + view.getName());
                views.put(view.getName(), view);
            }
        }
        // First, while no other part has left an activity started: the recording's session stops with the app's last activity.
        recording(app);
        visval();
        analyticsAndProfiling(context);
        pickerAndBarcode(context);
        smartCard(app);
    }

    /**
     * SmartCardModule with the RTD server stand-in running: a tap of each card type (and of an
     * unsupported tag), a load request for the card carried out at the next tap, then a load, query
     * and cancel round through the transaction controller.
     */
    private void smartCard(MainApplication app) throws Exception {
        // ConfigManager.getInstance throws IllegalStateException unless the app has initialised
        // it. The finally block stops the server even when a wait or a cast throws.
        RtdServer server = new RtdServer(ConfigManager.getInstance().getValue(ConfigKey.RTD_SERVER_URL));
        try {
            // setup() runs create, start and resume, so an activity is in the foreground when
            // detection starts.
            Robolectric.buildActivity(android.app.Activity.class).setup();
            SmartCardModule smartCard = (SmartCardModule) modules.get("SmartCardModule");
            smartCard.startDetectingSmartCard();
            for (ItsoCard.Medium medium : ItsoCard.Medium.values()) {
                System.out.println("SmartCardModule: tap of a " + medium + " card");
                // Only messages after this snapshot count, so one tap's result is not mistaken for
                // the next tap's.
                int before = js.received.size();
                new ItsoCard(medium).tap(app);
                // The last message must be the sync, so an earlier message from the same tap does
                // not end the wait. After 3 s the loop moves on without failing.
                waitFor(() -> js.received.size() > before && js.received.get(js.received.size() - 1).contains("cardSyncCompleted"), 3000);
            }
            ITransactionController controller = ConfigManager.getInstance().getTransactionControllerInstance();
            String isrn = "633597818912345675";
            Printer load = new Printer("loadProduct");
            // DEFERRED makes the server keep the load until the card is next presented, which is
            // why the CMD2 tap follows.
            controller.loadProduct(new LoadProductRequest(isrn, CardType.ITSO, "Anytime Return"), DownloadMode.DEFERRED, load);
            // onComplete or onQueryComplete sets done. load.accepted stays null unless
            // onRequestAccepted ran, and that null then goes to queryStatus.
            waitFor(load.done::get, 10000);
            System.out.println("SmartCardModule: tap of the CMD2 card with the load pending");
            int before = js.received.size();
            new ItsoCard(ItsoCard.Medium.CMD2).tap(app);
            // At least two new messages are needed; one alone does not end the wait.
            waitFor(() -> js.received.size() > before + 1, 10000);
            Printer query = new Printer("queryStatus");
            controller.queryStatus(load.accepted, QueryMode.REQUEST, query);
            waitFor(query.done::get, 10000);
            Printer load2 = new Printer("loadProduct");
            controller.loadProduct(new LoadProductRequest(isrn, CardType.ITSO, "Off-Peak Single"), DownloadMode.DEFERRED, load2);
            waitFor(load2.done::get, 10000);
            Printer cancel = new Printer("cancelRequest");
            // The second load is cancelled before any tap, so the query that follows reports the
            // cancelled request.
            controller.cancelRequest(load2.accepted, cancel);
            waitFor(cancel.done::get, 10000);
            Printer query2 = new Printer("queryStatus");
            controller.queryStatus(load2.accepted, QueryMode.REQUEST, query2);
            waitFor(query2.done::get, 10000);
            smartCard.stopDetectingSmartCard();
            System.out.println("SmartCardModule: tap after stopDetectingSmartCard");
            new ItsoCard(ItsoCard.Medium.CMD2).tap(app);
            // The condition never holds, so this always idles for the full 300 ms and prints
            // anything the tap posted.
            waitFor(() -> false, 300);
        } finally {
            server.stop();
        }
    }

    /** Runs the app's posted work until the condition holds or the time (ms) is up. */
    private static void waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        // The deadline is wall-clock time. With 3000 ms and 20 ms sleeps, that is about 150 rounds
        // at most.
        long end = System.currentTimeMillis() + millis;
        do {
            // Runs everything posted to the main looper, including callbacks that other threads
            // posted there.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            // Because this is do-while, the condition is checked at least once, even with millis
            // of 0 or less. On timeout the method just returns, so callers cannot tell a met
            // condition from a missed one.
            if (condition.getAsBoolean()) {
                return;
            }
            // The sleep gives background threads time to post their results between rounds.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Prints what the transaction controller reports. */
    private static final class Printer implements ITransactionControllerCallback {
        private final String call;
        /**
         * Atomic because the controller may call back on another thread while waitFor polls on the
         * test thread.
         */
        final AtomicBoolean done = new AtomicBoolean();
        /**
         * Null until onRequestAccepted runs.
         */
        String accepted;

        Printer(String call) {
            this.call = call;
        }

        public void onCardDetected() {
            System.out.println(call + ": card detected");
        }

        public void onComplete(Outcome outcome) {
            System.out.println(call + ": complete " + outcome);
            // onErrorRetrying leaves done unset, so retries keep the wait going until completion
            // or timeout.
            done.set(true);
        }

        public void onErrorRetrying(Outcome outcome) {
            System.out.println(call + ": retrying " + outcome);
        }

        public void onQueryComplete(ResponseMessage message) {
            // Expects at least one response and a StatusResponse first. Otherwise this throws, and
            // done stays false.
            StatusResponse status = (StatusResponse) message.getResponses().get(0);
            System.out.println(call + ": request " + status.getRequestId() + " " + status.getOutcome());
            done.set(true);
        }

        public void onRequestAccepted(String requestId) {
            System.out.println(call + ": accepted " + requestId);
            accepted = requestId;
        }
    }

    /** VISVAL getColor: two tickets valid today, then the first with a validity that ended last month. */
    private void visval() throws Exception {
        try {
            visvalCalls();
        } catch (Throwable e) {
            // run() declares Exception, so Errors thrown by the module are wrapped too.
            throw new Exception(e);
        }
    }

    private void visvalCalls() throws Throwable {
        VisvalModule visval = (VisvalModule) modules.get("VISVAL");
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        LocalDate today = LocalDate.now();
        LocalDate lastMonth = today.minusMonths(1);
        // From two days before today to five days after, so today is inside the validity.
        String from = today.minusDays(2).format(format);
        String to = today.plusDays(5).format(format);
        visval.getColor("TKT-1001", "d41c9a07e5", from, to, js.callback("VISVAL.getColor TKT-1001"));
        visval.getColor("TKT-2002", "7f3b0e28c6", from, to, js.callback("VISVAL.getColor TKT-2002"));
        // Covers the first to the last day of last month. lengthOfMonth gives 28 to 31 as the
        // month needs.
        visval.getColor("TKT-1001", "d41c9a07e5", lastMonth.withDayOfMonth(1).format(format),
                lastMonth.withDayOfMonth(lastMonth.lengthOfMonth()).format(format),
                js.callback("VISVAL.getColor TKT-1001 (ended last month)"));
    }

    /** FirebaseAnalyticsModule, TuneAnalyticsModule and CyberSource; their SDK stand-ins print what they receive. */
    private void analyticsAndProfiling(ReactApplicationContext context) {
        FirebaseModule firebase = (FirebaseModule) modules.get("FirebaseAnalyticsModule");
        System.out.println("call FirebaseAnalyticsModule.trackEvent(\"search_started\", {...})");
        // The numbers are doubles because JavaScript numbers reach native code as doubles.
        firebase.trackEvent("search_started", JavaOnlyMap.of("from", "NOT", "to", "STP", "passengers", 2.0));
        // The size before the blank-name event. Comparing it afterwards shows whether that event
        // was logged.
        int logged = FirebaseAnalytics.getInstance(context).logged.size();
        System.out.println("call FirebaseAnalyticsModule.trackEvent(\"  \", {...})");
        firebase.trackEvent("  ", JavaOnlyMap.of("from", "NOT"));
        System.out.println(FirebaseAnalytics.getInstance(context).logged.size() == logged ? "nothing logged" : "logged");
        System.out.println("call FirebaseAnalyticsModule.trackPurchase({...})");
        firebase.trackPurchase(JavaOnlyMap.of("item_id", "SDS-1", "item_name", "Nottingham to London St Pancras",
                "item_category", "Anytime Return", "price", 98.5, "transaction_id", "T-1001", "coupon", "SPRING10"));

        TuneModule tune = (TuneModule) modules.get("TuneAnalyticsModule");
        JavaOnlyMap user = JavaOnlyMap.of("customerId", "C-42", "customerEmail", "ann@example.com");
        System.out.println("call TuneAnalyticsModule.trackRegistration");
        tune.trackRegistration("registration", user);
        System.out.println("call TuneAnalyticsModule.trackLogin");
        tune.trackLogin("login", user);
        System.out.println("call TuneAnalyticsModule.trackSale");
        tune.trackSale("purchase", JavaOnlyMap.of("selectionOriginCode", "NOT", "selectionDestinationCode", "STP",
                "revenueInPounds", 120.0, "passengers", 2.0, "deliveryMethod", "eTicket", "transactionId", "T-1002",
                "departureDateTime", "2026-03-14T08:30:00", "returnDateTime", "2026-03-15T18:00:00"));
        System.out.println("call TuneAnalyticsModule.trackTicketChosen");
        tune.trackTicketChosen("TicketChosen", JavaOnlyMap.of("selectionOriginCode", "DBY",
                "selectionDestinationCode", "SHF", "revenueInPounds", 15.6, "passengers", 1.0));
        System.out.println("call TuneAnalyticsModule.trackSearch");
        tune.trackSearch("search", JavaOnlyMap.of("passengers", 3.0, "searchData", JavaOnlyMap.of(
                "fromStation", JavaOnlyMap.of("Code", "LEI"), "toStation", JavaOnlyMap.of("Code", "STP"),
                "outboundDateTime", "2026-04-01T07:15:00", "journeyType", "Return",
                "returnDateTime", "2026-04-02T19:45:00")));

        CyberSourceModule cyberSource = (CyberSourceModule) modules.get("CyberSource");
        // Gives the context a resumed current activity before doProfile.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        System.out.println("call CyberSource.doProfile(\"org-77\", \"session-5150\", \"h.example.net\")");
        cyberSource.doProfile("org-77", "session-5150", "h.example.net");
        // Runs the work doProfile posted, so its log lines exist before they are read.
        ShadowLooper.idleMainLooper();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CyberSource")) {
            System.out.println("CyberSource log: " + item.msg);
        }
    }

    /**
     * BNDateTimePicker on a resumed activity with every prop set as JavaScript would (one date
     * malformed), then a ZxingView barcode, saved as target/barcode.png.
     */
    private void pickerAndBarcode(ReactApplicationContext context) throws Exception {
        // Prints log lines as they are written, until reset at the end of this method.
        ShadowLog.stream = System.out;
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        // Built on the activity made current just above.
        ThemedReactContext themed = new ThemedReactContext(context, context.getCurrentActivity());
        ViewManager picker = views.get("BNDateTimePicker");
        View view = picker.createView(11, themed, null, null, null);
        setProps(picker, view, "minimumDate", "Mon Mar 01 2027 09:00");
        setProps(picker, view, "maximumDate", "Wed Mar 31 2027 18:00");
        setProps(picker, view, "selectedDate", "Fri Mar 12 2027 14:30");
        // A malformed maximum set after a valid one, to show what happens to the existing value.
        setProps(picker, view, "maximumDate", "31/03/2027 18:00");
        setProps(picker, view, "mode", "date");
        // Throws NullPointerException if the picker's view has no R.id.hour child.
        System.out.println("hour picker shown: " + (view.findViewById(R.id.hour).getVisibility() == View.VISIBLE));
        setProps(picker, view, "getSelectedDate", true);

        ViewManager barcode = views.get("ZxingView");
        ImageView image = (ImageView) barcode.createView(12, themed, null, null, null);
        // Both props are in one diff map, so the view gets the text and the format in the same
        // update.
        setProps(barcode, image, "text", "Nottingham to Sheffield, 1 adult", "format", "QR_CODE");
        // The path is relative to the working directory. FileOutputStream throws
        // FileNotFoundException if target does not exist.
        File png = new File("target/barcode.png");
        try (OutputStream out = new FileOutputStream(png)) {
            ((BitmapDrawable) image.getDrawable()).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("barcode saved to " + png.getAbsolutePath());
        ShadowLog.stream = null;
    }

    /**
     * Sets props through React Native's @ReactProp setters, as its UIManager does. (ViewManager's
     * updateProperties also updates accessibility, which needs androidx classes not on Maven
     * Central.)
     */
    private static void setProps(ViewManager manager, View view, Object... keysAndValues) {
        // keysAndValues alternate key and value and must come in pairs.
        ViewManagerPropertyUpdater.updateProps(manager, view, new ReactStylesDiffMap(JavaOnlyMap.of(keysAndValues)));
    }

    /** Touch and text-change recording: touches and typing on a screen, then the app stops. */
    private void recording(Application app) throws Exception {
        // Started before the activity exists, so it sees the whole lifecycle. It is stopped in
        // finally.
        Collector collector = Collector.start(app);
        try {
            ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).create();
            Activity activity = screen.get();
            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            EditText field = new EditText(activity);
            field.setId(7);
            content.addView(field);
            List<String> appGot = new ArrayList<>();
            // List.add returns true, so the layout consumes ACTION_DOWN and keeps receiving the
            // MOVE and UP of the gesture.
            content.setOnTouchListener((view, event) -> appGot.add(MotionEvent.actionToString(event.getAction())));
            // The content is set between create and start, so the window has it when it becomes
            // visible.
            activity.setContentView(content);
            screen.start().resume().visible();
            // Runs the posted lifecycle and layout work before any touch arrives.
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            // Events go through the window's callback, the path real input takes, rather than
            // straight to a view.
            Window.Callback window = activity.getWindow().getCallback();
            // All three events share down time t; the move and up come 16 ms and 40 ms later.
            long t = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, 14, 320, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 14, 320, 0));
            field.append("h");
            field.append("i");
            field.append(" there");
            System.out.println("recorded touches: " + EventResult.touchEntries);
            System.out.println("recorded text changes: " + EventResult.textEntries);

            // This is the app's only started activity, so stopping it stops the app.
            screen.pause().stop();
            System.out.println("app stopped; touching again");
            window.dispatchTouchEvent(MotionEvent.obtain(t + 900, t + 900, MotionEvent.ACTION_DOWN, 30, 300, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(t + 900, t + 916, MotionEvent.ACTION_MOVE, 30, 330, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(t + 900, t + 950, MotionEvent.ACTION_UP, 30, 330, 0));
            System.out.println("flushed record: " + CacheController.getInstance().record());
            collector.next();
            System.out.println("app's touch handler got: " + appGot);
        } finally {
            collector.stop();
        }
    }
}
