/*
 * Android binding for ConfigManager. It keeps the application context in a static field for other
 * enabler classes and answers connectivity, device-id and certificate queries through Android
 * services. Every initialise overload ends by building a new AndroidConfigManager and passing it,
 * with the configuration, to the two-argument initialise. The String, Reader and InputStream
 * overloads are wrapped step by step into a BufferedReader. The Application-only overload builds a
 * key map from the app's manifest meta-data. The class also serves as the KeyChain alias callback,
 * passing the chosen alias to setCertificateAlias.
 */
package com.ixmeto.rtd.enabler;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;

import com.ixmeto.rtd.enabler.common.OtherUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Logger;

import javax.net.ssl.X509KeyManager;

public class AndroidConfigManager
    extends ConfigManager
    implements KeyChainAliasCallback
{
    /**
     * appContext is static and is overwritten by each construction. AndroidAPDUHelper reads it for
     * its feature checks, so a manager must exist before APDUs are sent.
     */
    private static final Logger LOG = Logger.getLogger(AndroidConfigManager.class.getName()); private final ConnectivityManager connectivityManager; protected static Context appContext; private static final String PLATFORM_NAME = "Android";

    protected AndroidConfigManager(Application application, IITSOFramework framework) {
        super(new CallbackProxyController(), framework);
        // Stores the application context rather than the Application itself.
        appContext = application.getApplicationContext();
        this.connectivityManager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NfcCardDetector.initialise(application);
    }

    public static void initialise(Application app) {
        // Locks the class object, the same monitor the static synchronized overloads use. The
        // nested initialise call therefore re-enters the lock, and all initialisation is
        // serialised.
        synchronized (AndroidConfigManager.class) {
            Map<String, String> map = new Hashtable<String, String>();

            try {
                PackageItemInfo appInfo = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {

                    for (ConfigKey key : ConfigKey.values()) {
                        // Bundle.getInt returns 0 for an absent key, so id > 0 skips keys that are
                        // not set. Each id is resolved as a string resource, and a TEST_-prefixed
                        // entry is stored under its own prefixed name.
                        int id = appInfo.metaData.getInt(key.toString());
                        if (id > 0) {
                            map.put(key.toString(), app.getString(id));
                        }
                        id = appInfo.metaData.getInt("TEST_" + key.toString());
                        if (id > 0) {
                            map.put("TEST_" + key.toString(), app.getString(id));
                        }
                    }
                } else {

                    LOG.warning("Application info had no meta-data");
                }
            } catch (PackageManager.NameNotFoundException e) {

                // After a lookup failure the method logs and still continues with an empty map, so
                // a manager is created anyway.
                LOG.warning("Failed to initialise config values");
                LOG.warning(OtherUtils.getStackTrace(e));
            }

            initialise(app, map);
        }
    }

    public static synchronized void initialise(Application app, BufferedReader propMap) {
        initialise(new AndroidConfigManager(app, new ProxyingFramework()), propMap);
    }

    public static synchronized void initialise(Application app, InputStream propMap) {
        // InputStreamReader decodes with the platform default charset.
        initialise(app, new InputStreamReader(propMap));
    }

    public static synchronized void initialise(Application app, Reader rdr) {
        initialise(app, new BufferedReader(rdr));
    }

    public static synchronized void initialise(Application app, String propertyMap) {
        initialise(app, new StringReader(propertyMap));
    }

    public static synchronized void initialise(Application app, Map<String, String> map) {
        initialise(new AndroidConfigManager(app, new ProxyingFramework()), map);
    }

    public static void setIsoDepDetectionHook(IsoDepDetectionHook hook) {
        NfcCardDetector.setPreDetectionHook(hook);
    }

    @Override
    public void alias(String alias) {
        try {
            super.setCertificateAlias(alias);
        } catch (GeneralSecurityException e) {
            // A failure is only printed, so the code that triggered the callback sees no error.
            e.printStackTrace();
        }
    }

    @Override
    public void closeEnabler() {
        if (CardFactory.getInstance() != null) {
            CardFactory.setInstance(null);
        }
    }

    @Override
    public String getDeviceId() {
        // The prefix is prepended whether the id comes from configuration or from the hardware
        // serial.
        String deviceIdPrefix = getDeviceIdPrefix();

        String devId = getDeviceIdFromKeyVals();

        if (devId != null) {
            return deviceIdPrefix + devId;
        }

        // fall back to the hardware serial when no id is configured
        return deviceIdPrefix + Build.SERIAL;
    }

    @Override
    protected X509KeyManager getKeyManager(String alias) throws CertificateException {
        try {
            // These KeyChain calls block and must not run on the main thread. They return null
            // when no chain or key is available for the alias.
            X509Certificate[] keyCertChain = KeyChain.getCertificateChain(appContext, alias);
            PrivateKey privateKey = KeyChain.getPrivateKey(appContext, alias);

            if (keyCertChain != null && privateKey != null) {
                return new SingleKeyManager(alias, keyCertChain, privateKey);
            }

            throw new CertificateException("Can't access certificate from keystore");
        }
        catch (KeyChainException|InterruptedException e) {
            // Both failure types are wrapped, so callers handle only CertificateException.
            throw new CertificateException(e);
        }
    }

    @Override
    public boolean hasConnection() {
        // Returns null when there is no default network, which counts as no connection.
        NetworkInfo networkInfo = this.connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
        {
            return false;
        }

        return networkInfo.isConnected();
    }

    @Override
    public String getSoftwareBuildVersion() {
        return "1.5.93";
    }

    @Override
    public String getPlatform() {
        return "Android";
    }
}
