package com.sybevik.cyberSource;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.facebook.react.bridge.ReactApplicationContext;

import javascript.JavaScriptSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import uk.co.eastmidlandstrains.app.MainApplication;

@RunWith(RobolectricTestRunner.class)
public class CyberSourceModuleTest {

    /**
     * JUnit makes a new instance for each test, so each test starts its own context.
     */
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final ReactApplicationContext context = new JavaScriptSide().start(app);

    private CyberSourceModule module() {
        return JavaScriptSide.registered(app, context, "CyberSource");
    }

    /**
     * Only messages under the module's tag, in the order they were logged.
     */
    private static List<String> logs() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CyberSource")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void doProfileProfilesTheSessionAndLogsItsStatus() {
        // Profiling needs a current activity, and resuming the host is what gives the context one.
        context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        module().doProfile("org-77", "session-1", "h.example.net");
        // The outcome is posted to the main looper, so it has to run before the logs are read.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("Started Profiling", "Profile request initiated with status: STARTED",
                "Profile request completed with status: OK and sessionId: session-1"), logs());
    }

    @Test
    public void doProfileWithoutAnActivityStopsQuietly() {
        module().doProfile("org-77", "session-2", "h.example.net");
        ShadowLooper.idleMainLooper();
        // With no activity, only the first line is logged, and nothing is thrown.
        assertEquals(List.of("Started Profiling"), logs());
    }
}
