package com.ixmeto.rtd.enabler;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509KeyManager;

/**
 * The enabler's configuration: its settings (ConfigKey names, with "TEST_" values used in test
 * mode), the transaction controller and framework it hands out, the login credentials and the
 * client certificate of the connections to the RTD server. One instance, set by initialise.
 */
public abstract class ConfigManager implements EnablerControl {

    private static final Logger logger = Logger.getLogger(ConfigManager.class.getName());
    private static final String TEST_PREFIX = "TEST_";
    /**
     * Read and written only under the class lock, in getInstance and initialise.
     */
    private static ConfigManager instance;

    private final ITransactionController transactionController;
    private final IITSOFramework framework;
    private final Map<String, String> keyVals = new HashMap<String, String>();
    /**
     * volatile so a change made on one thread is seen on others without the class lock.
     */
    private volatile boolean testMode = false;
    private volatile String username;
    private volatile String password;
    private volatile X509KeyManager keyManager;

    protected ConfigManager(ITransactionController transactionController, IITSOFramework framework) {
        this.transactionController = transactionController;
        this.framework = framework;
    }

    /**
     * Throws IllegalStateException until initialise has run.
     */
    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Config manager not initialised");
        }
        return instance;
    }

    /**
     * Makes the manager the instance, with the given settings.
     */
    public static synchronized void initialise(ConfigManager configManager, Map<String, String> keyVals) {
        // Re-initialising the same manager merges the settings: new values replace old ones per
        // key, and no key is removed.
        configManager.keyVals.putAll(keyVals);
        instance = configManager;
        // Only the key names are logged, not the values.
        logger.info("Initialised with settings " + keyVals.keySet());
    }

    /**
     * Settings as "key=value" lines.
     */
    public static synchronized void initialise(ConfigManager configManager, BufferedReader propMap) {
        Properties properties = new Properties();
        try {
            // A read failure is logged, not thrown. The properties read so far are kept, and the
            // manager still becomes the instance.
            properties.load(propMap);
        } catch (IOException e) {
            logger.warning("Failed to read settings: " + e);
        }
        Map<String, String> keyVals = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames()) {
            keyVals.put(name, properties.getProperty(name));
        }
        initialise(configManager, keyVals);
    }

    public ITransactionController getTransactionControllerInstance() {
        return transactionController;
    }

    public IITSOFramework getFrameworkInstance() {
        return framework;
    }

    /**
     * The setting's value; in test mode its "TEST_" value where there is one.
     */
    public String getValue(ConfigKey key) {
        // In test mode, TEST_RTD_SERVER_URL wins when present. Otherwise RTD_SERVER_URL is used,
        // and the result is null when neither is set.
        if (testMode && keyVals.containsKey(TEST_PREFIX + key)) {
            return keyVals.get(TEST_PREFIX + key);
        }
        return keyVals.get(key.toString());
    }

    public String getDeviceIdPrefix() {
        String prefix = getValue(ConfigKey.DEVICE_ID_PREFIX);
        // A missing setting becomes "" so callers can concatenate it.
        return prefix == null ? "" : prefix;
    }

    public String getDeviceIdFromKeyVals() {
        return getValue(ConfigKey.DEVICE_ID);
    }

    /**
     * The client certificate of the RTD connections, from the key store under this alias.
     */
    public void setCertificateAlias(String alias) throws GeneralSecurityException {
        // If getKeyManager throws, the previous key manager stays in place.
        this.keyManager = getKeyManager(alias);
    }

    @Override
    public void setLoginCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public void clearLoginCredentials() {
        this.username = null;
        this.password = null;
    }

    @Override
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * A connection to the RTD server URL, with the login credentials (basic authentication) and
     * the client certificate when they are set.
     */
    public HttpURLConnection openServerConnection() throws IOException, GeneralSecurityException {
        String url = getValue(ConfigKey.RTD_SERVER_URL);
        if (url == null) {
            throw new IOException("No " + ConfigKey.RTD_SERVER_URL + " setting");
        }
        // openConnection does not connect; the caller connects after adding its own settings.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Locals so that a concurrent clearLoginCredentials cannot leave a half-read pair between
        // the check and the use.
        String user = username;
        String pass = password;
        if (user != null && pass != null) {
            // NO_WRAP keeps the value on one header line; "user:pass" becomes "dXNlcjpwYXNz".
            connection.setRequestProperty("Authorization", "Basic "
                    + Base64.encodeToString((user + ":" + pass).getBytes("UTF-8"), Base64.NO_WRAP));
        }
        X509KeyManager manager = keyManager;
        // The certificate applies only to https URLs; plain http gets the credentials alone.
        if (manager != null && connection instanceof HttpsURLConnection) {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers and random source select the platform defaults.
            context.init(new KeyManager[] {manager}, null, null);
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
        }
        return connection;
    }

    public abstract String getDeviceId();

    protected abstract X509KeyManager getKeyManager(String alias) throws CertificateException;

    public abstract boolean hasConnection();

    public abstract String getSoftwareBuildVersion();

    public abstract String getPlatform();
}
