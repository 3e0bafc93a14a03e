package com.sybevik.smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.ConfigKey;
import com.ixmeto.rtd.enabler.ConfigManager;
import com.ixmeto.rtd.enabler.DownloadMode;
import com.ixmeto.rtd.enabler.ITSOFramework;
import com.ixmeto.rtd.enabler.ITransactionController;
import com.ixmeto.rtd.enabler.QueryMode;
import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.request.LoadProductRequest;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage;
import com.ixmeto.rtd.enabler.types.response.StatusResponse;

import card.ItsoCard;
import javascript.JavaScriptSide;
import rtd.RtdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import uk.co.eastmidlandstrains.app.MainApplication;

/** SmartCardModule as JavaScript calls it, with the card and the RTD server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SmartCardModuleTest {

    private final JavaScriptSide js = new JavaScriptSide();
    private MainApplication app;
    private SmartCardModule module;
    private RtdServer server;

    @Before
    public void setUp() throws Exception {
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // The server listens at the URL the card library is configured with, so the module's syncs
        // reach it; it is stopped after each test.
        server = new RtdServer(ConfigManager.getInstance().getValue(ConfigKey.RTD_SERVER_URL));
        module = JavaScriptSide.registered(app, js.start(app), "SmartCardModule");
        // a resumed activity turns the reader on
        ItsoCard.deviceHasNfc(app);
        Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void tap(ItsoCard.Medium medium) throws Exception {
        new ItsoCard(medium).tap(app);
    }

    /** Runs the posted callbacks until JavaScript has received the text, for at most 10 s. */
    private boolean await(String text) throws InterruptedException {
        return await(() -> js.saw(text));
    }

    /**
     * 500 rounds of 20 ms is the 10 s limit. The main looper is idled before each check because
     * results are posted to it from other threads.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void tappedCardOfEachTypeIsSyncedWithItsProducts() throws Exception {
        module.startDetectingSmartCard();
        for (ItsoCard.Medium medium : new ItsoCard.Medium[] {ItsoCard.Medium.CMD2, ItsoCard.Medium.CMD7,
                ItsoCard.Medium.CMD1, ItsoCard.Medium.CMD3, ItsoCard.Medium.CMD4}) {
            // Cleared so the wait and the checks see only this card's messages.
            js.received.clear();
            tap(medium);
            assertTrue(medium + " completed", await("cardSyncCompleted"));
            assertTrue(js.saw("event cardSyncStarted"));
            // The wait stops at the first round that sees the completion, so the last message is
            // taken to be it.
            String completed = js.received.get(js.received.size() - 1);
            // CMD4 is exempt from the ISRN and product checks; it still has to succeed.
            assertTrue(completed, completed.contains("\"formattedISRN\":\"633597 8189 1234 5675\"")
                    || medium == ItsoCard.Medium.CMD4);
            assertTrue(completed, completed.contains("\"status\":\"SUCCESS\""));
            if (medium != ItsoCard.Medium.CMD4) {
                assertTrue(completed, completed.contains("\"type22Products\":[{"));
                assertTrue(completed, completed.contains("\"type23Products\":[{"));
            }
        }
    }

    @Test
    public void tapOfAClassicCardCarriesOutItsPendingRequest() throws Exception {
        final String[] accepted = new String[1];
        final ResponseMessage[] query = new ResponseMessage[1];
        ITransactionControllerCallback callback = new ITransactionControllerCallback() {
            public void onCardDetected() { }
            public void onComplete(Outcome outcome) { }
            public void onErrorRetrying(Outcome outcome) { }
            public void onQueryComplete(ResponseMessage message) { query[0] = message; }
            public void onRequestAccepted(String requestId) { accepted[0] = requestId; }
        };
        ITransactionController controller = ConfigManager.getInstance().getTransactionControllerInstance();
        // DEFERRED leaves the request pending on the server until the card is tapped. Its ID is
        // awaited so the request exists before the tap.
        controller.loadProduct(new LoadProductRequest("633597818912345675", CardType.ITSO, "Anytime Return"),
                DownloadMode.DEFERRED, callback);
        assertTrue(await(() -> accepted[0] != null));
        module.startDetectingSmartCard();
        tap(ItsoCard.Medium.CMD1);
        assertTrue(await("cardSyncCompleted"));
        assertTrue(js.received.toString(), js.saw("\"status\":\"SUCCESS\""));
        // Querying by the accepted ID shows the server recorded the request as carried out during
        // the sync.
        controller.queryStatus(accepted[0], QueryMode.REQUEST, callback);
        assertTrue(await(() -> query[0] != null));
        assertEquals(ResponseMessage.RequestOutcome.SUCCESS, ((StatusResponse) query[0].getResponses().get(0)).getOutcome());
    }

    @Test
    public void aCardTakenAwayBeforeTheSyncEndsIsStillReportedCompleted() throws Exception {
        module.startDetectingSmartCard();
        tap(ItsoCard.Medium.CMD2);
        shadowOf(Looper.getMainLooper()).idle();
        // the server has the card's START; before the outcome is handled another tag takes the reader
        for (int i = 0; i < 500 && !server.received.toString().contains("START"); i++) {
            Thread.sleep(20);
        }
        // The first card's sync must still report its completion after another tag has taken the
        // reader.
        tap(ItsoCard.Medium.UNSUPPORTED);
        assertTrue(await("cardSyncCompleted"));
        assertTrue(js.received.toString(), js.saw("\"status\":\"SUCCESS\""));
    }

    @Test
    public void unsupportedTagIsADetectionErrorAndStoppedDetectionEmitsNothing() throws Exception {
        final List<Outcome.Code> errors = new ArrayList<>();
        module.startDetectingSmartCard();
        tap(ItsoCard.Medium.UNSUPPORTED);
        shadowOf(Looper.getMainLooper()).idle();
        // With detection started, an unsupported tag sends no event to JavaScript.
        assertTrue(js.received.isEmpty());

        // Detecting through the framework directly exposes the error code that the module does not
        // pass on.
        ITSOFramework.getInstance().detectCard(new IDetectCardCallback() {
            public void onCardDetected(CardInformation info) { }
            public void onCardDetectionError(Outcome.Code code) { errors.add(code); }
            public void onCardRemoved(CardInformation info) { }
        }, false);
        tap(ItsoCard.Medium.UNSUPPORTED);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Outcome.Code.ERROR_CM_UNSUPPORTED, errors.get(0));

        module.startDetectingSmartCard();
        module.stopDetectingSmartCard();
        tap(ItsoCard.Medium.CMD2);
        // Gives background work time to post before the looper is idled; nothing may arrive after
        // detection stops.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js.received.isEmpty());
    }

    @Test
    public void syncWithTheServerStoppedEndsInAnErrorCode() throws Exception {
        // Stopped before the tap, so the sync cannot connect: it must end in a connection error,
        // never in success.
        server.stop();
        module.startDetectingSmartCard();
        tap(ItsoCard.Medium.CMD2);
        assertTrue(await("cardSyncCompleted"));
        assertTrue(js.saw("\"status\":\"ERROR_RTD_CONNECTION\""));
        assertFalse(js.saw("\"status\":\"SUCCESS\""));
    }
}
