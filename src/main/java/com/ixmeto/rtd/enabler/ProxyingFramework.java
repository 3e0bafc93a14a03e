/*
 * Specialises ITSOFramework so that the callbacks handed to detectCard, getProducts and
 * searchProducts are replaced by proxies before the inherited implementation runs. Each proxy
 * comes from ProxyFactory.getProxy, typed by the callback's interface. All other arguments, such
 * as the continue flag, filters, directory entries and index arrays, pass through unchanged.
 */
package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.callback.IDetectCardCallback;
import com.ixmeto.rtd.enabler.callback.IITSOFrameworkCallback;
import com.ixmeto.rtd.enabler.common.util.ProxyFactory;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;

final class ProxyingFramework extends ITSOFramework {
    // Control-flow state counters; their parity selects the branches below.
    private static int nextCallState = 1;
    private static int callState = 0;

    /**
     * A null callback is forwarded as is, with no proxy. Any other callback is wrapped as
     * IDetectCardCallback first.
     */
    @Override
    public final void detectCard(IDetectCardCallback cb, boolean cont, String... ifOnly) {
        int entry = nextCallState + 65;
        callState = entry % 128;
        if ((entry % 2 != 0 ? 0 : 1) != 1) {
            ((ProxyingFramework) null).superHashCode();
            if ((cb != null ? 24 : 47) != 24) {
                super.detectCard(cb, cont, ifOnly);
                return;
            }
        } else if (cb == null) {
            super.detectCard(cb, cont, ifOnly);
            return;
        }
        cb = ProxyFactory.getProxy(IDetectCardCallback.class, cb);
        int exit = callState + 11;
        nextCallState = exit % 128;
        int exitParity = exit % 2;
        super.detectCard(cb, cont, ifOnly);
    }

    /**
     * Unlike detectCard, this method wraps the callback with no null check, so a null callback
     * still goes through ProxyFactory.getProxy.
     */
    @Override
    public final void getProducts(IITSOFrameworkCallback iitsoFrameworkCallback, DirEntry... dirEntries)
    {
        int entry = nextCallState + 65;
        callState = entry % 128;
        int entryParity = entry % 2;
        super.getProducts(ProxyFactory.getProxy(IITSOFrameworkCallback.class, iitsoFrameworkCallback), dirEntries);
        int exit = callState + 53;
        nextCallState = exit % 128;
        int exitParity = exit % 2;
    }

    /**
     * Wraps the callback as IITSOFrameworkCallback and passes the three int arrays to the
     * superclass untouched.
     */
    @Override
    public final void searchProducts(IITSOFrameworkCallback iitsoFrameworkCallback, int[] typs, int[] ptyps, int[] indexes)
    {
        int entry = callState + 123;
        nextCallState = entry % 128;
        if ((entry % 2 == 0 ? 4 : 66) != 66) {
            super.searchProducts(ProxyFactory.getProxy(IITSOFrameworkCallback.class, iitsoFrameworkCallback), typs, ptyps, indexes);
            int trap = ((Object[])null).length;
        } else {
            super.searchProducts(ProxyFactory.getProxy(IITSOFrameworkCallback.class, iitsoFrameworkCallback), typs, ptyps, indexes);
        }
        int exit = nextCallState + 9;
        callState = exit % 128;
        int exitParity = exit % 2;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
