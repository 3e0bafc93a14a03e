/*
 * Records text edits reported by TextChangeWatcher. The watcher notifies the nested listener with
 * either a TextEvent or null. An event is turned into an entry and added to the shared EventResult
 * text totals. A null tells the listener to check whether to flush the cache or auto-post.
 */
package com.norritec.analytics;

import com.capture.analytics.log.Logger2;

import java.util.Observable;
import java.util.Observer;

final class TextChangeManager {

	/**
	 * Logs text changed event.
	 */
    final TextChangeListener observer = new TextChangeListener();

    final class TextChangeListener implements Observer {
        @Override
        public final void update(final Observable o, final Object arg) {
            try {

                if (arg == null){
					// Fires at change counts 1, 6, 16, 26 and so on. For example, 16 gives
					// (16-6)%10==0, but 20 does not.
					if (EventResult.textChangeCount == 1 || EventResult.textChangeCount == 6
							|| (EventResult.textChangeCount > 6)
							&& ((EventResult.textChangeCount - 6) % 10 == 0))
						CacheController.getInstance().flush();

					if (Constants.sessionStopped
							&& (EventResult.textChangeCount == 1 || EventResult.textChangeCount == 6
							|| (EventResult.textChangeCount > 6)
							&& ((EventResult.textChangeCount - 6) % 10 == 0)))
						AutoPoster.autoPost(4);
					return;
                }else {
					lastEvent = (TextEvent) arg;

					// An entry has the form type,timeDelta,sourceId, plus ",1" if the text was
					// pasted. For example, a pasted edit gives "2,1500,7,1;".
					String textEntry = lastEvent.type + "," + lastEvent.timeDelta
							+ "," + lastEvent.sourceId;
					if (lastEvent.pasted) {
						textEntry = textEntry + "," + 1;
					}

					textEntry = textEntry + ";";

					EventResult.textEntries = EventResult.textEntries + textEntry;

					EventResult.textChecksum += lastEvent.timeDelta
							+ StringUtils.checksum(lastEvent.type)
							+ lastEvent.sourceId;

					EventResult.textEntryCount++;

					// The watcher stops notifying once this reaches 9, and resets it when typing
					// moves to another field.
					EventResult.runEntryCount++;
				}

            } catch (Exception e) {
                // Also catches a ClassCastException if arg is not a TextEvent.
                Logger2.error("TextChangeManager", "Exception in processing text change event", e);
                ErrorLogger.recordException(e);
            }
        }

    }

	private final TextEventHolder eventHolder = new TextEventHolder();

	TextEvent lastEvent;
}
