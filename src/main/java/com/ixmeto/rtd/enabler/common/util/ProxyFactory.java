/*
 * Serves both as an XML composite node and as a holder of static Android helpers. As a node it has
 * a name attribute and an ordered, inline list of field and composite children. getProxy wraps an
 * instance in a dynamic proxy whose ProxyHandler posts each interface method call as a
 * CallbackRunnable to a Handler bound to the creating thread. The proxied call returns null at
 * once and runs later on that thread. lockOrientation pins the activity to its current
 * orientation, and unlockOrientation gives the choice back to the system.
 */
package com.ixmeto.rtd.enabler.common.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.view.Surface;
import android.view.WindowManager;

import com.ixmeto.rtd.enabler.xml.XmlNode;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

/**
 * XML node named "composite" that holds an ordered list of child nodes.
 * <p/>
 * Its static getProxy builds the callback proxies, whose interface calls run on the thread that
 * made the proxy; lockOrientation and unlockOrientation fix and free the screen orientation.
 */
@Root(name = "composite")
public class ProxyFactory implements XmlNode {

	// state counters advanced on each call
	private static int seed = 1;

	private static int counter = 0;
	@Attribute(name = "name")
	private String name;

    /**
     * The union lets one list hold both child kinds in document order, told apart by element name:
     * "field" or "composite".
     */
    @ElementListUnion({
            @ElementList(entry = "field", type = com.ixmeto.rtd.enabler.xml.XmlField.class, inline = true),
            @ElementList(entry = "composite", type = com.ixmeto.rtd.enabler.xml.XmlCompositeField.class, inline = true)
    })
    private ArrayList<XmlNode> fields;

	/**
	 * Queued interface methods return null to the caller, so the interface's methods need void or
	 * reference return types; a primitive return type makes the proxy throw NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getProxy(Class<T> aInterface, T aInstance) {
		seed = (counter + 31) % 128;
		if (aInterface == null) {
			throw new NullPointerException("Class parameter cannot be null");
		}
		if (aInstance == null) {
			throw new NullPointerException("Instance cannot be null");
		}
		// aInterface must be an interface, or newProxyInstance throws IllegalArgumentException.
		// The ProxyHandler is built here, so its Handler binds to the calling thread.
		T result = aInterface.cast(Proxy.newProxyInstance(aInterface.getClassLoader(), new Class[] { aInterface }, new ProxyHandler(aInterface, aInstance)));
		counter = (seed + 49) % 128;

		return result;
	}

    @SuppressLint("WrongConstant")
    public static void lockOrientation(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = activity.getResources().getConfiguration();
        // Rotation is measured from the display's natural orientation.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        // The landscape default also covers configurations that are neither portrait nor
        // landscape.
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        switch (configuration.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                if (rotation != Surface.ROTATION_0) {
                    seed = (counter + 45) % 128;
                    int portraitRotation = seed % 2 == 0 ? 5 : Surface.ROTATION_270;
                    if (rotation != portraitRotation) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                // Example: landscape at rotation 270 is the device turned the other way, so
                // reverse landscape is requested. At rotation 0 or 90, plain landscape stays.
                if (rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_90) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    counter = (seed + 73) % 128;
                    if (counter % 2 != 0) throw null;
                }
                break;
            default:
                break;
        }
        activity.setRequestedOrientation(requestedOrientation);
    }

    public static void unlockOrientation(Activity activity) {
        counter = (seed + 1) % 128;
        // UNSPECIFIED lets the system choose the orientation again.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        counter = (seed + 125) % 128;
        if (counter % 2 != 0) throw new ArithmeticException("/ by zero");

    }

	// Posts calls of the interface's methods to the handler's thread; other calls go straight to the target.
	static final class ProxyHandler<T> implements InvocationHandler {

		/**
		 * Shared with CallbackRunnable, which logs failed callbacks through it.
		 */
		static final Logger logger = Logger.getLogger(ProxyHandler.class.getName());
		static int seed = 1;
		static int flag;
		/**
		 * Package-visible so CallbackRunnable can invoke methods on it.
		 */
		final T target;
		private final Class<T> type;
		/**
		 * Bound to the Looper of the thread that builds the handler; building it on a thread
		 * without a Looper throws a RuntimeException.
		 */
		private final Handler handler = new Handler();

		static {
			seed = (flag + 91) % 128;
		}

		private ProxyHandler(Class<T> aType, T aTarget) {
			type = aType;
			target = aTarget;
		}

		@Override
		public final Object invoke(Object aProxy, Method aMethod, Object[] aArguments) throws IllegalAccessException, InvocationTargetException {
			seed = (flag + 25) % 128;
			// getMethods lists the interface's public methods, including inherited interface
			// methods. equals, hashCode and toString reach the proxy as Object methods, are not in
			// that list and run directly.
			boolean isInterfaceMethod = Arrays.asList(type.getMethods()).contains(aMethod);
			if (seed % 2 == 0) throw null;
			if (isInterfaceMethod) {
				
				// The arguments array is held by reference until the runnable runs on the
				// handler's thread.
				handler.post(new CallbackRunnable(this, aMethod, aArguments));
				return null;
			} else {
				
				// Runs synchronously on the caller's thread, and its result is returned unchanged.
				Object result = aMethod.invoke(target, aArguments);
			
				flag = (seed + 35) % 128;

				return result;
			}
		}
	}

	/**
	 * Leaves fields null, so addField on an instance built this way throws NullPointerException
	 * until the list is set.
	 */
	private ProxyFactory() {
	}

	public ProxyFactory(String fieldName) {
        fields = new ArrayList<XmlNode>();
		name = fieldName;
	}

    @Override
	public void addField(XmlNode nodeField) {
		fields.add(nodeField);
	}

	/**
	 * Returns the live list, so changes made by callers alter this node.
	 */
	public List<XmlNode> getFields() {
		return fields;
	}

	@Override
	public String getName() {
		return name;
	}

    @Override
	public void setName(String nameAttribute) {
		name = nameAttribute;
	}

    @Override
	public void setValue(String aValue) {
		// A composite holds no value of its own; values live only in its child nodes.
		throw new UnsupportedOperationException("XmlCompositeField does not support setValue");
	}

}
