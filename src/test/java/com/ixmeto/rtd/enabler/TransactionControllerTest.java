package com.ixmeto.rtd.enabler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.request.AddSTRRequest;
import com.ixmeto.rtd.enabler.types.request.AddStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeductSTRRequest;
import com.ixmeto.rtd.enabler.types.request.DeductStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeleteProductRequest;
import com.ixmeto.rtd.enabler.types.request.LoadProductRequest;
import com.ixmeto.rtd.enabler.types.request.UpdatePassExpiryDateRequest;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage;
import com.ixmeto.rtd.enabler.types.response.StatusResponse;

import card.ItsoCard;
import rtd.RtdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/** ITransactionController as ConfigManager hands it out, against the RTD server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransactionControllerTest {

    /**
     * 18 digits. The XML test finds this same number grouped as 633597 8189 1234 5675.
     */
    private static final String ISRN = "633597818912345675";

    private RtdServer server;
    private ITransactionController controller;

    /** Keeps what the controller reported, and on which thread. */
    private static final class Recorder implements ITransactionControllerCallback {
        Outcome outcome;
        String accepted;
        ResponseMessage query;
        boolean cardDetected;
        Thread thread;

        public void onCardDetected() { cardDetected = true; }
        /**
         * thread is recorded only here and in onQueryComplete, where an operation ends.
         */
        public void onComplete(Outcome o) { outcome = o; thread = Thread.currentThread(); }
        public void onErrorRetrying(Outcome o) { }
        public void onQueryComplete(ResponseMessage m) { query = m; thread = Thread.currentThread(); }
        public void onRequestAccepted(String id) { accepted = id; }

        /** Runs the posted callbacks until the operation has ended. */
        Recorder await() throws InterruptedException {
            // The wait is capped at 500 × 10 ms, about 5 s. It stops at whichever comes first,
            // outcome or query. The main looper is idled each round so that posted callbacks run.
            for (int i = 0; i < 500 && outcome == null && query == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // This fails with a message on timeout instead of with a null dereference later.
            assertTrue("operation ended", outcome != null || query != null);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server is built from the configured URL, so the controller's requests reach it.
        // tearDown stops it after every test.
        server = new RtdServer(ConfigManager.getInstance().getValue(ConfigKey.RTD_SERVER_URL));
        controller = ConfigManager.getInstance().getTransactionControllerInstance();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static StatusResponse status(ResponseMessage message) {
        // Only the first response is looked at.
        return (StatusResponse) message.getResponses().get(0);
    }

    @Test
    public void loadIsAcceptedFoundByQueryStatusAndCancelled() throws Exception {
        Recorder load = new Recorder();
        controller.loadProduct(new LoadProductRequest(ISRN, CardType.ITSO, "Anytime Return"), DownloadMode.DEFERRED, load);
        // DEFERRED: the request is accepted and stays PENDING on the server until pending requests
        // are performed.
        assertEquals(Outcome.Code.SUCCESS, load.await().outcome.getCode());
        assertNotNull(load.accepted);
        assertEquals("PENDING", server.stateOf(load.accepted));

        Recorder query = new Recorder();
        controller.queryStatus(load.accepted, QueryMode.REQUEST, query);
        assertEquals(ResponseMessage.RequestOutcome.PENDING, status(query.await().query).getOutcome());
        assertEquals(load.accepted, status(query.query).getRequestId());

        Recorder cancel = new Recorder();
        controller.cancelRequest(load.accepted, cancel);
        assertEquals(Outcome.Code.SUCCESS, cancel.await().outcome.getCode());
        assertEquals("CANCELLED", server.stateOf(load.accepted));

        // Cancelling again is denied as a validation failure, and a query afterwards reports
        // FAILURE.
        Recorder again = new Recorder();
        controller.cancelRequest(load.accepted, again);
        assertEquals(Outcome.Code.DENIED_PARAMETER_VALIDATION, again.await().outcome.getCode());
        Recorder after = new Recorder();
        controller.queryStatus(load.accepted, QueryMode.REQUEST, after);
        assertEquals(ResponseMessage.RequestOutcome.FAILURE, status(after.await().query).getOutcome());
    }

    @Test
    public void eachModifyCallReportsItsOutcomeOnTheCallersThread() throws Exception {
        Calendar expiry = Calendar.getInstance();
        Object[][] calls = {
                {"delete", new DeleteProductRequest(ISRN, CardType.ITSO, "4953414D", "1")},
                {"addStr", new AddSTRRequest(ISRN, CardType.ITSO, "Stored value", 500)},
                {"deductStr", new DeductSTRRequest(ISRN, CardType.ITSO, "Stored value", 200)},
                {"addUse", new AddStoredUseRequest(ISRN, CardType.ITSO, "C1", "Carnet", 10)},
                {"deductUse", new DeductStoredUseRequest(ISRN, CardType.ITSO, "C1", "Carnet", 1)},
                {"expiry", new UpdatePassExpiryDateRequest(ISRN, CardType.ITSO, "4953414D", "1", expiry)}};
        // Each call gets a new Recorder so that outcomes don't carry over between calls.
        for (Object[] call : calls) {
            Recorder r = new Recorder();
            switch ((String) call[0]) {
                case "delete": controller.deleteProduct((DeleteProductRequest) call[1], DownloadMode.DEFERRED, r); break;
                case "addStr": controller.addStrValue((AddSTRRequest) call[1], DownloadMode.DEFERRED, r); break;
                case "deductStr": controller.deductStrValue((DeductSTRRequest) call[1], DownloadMode.DEFERRED, r); break;
                case "addUse": controller.addStoredUse((AddStoredUseRequest) call[1], DownloadMode.DEFERRED, r); break;
                case "deductUse": controller.deductStoredUse((DeductStoredUseRequest) call[1], DownloadMode.DEFERRED, r); break;
                // The default branch handles "expiry", the last entry.
                default: controller.updatePassExpiryDate((UpdatePassExpiryDateRequest) call[1], DownloadMode.DEFERRED, r);
            }
            // Adding call[0] to the message names the call that failed.
            assertEquals(call[0] + "", Outcome.Code.SUCCESS, r.await().outcome.getCode());
            assertEquals(call[0] + "", "PENDING", server.stateOf(r.accepted));
            // proxied back to the calling thread, the stored-use calls included
            assertSame(call[0] + "", Thread.currentThread(), r.thread);
        }
        Recorder invalid = new Recorder();
        // A null ISRN is denied, and no request id is ever accepted for it.
        controller.loadProduct(new LoadProductRequest(null, CardType.ITSO, "Anytime Return"), DownloadMode.DEFERRED, invalid);
        assertEquals(Outcome.Code.DENIED_PARAMETER_VALIDATION, invalid.await().outcome.getCode());
        assertNull(invalid.accepted);
    }

    @Test
    public void onlyOneOperationAtATime() throws Exception {
        Recorder first = new Recorder();
        controller.loadProduct(new LoadProductRequest(ISRN, CardType.ITSO, "Anytime Return"), DownloadMode.DEFERRED, first);
        // A second operation while the first is still running throws IllegalStateException at
        // once. The first operation still completes.
        try {
            controller.queryStatus(ISRN, QueryMode.REQUEST_CM, new Recorder());
            fail("second operation accepted");
        } catch (IllegalStateException expected) {
        }
        assertEquals(Outcome.Code.SUCCESS, first.await().outcome.getCode());
    }

    @Test
    public void pendingRequestsRunOnTheDetectedCard() throws Exception {
        ItsoCard.deviceHasNfc(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        ITSOFramework.getInstance().detectCard(new IDetectCardCallback() {
            public void onCardDetected(CardInformation info) { }
            public void onCardDetectionError(Outcome.Code code) { }
            public void onCardRemoved(CardInformation info) { }
        }, false);
        Recorder load = new Recorder();
        controller.loadProduct(new LoadProductRequest(ISRN, CardType.ITSO, "Anytime Return"), DownloadMode.DEFERRED, load);
        load.await();

        Recorder noCard = new Recorder();
        // No card has been tapped yet, so the pending requests cannot run.
        controller.performPendingRequests(noCard);
        assertEquals(Outcome.Code.ERROR_CM_NOT_PRESENT, noCard.await().outcome.getCode());

        new ItsoCard(ItsoCard.Medium.CMD2).tap(RuntimeEnvironment.getApplication());
        Recorder otherCard = new Recorder();
        // A card is present, but its ISRN differs from the one given.
        controller.performPendingRequests("633597818900000000", CardType.ITSO, otherCard);
        assertEquals(Outcome.Code.ERROR_CM_NOT_PRESENT, otherCard.await().outcome.getCode());
        Recorder otherReader = new Recorder();
        // A reader name other than "AndroidExternalReader" finds no card.
        controller.performPendingRequests("OtherReader", otherReader);
        assertEquals(Outcome.Code.ERROR_CM_NOT_PRESENT, otherReader.await().outcome.getCode());

        Recorder sync = new Recorder();
        // Matching reader, ISRN and card type: the deferred load is carried out and its results
        // are sent back.
        controller.performPendingRequests("AndroidExternalReader", ISRN, CardType.ITSO, sync);
        assertEquals(Outcome.Code.SUCCESS, sync.await().outcome.getCode());
        assertTrue(sync.cardDetected);
        assertEquals("SUCCESS", server.stateOf(load.accepted));
        assertTrue(server.received.toString().contains("RESPONSES,"));

        // IMMEDIATE: carried out on the detected card as soon as it is accepted
        Recorder immediate = new Recorder();
        controller.loadProduct(new LoadProductRequest(ISRN, CardType.ITSO, "Off-Peak Single"), DownloadMode.IMMEDIATE, immediate);
        assertEquals(Outcome.Code.SUCCESS, immediate.await().outcome.getCode());
        assertEquals("SUCCESS", server.stateOf(immediate.accepted));
    }

    @Test
    public void enablerControlSwitchesCredentialsTestModeAndCloses() throws Exception {
        ConfigManager config = ConfigManager.getInstance();
        config.setLoginCredentials("user", "secret");
        Recorder load = new Recorder();
        controller.loadProduct(new LoadProductRequest(ISRN, CardType.ITSO, "Anytime Return"), DownloadMode.DEFERRED, load);
        load.await();
        // The Basic header is built from the credentials set just above.
        assertEquals("Basic dXNlcjpzZWNyZXQ=", server.lastAuthorization);
        config.clearLoginCredentials();
        Recorder query = new Recorder();
        controller.queryStatus(load.accepted, QueryMode.REQUEST, query);
        query.await();
        // Once the credentials are cleared, no Authorization header is sent.
        assertNull(server.lastAuthorization);

        // the TEST_ server URL has no server behind it
        config.setTestMode(true);
        Recorder test = new Recorder();
        controller.queryStatus(load.accepted, QueryMode.REQUEST, test);
        assertEquals(Outcome.Code.ERROR_RTD_CONNECTION, test.await().outcome.getCode());
        // ConfigManager is a shared singleton, so test mode is switched off again before the next
        // step.
        config.setTestMode(false);

        // After closeEnabler the card factory is closed, and detectCard throws
        // IllegalStateException.
        config.closeEnabler();
        try {
            ITSOFramework.getInstance().detectCard(false);
            fail("card factory still open");
        } catch (IllegalStateException expected) {
        }
    }
}
