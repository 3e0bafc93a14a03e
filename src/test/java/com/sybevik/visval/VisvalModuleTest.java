package com.sybevik.visval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import javascript.JavaScriptSide;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import uk.co.eastmidlandstrains.app.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class VisvalModuleTest {

    /**
     * Validity dates are passed to the module as day/month/year text.
     */
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    /**
     * The colours sent for a ticket that isn't valid today.
     */
    private static final String GREY = "[#d3d3d3, #d3d3d3, #d3d3d3]";

    private final JavaScriptSide js = new JavaScriptSide();
    /**
     * Ranges are built around today, so the results don't depend on the day the tests run.
     */
    private final LocalDate today = LocalDate.now();
    private VisvalModule visval;

    @Before
    public void setUp() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        visval = JavaScriptSide.registered(app, js.start(app), "VISVAL");
    }

    private String colors(String ticketId, String seed, LocalDate from, LocalDate to) throws Throwable {
        int before = js.received.size();
        // The callback is answered before getColor returns; the size is checked straight after the
        // call.
        visval.getColor(ticketId, seed, from.format(FORMAT), to.format(FORMAT), js.callback("getColor"));
        assertEquals(before + 1, js.received.size());
        String line = js.received.get(before);
        // Keeps the list of three colours and drops the text before it.
        return line.substring(line.indexOf('['));
    }

    @Test
    public void ticketsValidTodayGetTheirOwnColors() throws Throwable {
        String first = colors("T1", "seed-one", today.minusDays(3), today.plusDays(3));
        String second = colors("T2", "seed-two", today.minusDays(3), today.plusDays(3));
        assertTrue(first, first.matches("\\[#[0-9a-f]{6}, #[0-9a-f]{6}, #[0-9a-f]{6}]"));
        assertTrue(second, second.matches("\\[#[0-9a-f]{6}, #[0-9a-f]{6}, #[0-9a-f]{6}]"));
        assertNotEquals(first, second);
        assertNotEquals(GREY, first);
        // Same ticket and seed: the random bytes cancel out, so the colours are the same.
        assertEquals(first, colors("T1", "seed-one", today.minusDays(3), today.plusDays(3)));
        // Same seed, other ticket: masked with another ticket's key.
        assertNotEquals(first, colors("T3", "seed-one", today.minusDays(3), today.plusDays(3)));
        // Valid from the start of the first day to the end of the last.
        assertNotEquals(GREY, colors("T1", "seed-one", today, today));
    }

    @Test
    public void ticketNotValidTodayGetsGrey() throws Throwable {
        // One range ends yesterday and the other starts tomorrow; neither covers today.
        assertEquals(GREY, colors("T1", "seed-one", today.minusDays(3), today.minusDays(1)));
        assertEquals(GREY, colors("T1", "seed-one", today.plusDays(1), today.plusDays(3)));
    }
}
