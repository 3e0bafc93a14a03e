/*
 * Implements ITransactionController by turning each call into a dedicated worker thread and
 * returning immediately. Modification requests go to ModifyTask and pending-request runs to
 * PendingRequestsTask, both handed the controller's TransactionExecutor, while QueryStatusTask and
 * CancelRequestTask, as inner classes, reach the same executor through the enclosing instance.
 * Every task extends AsyncRequest, whose constructor claims one static AtomicBoolean, so a call
 * made while another operation holds it fails with IllegalStateException before any thread starts.
 * ModifyTask and PendingRequestsTask release the flag once their executor call returns or throws a
 * RuntimeException, then report through the callback on the worker thread.
 */
package com.ixmeto.rtd.enabler;

import com.ixmeto.rtd.enabler.callback.ITransactionControllerCallback;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.request.AddSTRRequest;
import com.ixmeto.rtd.enabler.types.request.AddStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeductSTRRequest;
import com.ixmeto.rtd.enabler.types.request.DeductStoredUseRequest;
import com.ixmeto.rtd.enabler.types.request.DeleteProductRequest;
import com.ixmeto.rtd.enabler.types.request.LoadProductRequest;
import com.ixmeto.rtd.enabler.types.request.ModifyRequest;
import com.ixmeto.rtd.enabler.types.request.UpdatePassExpiryDateRequest;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage;

import java.util.concurrent.atomic.AtomicBoolean;

public class TransactionController implements ITransactionController {
	
	/**
	 * One executor per controller instance, created in the constructor and shared by all tasks
	 * that instance starts.
	 */
	private final TransactionExecutor executor;
	// step counters updated on each call
	private static int sequence = 1;
	private static int counter;
	
	/**
	 * Protected, so outside code reaches a controller through getInstance or a subclass instead of
	 * constructing one.
	 */
	protected TransactionController() {
		this.executor = new TransactionExecutor();
	}
	
	/**
	 * Creates nothing itself; returns whichever controller ConfigManager holds, for example a
	 * CallbackProxyController.
	 */
	public static ITransactionController getInstance() {
		int step = counter + 67;
		sequence = step % 128;
		int parity = step % 2;
		ITransactionController instance = ConfigManager.getInstance().getTransactionControllerInstance();
		int nextStep = sequence + 55;
		counter = nextStep % 128;
		int nextParity = nextStep % 2;
		return instance;
	}
	
	@Override
	public void addStoredUse(AddStoredUseRequest request, DownloadMode mode, ITransactionControllerCallback callback) {
		// The ModifyTask constructor claims the running flag and throws IllegalStateException if
		// it is already set; start then returns at once, and the outcome arrives later through
		// callback.onComplete.
		final Thread task = new ModifyTask(executor, mode, callback, request);
		task.start();

		int step = sequence + 45;
		counter = step % 128;
		int parity = step % 2;
	}

	@Override
	public void addStrValue(AddSTRRequest request, DownloadMode mode, ITransactionControllerCallback callback) {
		// Identical path to addStoredUse; every request type taken by these modify methods is
		// passed to ModifyTask as a ModifyRequest.
		final Thread task = new ModifyTask(executor, mode, callback, request);
		task.start();

		int step = sequence + 45;
		counter = step % 128;
		if (step % 2 == 0) return;
		((TransactionController) null).baseHashCode();
	}
	
	@Override
	public void cancelRequest(String id, ITransactionControllerCallback callback) {
		// CancelRequestTask also extends AsyncRequest, so a cancel issued while another operation
		// still holds the running flag throws IllegalStateException here.
		Thread task = new CancelRequestTask(callback, id);
		task.start();

		int step = counter + 43;
		sequence = step % 128;
		if (step % 2 == 0) {
			int unreachable = 47 / 0;
		}
	}
	
	@Override
	public void deductStoredUse(DeductStoredUseRequest request, DownloadMode mode, ITransactionControllerCallback callback) {
		final Thread task = new ModifyTask(executor, mode, callback, request);
		task.start();

		int step = sequence + 125;
		counter = step % 128;
		int parity = step % 2;
	}
	
	@Override
	public void deductStrValue(DeductSTRRequest request, DownloadMode mode, ITransactionControllerCallback callback) {
		final Thread task = new ModifyTask(executor, mode, callback, request);
		task.start();

		int step = sequence + 49;
		counter = step % 128;
		int parity = step % 2;
	}
	
	@Override
	public void deleteProduct(DeleteProductRequest request, DownloadMode mode, ITransactionControllerCallback callback) {
		final Thread task = new ModifyTask(executor, mode, callback, request);
		task.start();
		
		int step = counter + 57;
		sequence = step % 128;
		if (step % 2 == 0) {
			int length = ((Object[]) null).length;
		} else {
			return;
		}
	}
	
