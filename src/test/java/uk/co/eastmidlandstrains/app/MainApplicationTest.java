package uk.co.eastmidlandstrains.app;

import static org.junit.Assert.assertEquals;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.ixmeto.rtd.enabler.ConfigKey;
import com.ixmeto.rtd.enabler.ConfigManager;

import javascript.JavaScriptSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** The app's start: the packages React Native gets, and the card library's settings. */
@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startHandsReactNativeEveryPackageAndInitialisesTheCardLibrary() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new JavaScriptSide().start(app);
        List<ReactPackage> packages = app.getPackages();
        // A set, so the order of packages doesn't matter; a name given twice would shrink it and
        // fail the comparison.
        TreeSet<String> names = new TreeSet<>();
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                names.add(module.getName());
            }
            for (ViewManager view : reactPackage.createViewManagers(context)) {
                names.add(view.getName());
            }
        }
        // Nine packages for nine names.
        assertEquals(9, packages.size());
        assertEquals(new TreeSet<>(Arrays.asList("BNDateTimePicker", "CyberSource", "FirebaseAnalyticsModule",
                "KeychainModule", "LocationServicesDialogBoxModule", "SmartCardModule", "TuneAnalyticsModule",
                "VISVAL", "ZxingView")), names);
        // start also configures the card library; SmartCardModuleTest runs its server at this URL.
        assertEquals("http://127.0.0.1:18089/rtd", ConfigManager.getInstance().getValue(ConfigKey.RTD_SERVER_URL));
    }
}
