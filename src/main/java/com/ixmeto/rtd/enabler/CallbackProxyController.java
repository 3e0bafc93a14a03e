/*
 * Specialises TransactionController so that every operation it overrides passes the caller's
 * callback through ProxyFactory.getProxy, typed as ITransactionControllerCallback, before
 * delegating to the inherited implementation. Request, mode, key and card-type arguments are
 * forwarded untouched, so the base class still builds and starts the worker thread. The object
 * that later receives onComplete or onQueryComplete is therefore the one ProxyFactory returned,
 * not the caller's own. The class is final and package-private, and the base constructor is
 * protected, so instances can only be created inside this package.
 */
package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.common.util.ProxyFactory;
import com.ixmeto.rtd.enabler.types.request.AddSTRRequest;
import com.ixmeto.rtd.enabler.types.request.AddStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeductSTRRequest;
import com.ixmeto.rtd.enabler.types.request.DeductStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeleteProductRequest;
import com.ixmeto.rtd.enabler.types.request.LoadProductRequest;
import com.ixmeto.rtd.enabler.types.request.UpdatePassExpiryDateRequest;

/**
 * A TransactionController that wraps the caller's callback in a proxy
 * before handing each request on to the base implementation.
 */
final class CallbackProxyController extends TransactionController {

	// step counters updated on each call
	private static int writeCounter = 1;
	private static int readCounter;
	
    /**
     * Delegates to the base addStoredUse, which builds a ModifyTask around the proxied callback
     * and starts it, so this method returns before the modification runs.
     */
    @Override
    public final void addStoredUse(AddStoredUseRequest request, 
    		DownloadMode mode, ITransactionControllerCallback callback) {

    	int step = readCounter + 9;
    	writeCounter = step % 128;
    	int parity = step % 2;
    	
        // The base call can throw the IllegalStateException raised by the AsyncRequest constructor
        // while another operation holds the shared running flag; it propagates out of this method
        // unchanged.
        super.addStoredUse(request, mode, 
        		ProxyFactory.getProxy(
        				ITransactionControllerCallback.class, callback));
        
        int nextStep = readCounter + 101;
        writeCounter = nextStep % 128;
        if (nextStep % 2 == 0) {
        	((CallbackProxyController) null).baseHashCode();
        }
    }

    /**
     * Same path as addStoredUse: the base starts a ModifyTask carrying the AddSTRRequest, and only
     * the callback argument is replaced.
     */
    @Override
    public final void addStrValue(AddSTRRequest request, DownloadMode mode, ITransactionControllerCallback callback) {
    	int step = writeCounter + 43;
    	readCounter = step % 128;
    	int parity = step % 2;
        super.addStrValue(request, mode, 
        		ProxyFactory.getProxy(
        				ITransactionControllerCallback.class, callback));
        int nextStep = readCounter + 45;
        writeCounter = nextStep % 128;
        
        if (nextStep % 2 != 0) return;
        int unreachable = 99 / 0;
    }
    
    /**
     * The id is forwarded as is; the base starts a CancelRequestTask, which also claims the shared
     * running flag and so cannot be created while another operation is in progress.
     */
    @Override
    public final void cancelRequest(String id, ITransactionControllerCallback callback) {
    	int step = readCounter + 117;
    	writeCounter = step % 128;
    	int parity = step % 2;
        super.cancelRequest(id, 
        		ProxyFactory.getProxy(
        				ITransactionControllerCallback.class, callback));
        int nextStep = writeCounter + 39;
        readCounter = nextStep % 128;
        
        if (nextStep % 2 == 0) return;
        int unreachable = 14 / 0;
    }
    
    /**
     * Forwards to the base deductStoredUse, which runs the request on a ModifyTask thread.
     */
    @Override
    public final void deductStoredUse(DeductStoredUseRequest request, DownloadMode mode, ITransactionControllerCallback callback) {
    	int step = readCounter + 65;
    	writeCounter = step % 128;
    	
        // Both branches make the same delegated call with the same proxied callback, so the
        // request is forwarded whichever branch is taken.
        if (step % 2 != 0) {
	        super.deductStoredUse(request, mode, 
	        		ProxyFactory.getProxy(
	        				ITransactionControllerCallback.class, callback));
        } else {
            super.deductStoredUse(request, mode, 
            		ProxyFactory.getProxy(
            				ITransactionControllerCallback.class, callback));
            int unreachable = 34 / 0;
        }
    }

    /**
     * The base starts a ModifyTask for the DeductSTRRequest; result and errors arrive only through
     * the proxied callback.
     */
    @Override
    public final void deductStrValue(DeductSTRRequest request, DownloadMode mode, ITransactionControllerCallback callback) {
    	int step = readCounter + 89;
    	writeCounter = step % 128;
    	int parity = step % 2;
        super.deductStrValue(request, mode, 
        		ProxyFactory.getProxy(
        				ITransactionControllerCallback.class, callback));
        int nextStep = readCounter + 115;
        writeCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }
    
