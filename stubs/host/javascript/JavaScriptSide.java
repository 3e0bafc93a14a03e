package javascript;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.queue.MessageQueueThread;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.eastmidlandstrains.app.MainApplication;

/**
 * Stand-in for React Native's JavaScript side, whose native bridge does not load on a JVM.
 * It gives a ReactApplicationContext a CatalystInstance whose JavaScript modules
 * (RCTDeviceEventEmitter, RCTEventEmitter) print and keep every event they receive; its queues run
 * work at once on the calling thread. Callbacks from {@link #callback(String)} print and keep
 * their results. {@link ShadowArguments} puts a JVM map behind Arguments.createMap, and
 * {@link ShadowReactBridge} skips loading the bridge's native library.
 */
public final class JavaScriptSide {

    /** Every event and callback result received, in order, as printed. */
    public final List<String> received = new ArrayList<>();

    /** Builds a ReactApplicationContext on the app, joined to this JavaScript side. */
    public ReactApplicationContext start(Application app) {
        ReactApplicationContext context = new ReactApplicationContext(app);
        context.initializeWithInstance(proxy(CatalystInstance.class));
        return context;
    }

    /**
     * The native module or view manager that the app's packages register under the name, as
     * React Native finds it on the context.
     */
    @SuppressWarnings("unchecked")
    public static <T extends NativeModule> T registered(MainApplication app, ReactApplicationContext context, String name) {
        for (ReactPackage reactPackage : app.getPackages()) {
            List<NativeModule> modules = new ArrayList<>(reactPackage.createNativeModules(context));
            modules.addAll(reactPackage.createViewManagers(context));
            for (NativeModule module : modules) {
                if (module.getName().equals(name)) {
                    return (T) module;
                }
            }
        }
        throw new AssertionError(name + " is not registered");
    }

    /** A Callback as JavaScript would pass one. */
    public Callback callback(final String name) {
        return args -> receive(name + " callback " + Arrays.deepToString(args));
    }

    /** Whether any event or result received so far contains the text. */
    public boolean saw(String text) {
        for (String line : received) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private synchronized void receive(String line) {
        received.add(line);
        System.out.println("JS <- " + line);
    }

    @SuppressWarnings("unchecked")
    private <T> T proxy(final Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> {
                    switch (method.getName()) {
                        case "getJSModule":
                            return proxy((Class<?>) args[0]);
                        case "getReactQueueConfiguration":
                            return proxy(ReactQueueConfiguration.class);
                        case "getUIQueueThread":
                        case "getNativeModulesQueueThread":
                        case "getJSQueueThread":
                            return proxy(MessageQueueThread.class);
                        case "runOnQueue":
                            ((Runnable) args[0]).run();
                            return true;
                        case "isOnThread":
                        case "isIdle":
                            return true;
                        case "emit":
                            receive("event " + args[0] + " " + (args.length > 1 ? args[1] : ""));
                            return null;
                        case "receiveEvent":
                            receive("event " + args[1] + " " + args[2] + " (view " + args[0] + ")");
                            return null;
                        case "hashCode":
                            return System.identityHashCode(self);
                        case "equals":
                            return self == args[0];
                        case "toString":
                            return "JavaScriptSide " + type.getSimpleName();
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
    }

    /** React Native's native library does not load on a JVM: its start does nothing here. */
    @Implements(className = "com.facebook.react.bridge.ReactBridge")
    public static class ShadowReactBridge {
        @Implementation
        protected static void staticInit() {
        }
    }

    /** Arguments.createMap gives React Native's own JVM map. */
    @Implements(Arguments.class)
    public static class ShadowArguments {
        @Implementation
        protected static WritableMap createMap() {
            // React Native's own Arguments.createMap gives a WritableNativeMap, which needs the
            // unloaded native library.
            return new JavaOnlyMap();
        }
    }
}
