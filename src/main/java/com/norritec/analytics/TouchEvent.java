package com.norritec.analytics;

import android.view.MotionEvent;

/**
 * Encapsulates touch event. 
 *
 */
final class TouchEvent {

	/**
	 * The event that this object wraps.
	 */
	final MotionEvent event;

	/**
	 * 1 means move, 2 down and 3 up, as passed by WindowCallbackWrapper. The move flag is 1 only
	 * when the action is 1.
	 */
	final int action;
	/**
	 * move Flag
	 */
	final int moveFlag;

	/**
	 * Creates a new touch event.
	 *
	 * @param event The Android event
	 */
	TouchEvent(MotionEvent event, int moveFlag, int action) {
		this.event = event;
		this.action = action;
		this.moveFlag = moveFlag;
	}

}