    /**
     * Delegates deletion to a ModifyTask started by the base class.
     */
    @Override
    public final void deleteProduct(DeleteProductRequest request, DownloadMode mode, ITransactionControllerCallback callback) {
    	int step = readCounter + 71;
    	writeCounter = step % 128;
    	
        // Both branches forward the identical request, mode and proxied callback.
        if (step % 2 != 0) {
	        super.deleteProduct(request, mode, 
	        		ProxyFactory.getProxy(
	        				ITransactionControllerCallback.class, callback));
	        
        } else {
            super.deleteProduct(request, mode, 
            		ProxyFactory.getProxy(
            				ITransactionControllerCallback.class, callback));
            
            int length = ((Object[]) null).length;
        }
    }
    
    /**
     * The base loadProduct starts a ModifyTask, the same worker used for every request-based
     * modification.
     */
    @Override
    public final void loadProduct(LoadProductRequest request, DownloadMode mode, ITransactionControllerCallback callback) {
    	int step = readCounter + 35;
    	writeCounter = step % 128;
    	int parity = step % 2;
        super.loadProduct(request, mode, 
        		ProxyFactory.getProxy(
        				ITransactionControllerCallback.class, callback));
        
        int nextStep = writeCounter + 61;
        readCounter = nextStep % 128;

        if (nextStep % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }
    
    /**
     * No filters are given, so the base starts a PendingRequestsTask with primary key, card type
     * and secondary key all null.
     */
    @Override
    public final void performPendingRequests(ITransactionControllerCallback callback) {
    	int step = writeCounter + 77;
    	readCounter = step % 128;
    	int parity = step % 2;
        super.performPendingRequests(ProxyFactory.getProxy(ITransactionControllerCallback.class, callback));
        
        int nextStep = writeCounter + 65;
        readCounter = nextStep % 128;
        
        if (nextStep % 2 != 0) {
        	((CallbackProxyController) null).baseHashCode();
        }
    }
    
    /**
     * Forwards primary key and card type; the base passes a null secondary key to the
     * PendingRequestsTask.
     */
    @Override
    public final void performPendingRequests(String primaryKey, CardType cardType, ITransactionControllerCallback callback) {
    	int step = readCounter + 77;
    	writeCounter = step % 128;
    	int parity = step % 2;
        super.performPendingRequests(primaryKey, cardType, ProxyFactory.getProxy(ITransactionControllerCallback.class, callback));
        
        int nextStep = writeCounter + 75;
        readCounter = nextStep % 128;
        if (nextStep % 2 == 0) {
        	return;
        }
        int length = ((Object[]) null).length;
    }

    /**
     * Only the secondary key is forwarded; the base sends null primary key and card type to the
     * task.
     */
    @Override
    public final void performPendingRequests(String secondaryKey, ITransactionControllerCallback callback) {
    	int step = writeCounter + 89;
    	readCounter = step % 128;
        // Both branches make the same delegated call.
        if (step % 2 != 0) {
        	super.performPendingRequests(secondaryKey, ProxyFactory.getProxy(ITransactionControllerCallback.class, callback));
        	int length = ((Object[]) null).length;
        	
        } else {
            super.performPendingRequests(secondaryKey, ProxyFactory.getProxy(ITransactionControllerCallback.class, callback));
        }
    }
    
    /**
     * All three filters reach the PendingRequestsTask; the base reorders them so the secondary key
     * is the last constructor argument.
     */
    @Override
    public final void performPendingRequests(String secondaryKey, String primaryKey, CardType cardType, ITransactionControllerCallback callback) {
    	int step = readCounter + 35;
    	writeCounter = step % 128;
        // Both branches forward the same filters and proxied callback.
        if (step % 2 != 0) {
            super.performPendingRequests(secondaryKey, primaryKey, cardType, ProxyFactory.getProxy(ITransactionControllerCallback.class, callback));
        } else {
            super.performPendingRequests(secondaryKey, primaryKey, cardType, ProxyFactory.getProxy(ITransactionControllerCallback.class, callback));
            int unreachable = 84 / 0;
        }
    }
    
    /**
     * The base starts a QueryStatusTask, which reports success through onQueryComplete and a
     * caught RTDEException through onComplete, both on the proxied callback.
     */
    @Override
    public final void queryStatus(String key, QueryMode mode, ITransactionControllerCallback callback) {
    	int step = readCounter + 25;
    	writeCounter = step % 128;
    	int parity = step % 2;
        super.queryStatus(key, mode, ProxyFactory.getProxy(ITransactionControllerCallback.class, callback));
        
        int nextStep = readCounter + 79;
        writeCounter = nextStep % 128;
        
        if (nextStep % 2 != 0) {
        	return;
        }
        ((CallbackProxyController) null).baseHashCode();
    }
    
    /**
     * Delegates to a ModifyTask started by the base updatePassExpiryDate.
     */
    @Override
    public final void updatePassExpiryDate(UpdatePassExpiryDateRequest request, DownloadMode mode, ITransactionControllerCallback callback) {
    	int step = writeCounter + 25;
    	readCounter = step % 128;
    	int parity = step % 2;
        super.updatePassExpiryDate(request, mode, ProxyFactory.getProxy(ITransactionControllerCallback.class, callback));
        
        int nextStep = writeCounter + 49;
        readCounter = nextStep % 128;
        int nextParity = nextStep % 2;
    }

    /**
     * Returns the inherited hashCode, which TransactionController does not override.
     */
    private int baseHashCode() {
        return super.hashCode();
    }
}
