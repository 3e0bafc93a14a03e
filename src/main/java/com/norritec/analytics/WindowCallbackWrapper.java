/*
 * Wraps a window's callback and forwards every call to it unchanged, returning its result. Touch
 * dispatch also records down, move and up actions as observable notifications before forwarding
 * them. Observers such as TouchManager receive either a TouchEvent or null, which marks a
 * checkpoint. Observable notifies its observers synchronously on the dispatching thread. So each
 * touch is logged before the wrapped callback sees it.
 */
package com.norritec.analytics;

import android.annotation.SuppressLint;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.Observable;

/**
 * Listens to {@link Window.Callback} methods.
 * 
 * Listens specifically for {@link Window.Callback#dispatchTouchEvent} method and logs the
 * events.
 * 
 *
 */
final class WindowCallbackWrapper extends Observable implements Window.Callback {
	/**
	 * Wrapped callback
	 */
	private final Window.Callback wrapped;

	
	/**
	 * @param callback
	 *            Window callback to wrap
	 */
	WindowCallbackWrapper (final Window.Callback callback) {
		// Every forwarding method dereferences this field, so the callback must not be null.
		wrapped = callback;
	}


    // type: 1 = move, 2 = down, 3 = up
    private void recordTouch(final MotionEvent event, final int type) {
        try {
            // This is counted even when the caps below block notification, so the checkpoint
            // thresholds keep advancing.
            EventResult.touchCount = EventResult.touchCount + 1;
            Constants.retryCount = 1;
            Constants.eventCount = 1;
            // Moves and down/up actions have separate caps of 50, counted by TouchManager. So
            // after 50 downs and ups, moves are still reported.
            if ((type == 1 && EventResult.moveEntryCount < 50)
                    || (type != 1 && EventResult.downUpEntryCount < 50))

            {
                // notifyObservers does nothing unless the changed flag is set, and it clears the
                // flag afterwards. That is why the null notification below calls setChanged again.
                setChanged();
                // The type is passed as the action, and moveFlag is 1 only for moves.
                this.notifyObservers(new TouchEvent(event,
                        type == 1 ? 1 : 0, type));
            }

            // After the session stops, every touch also sends a null checkpoint, whether or not an
            // entry was sent.
            if (Constants.sessionStopped) {
                setChanged();
                notifyObservers(null);
            }
        } catch (Exception e) {
            // The exception is swallowed, so dispatchTouchEvent still forwards the event.
            ErrorLogger.recordException(e);
        }
    }


    /**
     * The annotation silences lint's API-level check for this override.
     */
    @SuppressLint("NewApi")
    @Override
    public final boolean dispatchGenericMotionEvent(final MotionEvent event) {
        return wrapped.dispatchGenericMotionEvent(event);
    }

    @Override
    public final boolean dispatchKeyEvent(final KeyEvent event) {
        return wrapped.dispatchKeyEvent(event);
    }

    @SuppressLint("NewApi")
    @Override
    public final boolean dispatchKeyShortcutEvent(final KeyEvent event) {
        return wrapped.dispatchKeyShortcutEvent(event);
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(
            final AccessibilityEvent event) {
        return wrapped.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(final MotionEvent event) {

        // Masking strips the pointer-index bits, so a secondary finger's down and up match the
        // pointer cases. Cancel and other actions are not recorded.
        switch (event.getAction() & MotionEvent.ACTION_MASK){
            // Both the first finger and any further fingers going down are recorded as type 2.
            case MotionEvent.ACTION_DOWN:
                recordTouch(event, 2);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                recordTouch(event, 2);
                break;
            // One move event can carry several pointers, and TouchManager expands it into one
            // entry per pointer.
            case MotionEvent.ACTION_MOVE:
                recordTouch(event, 1);
                break;
            // The last finger lifting and any other finger lifting are both recorded as type 3.
            case MotionEvent.ACTION_UP:
                recordTouch(event, 3);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                recordTouch(event, 3);
                break;
        }

        // The wrapped callback's result is returned unchanged, so whether the event is consumed is
        // not affected by the logging.
        return wrapped.dispatchTouchEvent(event);
    }

    @Override
    public final boolean dispatchTrackballEvent(final MotionEvent event) {
        return wrapped.dispatchTrackballEvent(event);
    }

    @SuppressLint("NewApi")
    @Override
    public final void onActionModeFinished(final ActionMode mode) {
        wrapped.onActionModeFinished(mode);
    }

    @SuppressLint("NewApi")
    @Override
    public final void onActionModeStarted(final ActionMode mode) {
        wrapped.onActionModeStarted(mode);
    }

    @Override
    public final void onAttachedToWindow() {
        wrapped.onAttachedToWindow();
    }

    @Override
    public final void onContentChanged() {
        wrapped.onContentChanged();
    }

    @Override
    public final boolean onCreatePanelMenu(final int featureId, final Menu menu) {
        return wrapped.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public final View onCreatePanelView(final int featureId) {
        return wrapped.onCreatePanelView(featureId);
    }

    @Override
    public final void onDetachedFromWindow() {
        wrapped.onDetachedFromWindow();
    }

    @Override
    public final boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        return wrapped.onMenuItemSelected(featureId, item);
    }

    @Override
    public final boolean onMenuOpened(final int featureId, final Menu menu) {
        return wrapped.onMenuOpened(featureId, menu);
    }

    @Override
    public final void onPanelClosed(final int featureId, final Menu menu) {
        wrapped.onPanelClosed(featureId, menu);
    }

    @Override
    public final boolean onPreparePanel(final int featureId, final View view, final Menu menu) {
        return wrapped.onPreparePanel(featureId, view, menu);
    }

    @Override
    public final boolean onSearchRequested() {
        return wrapped.onSearchRequested();
    }

    @SuppressLint("NewApi")
    @Override
    public final boolean onSearchRequested(final SearchEvent searchEvent) {
        // This overload receives the SearchEvent and passes it through to the wrapped callback.
        return wrapped.onSearchRequested(searchEvent);
    }

    @Override
    public final void onWindowAttributesChanged(final WindowManager.LayoutParams attrs) {
        wrapped.onWindowAttributesChanged(attrs);
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        wrapped.onWindowFocusChanged(hasFocus);
    }

    @SuppressLint("NewApi")
    @Override
    public final ActionMode onWindowStartingActionMode(final ActionMode.Callback callback) {
        return wrapped.onWindowStartingActionMode(callback);
    }

    @SuppressLint("NewApi")
    @Override
    public final ActionMode onWindowStartingActionMode(final ActionMode.Callback callback,
                                                       final int type) {
        // This overload also passes the action mode type through to the wrapped callback.
        return wrapped.onWindowStartingActionMode(callback, type);
    }
}
