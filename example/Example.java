import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import com.sybevik.visval.VisvalModule;

import javascript.JavaScriptSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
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
        visval();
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
