package uk.co.eastmidlandstrains.app;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.ixmeto.rtd.enabler.AndroidConfigManager;
import com.sybevik.smartcard.SmartCardPackage;
import com.sybevik.visval.VisvalPackage;
import com.sybevik.cyberSource.CyberSourcePackage;
import com.sybevik.firebase.FirebaseModulePackage;
import com.sybevik.tune.TunePackage;
import com.sybevik.barcode.BarcodePackage;
import com.sybevik.datetime.DateTimePickerPackage;
import com.sybevik.keychain.KeychainPackage;
import com.sybevik.locationsettings.LocationServicesPackage;
import com.norritec.analytics.Recorder;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start: hands React Native the app's packages.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the JavaScript bundle is not loaded from a development
            // server.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // This delegates to the public getPackages, so the package list is kept in one place.
            return MainApplication.this.getPackages();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Recorder.start must run here, before any activity is created. Activities created before
        // the callbacks are registered get no wrapped window callback.
        Recorder.start(this);
        // The card library reads its settings from the manifest meta-data.
        AndroidConfigManager.initialise(this);
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    /** The packages whose modules and views JavaScript can reach. */
    public List<ReactPackage> getPackages() {
        // A new fixed-size list is built on each call.
        return Arrays.<ReactPackage>asList(
                new VisvalPackage(),
                new FirebaseModulePackage(),
                new TunePackage(),
                new CyberSourcePackage(),
                new BarcodePackage(),
                new DateTimePickerPackage(),
                new KeychainPackage(),
                new LocationServicesPackage(),
                new SmartCardPackage());
    }
}
