import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.norritec.analytics.CacheController;
import com.norritec.analytics.EventResult;

import collector.Collector;

import javascript.JavaScriptSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        recording(app);
    }

    /** Touch and text-change recording: touches and typing on a screen, then the app stops. */
    private void recording(Application app) throws Exception {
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
            content.setOnTouchListener((view, event) -> appGot.add(MotionEvent.actionToString(event.getAction())));
            activity.setContentView(content);
            screen.start().resume().visible();
            Shadows.shadowOf(Looper.getMainLooper()).idle();

            Window.Callback window = activity.getWindow().getCallback();
            long t = SystemClock.uptimeMillis();
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_MOVE, 14, 320, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 14, 320, 0));
            field.append("h");
            field.append("i");
            field.append(" there");
            System.out.println("recorded touches: " + EventResult.eventId);
            System.out.println("recorded text changes: " + EventResult.eventSessionId);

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
