package com.ixmeto.rtd.enabler.callback;

import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.card.CardInformation;

/**
 * Card detection events.
 */
public interface IDetectCardCallback {

	void onCardDetected(CardInformation cardInformation);

	void onCardDetectionError(Outcome.Code code);

	void onCardRemoved(CardInformation cardInformation);
}
