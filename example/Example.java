import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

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

import card.ItsoCard;

import javascript.JavaScriptSide;
import rtd.RtdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import uk.co.eastmidlandstrains.app.MainApplication;

/**
 * The React Native host's part: starts MainApplication, builds a ReactApplicationContext on it,
 * creates every package's modules and view managers and calls them as JavaScript would; the
 * JavaScript side prints what it receives. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private final JavaScriptSide js = new JavaScriptSide();
    private final Map<String, NativeModule> modules = new HashMap<>();
    private final Map<String, ViewManager> views = new HashMap<>();

    @Test
    public void run() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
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
        visval();
        smartCard(app);
    }

    /**
     * SmartCardModule with the RTD server stand-in running: a tap of each card type (and of an
     * unsupported tag), a load request for the card carried out at the next tap, then a load, query
     * and cancel round through the transaction controller.
     */
    private void smartCard(MainApplication app) throws Exception {
        RtdServer server = new RtdServer(ConfigManager.getInstance().getValue(ConfigKey.RTD_SERVER_URL));
        try {
            ItsoCard.deviceHasNfc(app);
            Robolectric.buildActivity(android.app.Activity.class).setup();
            SmartCardModule smartCard = (SmartCardModule) modules.get("SmartCardModule");
            smartCard.startDetectingSmartCard();
            for (ItsoCard.Medium medium : ItsoCard.Medium.values()) {
                System.out.println("SmartCardModule: tap of a " + medium + " card");
                int before = js.received.size();
                new ItsoCard(medium).tap(app);
                waitFor(() -> js.received.size() > before && js.received.get(js.received.size() - 1).contains("cardSyncCompleted"), 3000);
            }
            ITransactionController controller = ConfigManager.getInstance().getTransactionControllerInstance();
            String isrn = "633597818912345675";
            Printer load = new Printer("loadProduct");
            controller.loadProduct(new LoadProductRequest(isrn, CardType.ITSO, "Anytime Return"), DownloadMode.DEFERRED, load);
            waitFor(load.done::get, 10000);
            System.out.println("SmartCardModule: tap of the CMD2 card with the load pending");
            int before = js.received.size();
            new ItsoCard(ItsoCard.Medium.CMD2).tap(app);
            waitFor(() -> js.received.size() > before + 1, 10000);
            Printer query = new Printer("queryStatus");
            controller.queryStatus(load.accepted, QueryMode.REQUEST, query);
            waitFor(query.done::get, 10000);
            Printer load2 = new Printer("loadProduct");
            controller.loadProduct(new LoadProductRequest(isrn, CardType.ITSO, "Off-Peak Single"), DownloadMode.DEFERRED, load2);
            waitFor(load2.done::get, 10000);
            Printer cancel = new Printer("cancelRequest");
            controller.cancelRequest(load2.accepted, cancel);
            waitFor(cancel.done::get, 10000);
            Printer query2 = new Printer("queryStatus");
            controller.queryStatus(load2.accepted, QueryMode.REQUEST, query2);
            waitFor(query2.done::get, 10000);
            smartCard.stopDetectingSmartCard();
            System.out.println("SmartCardModule: tap after stopDetectingSmartCard");
            new ItsoCard(ItsoCard.Medium.CMD2).tap(app);
            waitFor(() -> false, 300);
        } finally {
            server.stop();
        }
    }

    /** Runs the app's posted work until the condition holds or the time (ms) is up. */
    private static void waitFor(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Prints what the transaction controller reports. */
    private static final class Printer implements ITransactionControllerCallback {
        private final String call;
        final AtomicBoolean done = new AtomicBoolean();
        String accepted;

        Printer(String call) {
            this.call = call;
        }

        public void onCardDetected() {
            System.out.println(call + ": card detected");
        }

        public void onComplete(Outcome outcome) {
            System.out.println(call + ": complete " + outcome);
            done.set(true);
        }

        public void onErrorRetrying(Outcome outcome) {
            System.out.println(call + ": retrying " + outcome);
        }

        public void onQueryComplete(ResponseMessage message) {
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
            throw new Exception(e);
        }
    }

    private void visvalCalls() throws Throwable {
        VisvalModule visval = (VisvalModule) modules.get("VISVAL");
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy");
        LocalDate today = LocalDate.now();
        LocalDate lastMonth = today.minusMonths(1);
        String from = today.minusDays(2).format(format);
        String to = today.plusDays(5).format(format);
        visval.getColor("TKT-1001", "d41c9a07e5", from, to, js.callback("VISVAL.getColor TKT-1001"));
        visval.getColor("TKT-2002", "7f3b0e28c6", from, to, js.callback("VISVAL.getColor TKT-2002"));
        visval.getColor("TKT-1001", "d41c9a07e5", lastMonth.withDayOfMonth(1).format(format),
                lastMonth.withDayOfMonth(lastMonth.lengthOfMonth()).format(format),
                js.callback("VISVAL.getColor TKT-1001 (ended last month)"));
    }
}