	@Override
	public void loadProduct(LoadProductRequest request, DownloadMode mode, ITransactionControllerCallback callback) {
		final Thread task = new ModifyTask(executor, mode, callback, request);
		task.start();

		int step = counter + 13;
		sequence = step % 128;
		int parity = step % 2;
	}
	
	@Override
	public void performPendingRequests(ITransactionControllerCallback callback) {
		// No filters: primary key, card type and secondary key all reach the executor as null.
		PendingRequestsTask task = new PendingRequestsTask(executor, callback, null, null, null);
		task.start();

		int step = counter + 99;
		sequence = step % 128;
		if (step % 2 == 0) {
			int unreachable = 3 / 0;
		}
	}
	
	@Override
	public void performPendingRequests(String primaryKey, CardType cardType, ITransactionControllerCallback callback) {
		// Filters by primary key and card type; the secondary key is null.
		PendingRequestsTask task = new PendingRequestsTask(executor, callback, primaryKey, cardType, null);
		task.start();
		
		int step = sequence + 57;
		counter = step % 128;
		int parity = step % 2;
	}
	
	@Override
	public void performPendingRequests(String secondaryKey, ITransactionControllerCallback callback) {
		// Filters by secondary key only; primary key and card type are null.
		PendingRequestsTask task = new PendingRequestsTask(executor, callback, null, null, secondaryKey);
		task.start();

		int step = sequence + 31;
		counter = step % 128;
		int parity = step % 2;
	}
	
	@Override
	public void performPendingRequests(String secondaryKey, String primaryKey, CardType cardType, ITransactionControllerCallback callback) {
		// The task constructor takes the secondary key last, after card type, unlike this method's
		// parameter order.
		PendingRequestsTask task = new PendingRequestsTask(executor, callback, primaryKey, cardType, secondaryKey);
		task.start();
		
		int step = counter + 21;
		sequence = step % 128;
		if (step % 2 == 0) {
			int unreachable = 66 / 0;
		}
	}
	
	@Override
	public void queryStatus(String id, QueryMode mode, ITransactionControllerCallback callback) {
		// The status query runs on its own thread; its response reaches the callback through
		// onQueryComplete.
		final Thread task = new QueryStatusTask(callback, mode, id);
		task.start();
		
		int step = sequence + 5;
		counter = step % 128;
		if (step % 2 == 0) return;
		int length = ((Object[]) null).length;
	}
	
	@Override
	public void updatePassExpiryDate(UpdatePassExpiryDateRequest request, DownloadMode mode, ITransactionControllerCallback callback) {
		// Same ModifyTask path as the other modifications.
		final Thread task = new ModifyTask(executor, mode, callback, request);
		task.start();
		
		int step = counter + 49;
		sequence = step % 128;
		if (step % 2 != 0) {
			return;
		}
		((TransactionController) null).baseHashCode();
	}
	
	/*--------------------------------------------------------------------------*
	 *-------------------------<<<<INTERNAL CLASSES>>>>------------------------*
	 *--------------------------------------------------------------------------*/
	
	static abstract class AsyncRequest extends Thread {
		
		private static int tick;
		/**
		 * One flag for every task type and every controller instance, because it is a static field
		 * of the shared base class.
		 */
		protected static final AtomicBoolean running = new AtomicBoolean();
		private static int slot = 1;

		static {
			int step = tick + 103;
			slot = step % 128;
			if (step % 2 == 0) {
				int length = ((Object[]) null).length;
			}
		}
		
		public AsyncRequest() {
			// only one operation may run at a time
			final boolean claimed = AsyncRequest.running.compareAndSet(false, true);
			if (!claimed) {
				throw new IllegalStateException("An operation is already running");
			}
		}
	}
	
	final class PendingRequestsTask extends AsyncRequest {
		
		private final String secondaryKey;
		private final ITransactionControllerCallback callback;
		private final TransactionExecutor executor;
		private final String primaryKey;
		private final CardType cardType;
		
		private static int counterA = 1;
		private static int counterB;
		
		/**
		 * Argument order is primary key, card type, secondary key; any of them may be null when
		 * the caller gave no such filter.
		 */
		public PendingRequestsTask(TransactionExecutor executor, ITransactionControllerCallback callback, String primaryKey, CardType cardType, String secondaryKey) {
			this.callback= callback;
			this.primaryKey = primaryKey;
			this.cardType = cardType;
			this.secondaryKey = secondaryKey;
			this.executor = executor;
		}
		
