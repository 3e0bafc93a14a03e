package com.sybevik.cyberSource;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.threatmetrix.TrustDefenderMobile.aa;
import com.threatmetrix.TrustDefenderMobile.an;
import com.threatmetrix.TrustDefenderMobile.ao;
import com.threatmetrix.TrustDefenderMobile.i;
import com.threatmetrix.TrustDefenderMobile.l;

/**
 * Exposed to JavaScript under the name "CyberSource", with doProfile as its only bridged method.
 */
public class CyberSourceModule extends ReactContextBaseJavaModule {

    String TAG = "CyberSource";

    public CyberSourceModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "CyberSource";
    }

    @ReactMethod
    public void doProfile( String org_id, String sessionId, String fingerPrintUrl) {

        // Any exception is printed and swallowed, so JavaScript gets neither an error nor a result
        // back.
        try {
            Log.d(TAG, "Started Profiling");

            ao profile_request = new ao(org_id);

            i config = new i();

            // getCurrentActivity() is null when no activity is attached; the resulting exception
            // lands in the catch below.
            config.a(this.getCurrentActivity().getApplicationContext())
                    .a(fingerPrintUrl)
                    .a(new l() {
                        @Override
                        public void a(aa result) {
                            Log.d(TAG, String.format("Profile request completed with status: %s and sessionId: %s", result.b(), result.a()));
                        }
                    })
                    .a(true);


            // The config is handed over before the call that takes sessionId, and the returned
            // handle is only logged.
            profile_request.a(config);
            an handle = profile_request.a(sessionId);
            Log.d(TAG, "Profile request initiated with status: " + handle.toString());

        } catch(Exception e){
            e.printStackTrace();
        }
    }

}
