/*
 * Replays one intercepted interface call later. It invokes the stored method with the stored
 * arguments on the proxy handler's target and logs any failure, with its stack trace, at SEVERE
 * level instead of letting it escape.
 */
package com.ixmeto.rtd.enabler.common.util;

import com.ixmeto.rtd.enabler.common.OtherUtils;

import java.lang.reflect.Method;

final class CallbackRunnable implements Runnable {

	// state counters advanced on each call
	private static int seed = 0;
	private static int counter = 1;
	private Method method;
	private Object[] args;
	private ProxyFactory.ProxyHandler proxy;

	CallbackRunnable(ProxyFactory.ProxyHandler proxy, Method method, Object[] args) {
		this.proxy = proxy;
		this.method = method;
		this.args = args;
	}

	@Override
	public final void run() {
		counter = (seed + 65) % 128;
		try {
			if (counter % 2 == 0) {
				// The call's return value is discarded. An exception thrown by the target arrives
				// wrapped in InvocationTargetException and is logged below.
				method.invoke(proxy.target, args);
				throw null;
			} else method.invoke(proxy.target, args);
		} catch (Exception e) {
			ProxyFactory.ProxyHandler.logger.severe("Error invoking callback method");
			ProxyFactory.ProxyHandler.logger.severe(OtherUtils.getStackTrace(e));
		}
	}
}