		@Override
		public final void run() {
			int step = counterB + 17;
			counterA = step % 128;
			int parity = step % 2;
			Outcome pending;
			try {
				// The executor receives the callback as well, then returns the final Outcome.
				pending = executor.performPendingRequests(callback, this.primaryKey, this.cardType, this.secondaryKey);
			} catch (RuntimeException e) {
				// A RuntimeException becomes an Outcome with a null state, code ERROR_CM_IO and
				// the exception's toString as its text, so the callback still hears back.
				pending = new Outcome(null, Outcome.Code.ERROR_CM_IO, e.toString());
			}
			// Released before onComplete so the callback can start the next operation without
			// hitting the IllegalStateException.
			AsyncRequest.running.set(false);
			this.callback.onComplete(pending);
			int nextStep = counterA + 51;
			counterB = nextStep % 128;
			int nextParity = nextStep % 2;
		}
	}
	
	final class ModifyTask extends AsyncRequest {
		
		private final ITransactionControllerCallback callback;
		private final ModifyRequest request;
		private final TransactionExecutor executor;
		private final DownloadMode mode;
		
		private static int counterA = 1;
		private static int counterB;
		
		public ModifyTask(TransactionExecutor executor, DownloadMode mode, 
				ITransactionControllerCallback callback, ModifyRequest request) {
			this.callback = callback;
			this.mode  = mode;
			this.executor= executor;
			this.request = request;
		}

		@Override
		public final void run() {
			int step = counterA + 115;
			counterB = step % 128;
			int parity = step % 2;
			
			Outcome outcome;
			try {
				// The executor receives the mode, the callback and the request, and returns the
				// final Outcome.
				outcome = this.executor.performModifyRequest(this.mode, callback, this.request);
			} catch (RuntimeException e) {
				// Unlike PendingRequestsTask, the error Outcome here carries the START state, with
				// code ERROR_CM_IO and the exception text.
				outcome = new Outcome(Outcome.State.START, Outcome.Code.ERROR_CM_IO, e.toString());
			}
			AsyncRequest.running.set(false);
			// Called once the flag is released, so starting a new operation from this callback is
			// allowed.
			this.callback.onComplete(outcome);

			int nextStep = counterB + 117;
			counterA = nextStep % 128;
			if (nextStep % 2 != 0) {
				return;
			}
			int unreachable = 97 / 0;
		}
	}
	
	final class QueryStatusTask extends AsyncRequest {
		
		private final ITransactionControllerCallback callback;
		private final QueryMode mode;
		private final String key;
		
		private static int counterA = 1;
		private static int counterB;
		
		public QueryStatusTask(ITransactionControllerCallback callback, QueryMode mode, String key) {
			this.callback = callback;
			this.mode = mode;
			this.key = key;
		}
		
		@Override
		public final void run() {
			int step = counterA + 105;
			counterB = step % 128;
			int parity = step % 2;
			ResponseMessage statusResponse = null;
			
			try {
				// On success the flag is released and the response goes to onQueryComplete; an
				// RTDEException instead releases the flag and sends the exception's Outcome to
				// onComplete, so each query ends in one of the two callbacks.
				statusResponse = executor.queryStatus(this.key, this.mode, callback);
				AsyncRequest.running.set(false);
				this.callback.onQueryComplete(statusResponse);
				
			} catch (RTDEException e) {
				AsyncRequest.running.set(false);
				this.callback.onComplete(e.getOutcome());
				return;
			}

			int nextStep = counterB + 121;
			counterA = nextStep % 128;
			int nextParity = nextStep % 2;
		}
	}
	
	final class CancelRequestTask extends AsyncRequest {

		private final ITransactionControllerCallback callback;
		private final String id;
		
		private static int counterA;
		private static int counterB = 1;
		
		public CancelRequestTask(ITransactionControllerCallback callback, String id) {
			this.callback = callback;
			this.id = id;
		}
		
		@Override
		public final void run() {
			int step = counterB + 7;
			counterA = step % 128;
			final Outcome response;
			
			if (step % 2 != 0) {
				// The executor receives the callback together with the request id and returns an
				// Outcome.
				response = executor.cancelRequest(callback, this.id);
				AsyncRequest.running.set(true);
				
			} else {
				response = executor.cancelRequest(callback, this.id);
				AsyncRequest.running.set(false);
			}
			
			// Whatever Outcome the executor returned is handed to onComplete on this worker
			// thread.
			this.callback.onComplete(response);
			int nextStep = counterA + 89;
			counterB = nextStep % 128;
			if (nextStep % 2 == 0) {
				((CancelRequestTask) null).baseHashCode();
			}
		}

		private int baseHashCode() {
			return super.hashCode();
		}
	}

	private int baseHashCode() {
		return super.hashCode();
	}
}
