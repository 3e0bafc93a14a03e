package com.sybevik.tune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.tune.Tune;

import javascript.JavaScriptSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import uk.co.eastmidlandstrains.app.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class TuneModuleTest {

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final List<String> received = Tune.getInstance().received;
    /**
     * The list is shared by the Tune instance and this is taken when the test instance is made, so
     * only this test's events are counted.
     */
    private final int before = received.size();

    private TuneModule module() {
        return JavaScriptSide.registered(app, new JavaScriptSide().start(app), "TuneAnalyticsModule");
    }

    private List<String> receivedNow() {
        // Taken anew on each call, so it covers the events added since the test started.
        return received.subList(before, received.size());
    }

    private static String date(String text) throws Exception {
        // Parsed with the pattern the sales and searches use and compared as Date.toString, which
        // applies the default time zone on both sides.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(text).toString();
    }

    private static void assertContains(String event, String... parts) {
        for (String part : parts) {
            assertTrue(part + " in " + event, event.contains(part));
        }
    }

    @Test
    public void registrationAndLoginSetTheGivenUserDetailsAndMeasure() {
        TuneModule module = module();
        module.trackRegistration("registration", JavaOnlyMap.of("customerId", "C-42", "customerEmail", "ann@example.com"));
        module.trackLogin("login", JavaOnlyMap.of("customerId", "C-43"));
        module.trackLogin("login", new JavaOnlyMap());
        // Registration sets id and email before measuring. A login without customerId is still
        // measured, with no user id set.
        assertEquals(Arrays.asList("user id C-42", "user email ann@example.com", "measured registration",
                "user id C-43", "measured login", "measured login"), receivedNow());
    }

    @Test
    public void trackSaleMeasuresThePurchase() throws Exception {
        module().trackSale("purchase", JavaOnlyMap.of("selectionOriginCode", "NOT", "selectionDestinationCode", "STP",
                "revenueInPounds", 120.0, "passengers", 2.0, "deliveryMethod", "eTicket", "transactionId", "T-2",
                "departureDateTime", "2026-03-14T08:30:00", "returnDateTime", "2026-03-15T18:00:00"));
        assertEquals(1, receivedNow().size());
        // unitPrice is revenue over passengers, 120.0 / 2 = 60.0. The item is origin then
        // destination in lower case, and passengers 2.0 becomes quantity 2.
        assertContains(receivedNow().get(0), "measured TuneEvent{name=purchase, currencyCode=GBP",
                "eventItems=[TuneEventItem{item=notstp, unitPrice=60.0, attribute2=eTicket, quantity=2}]",
                "quantity=2, advertiserRefId=T-2", "date1=" + date("2026-03-14T08:30:00"),
                "date2=" + date("2026-03-15T18:00:00"));
    }

    @Test
    public void trackSaleWithAnUnparsableDateLogsAndMeasuresNothing() {
        module().trackSale("purchase", JavaOnlyMap.of("selectionOriginCode", "NOT", "selectionDestinationCode", "STP",
                "revenueInPounds", 120.0, "passengers", 2.0, "departureDateTime", "14/03/2026 08:30"));
        // A departure not in the ISO pattern stops the sale: nothing is measured and one line is
        // logged.
        assertEquals(0, receivedNow().size());
        assertTrue(ShadowLog.getLogsForTag("TuneAnalyticsModule").get(0).msg
                .startsWith("unable to track the Tune sale event"));
    }

    @Test
    public void trackTicketChosenMeasuresTheTicket() {
        module().trackTicketChosen("TicketChosen", JavaOnlyMap.of("selectionOriginCode", "DBY",
                "selectionDestinationCode", "SHF", "revenueInPounds", 31.2, "passengers", 2.0));
        assertEquals(1, receivedNow().size());
        // 31.2 / 2 = 15.6; with no deliveryMethod, attribute2 is null.
        assertContains(receivedNow().get(0), "measured TuneEvent{name=TicketChosen, currencyCode=GBP",
                "eventItems=[TuneEventItem{item=dbyshf, unitPrice=15.6, attribute2=null, quantity=2}]");
    }

    @Test
    public void trackSearchMeasuresTheJourneyWithItsDatesAndLogsAMissingOne() throws Exception {
        TuneModule module = module();
        module.trackSearch("search", JavaOnlyMap.of("passengers", 3.0, "searchData", JavaOnlyMap.of(
                "fromStation", JavaOnlyMap.of("Code", "LEI"), "toStation", JavaOnlyMap.of("Code", "STP"),
                "outboundDateTime", "2026-04-01T07:15:00", "journeyType", "Return",
                "returnDateTime", "2026-04-02T19:45:00")));
        module.trackSearch("search", JavaOnlyMap.of("passengers", 1.0, "searchData", JavaOnlyMap.of(
                "fromStation", JavaOnlyMap.of("Code", "LEI"), "toStation", JavaOnlyMap.of("Code", "STP"),
                "outboundDateTime", "2026-04-01T07:15:00", "journeyType", "Single",
                "returnDateTime", "2026-04-02T19:45:00")));
        module.trackSearch("search", JavaOnlyMap.of("passengers", 1.0, "searchData", JavaOnlyMap.of(
                "fromStation", JavaOnlyMap.of("Code", "LEI"), "toStation", JavaOnlyMap.of("Code", "STP"))));
        module.trackSearch("search", JavaOnlyMap.of("passengers", 1.0, "searchData", JavaOnlyMap.of(
                "fromStation", JavaOnlyMap.of("Code", "LEI"), "toStation", JavaOnlyMap.of("Code", "STP"),
                "outboundDateTime", "2026-04-01T07:15:00", "journeyType", "RETURN")));
        // Only the third search, with no dates, and the fourth, a return with no return date, are
        // logged as failures.
        for (int i = 0; i < 2; i++) {
            assertTrue(ShadowLog.getLogsForTag("TuneAnalyticsModule").get(i).msg
                    .startsWith("unable to track the Tune search event"));
        }
        // The second search is a Single, so its return date is ignored and date2 is null.
        // searchString is destination then origin in lower case, "stplei".
        assertEquals(2, receivedNow().size());
        assertContains(receivedNow().get(0), "measured TuneEvent{name=search", "quantity=3",
                "date1=" + date("2026-04-01T07:15:00"), "date2=" + date("2026-04-02T19:45:00"), "searchString=stplei");
        assertContains(receivedNow().get(1), "quantity=1", "date1=" + date("2026-04-01T07:15:00"), "date2=null");
    }
}
