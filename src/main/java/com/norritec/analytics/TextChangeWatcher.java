package com.norritec.analytics;

import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;

import java.util.Observable;

/**
 * Watches for changes in the {@link android.widget.EditText} content.
 *
 */
final class TextChangeWatcher extends Observable implements TextWatcher {
	/**
	 * Shared by every watcher, so the run's entry count restarts whenever typing moves to a different
	 * field.
	 */
	private static int lastSourceId = -1; // last id for which a text change was seen
	private boolean enabled = false; // text logging enabled or not
    private int previousLength = 0;
    private boolean pasted = false;
	private final int sourceId; // id for the editText field on which these changes are applied

	/** 
	 * Constructor
	 * @param sourceId Id of {@link android.widget.EditText} field
	 * @param enabled Tracking enabled or not
	 */
	TextChangeWatcher(int sourceId, boolean enabled) {
		this.sourceId = sourceId;
		this.enabled = enabled;
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		if (!enabled) {
			return;
		}
		// Returning to an earlier field also resets its count to zero, because only the most
		// recent source is remembered.
		if (TextChangeWatcher.lastSourceId != sourceId) {
			EventResult.runEntryCount = 0;
			TextChangeWatcher.lastSourceId = sourceId;
		}

		try {

             // Counts the changes in all fields; only the first 50 are reported.
             EventResult.textChangeCount = EventResult.textChangeCount + 1;

            // more than one character added at once counts as a paste
            if (s.length() - previousLength > 1)
                pasted = true;
            else
                pasted = false;

            // Holds the previous length, so a deletion gives a negative difference and never
            // counts as a paste. For example, a length change from 3 to 8 is a paste.
            previousLength = s.length();

            if(EventResult.textChangeCount <= 50){
			Long uptimeMillis = SystemClock.uptimeMillis() - Constants.lastResetUptime;

			// At most nine events are reported for each uninterrupted run in one field.
			if ((EventResult.runEntryCount < 9)){
					try {
                        setChanged();
                        this.notifyObservers(new TextEvent(uptimeMillis, "2", sourceId, pasted));
                    } catch (Exception e) {
                        ErrorLogger.recordException(e);
                    }
            }

                // A null argument tells observers the session stopped, so they flush and may post.
                if(Constants.sessionStopped){
                    setChanged();
                    this.notifyObservers(null);
                }
		}
		} catch (Exception e) {
			ErrorLogger.recordException(e);
		}
	}

	@Override
	public final void afterTextChanged(Editable editable) {
		// Do nothing
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// Do nothing
	}
}
