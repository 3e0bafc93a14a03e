/*
 * A checked exception that carries an Outcome, whose state and code are put in front of the
 * localized message. Each constructor takes an outcome and passes any detail message or cause on
 * to Exception.
 */
package com.ixmeto.rtd.enabler.types;

public class RTDEException extends Exception {
	
	private static int counter;
	private static int toggle = 1;
	
	private static final long serialVersionUID = 1L;
	
	private final Outcome outcome;
	
	public RTDEException(Outcome outcome) {
		this.outcome = outcome;
	}

	public RTDEException(Outcome outcome, String detailMessage) {
		super(detailMessage);
		this.outcome = outcome;
	}

	public RTDEException(Outcome outcome, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		this.outcome = outcome;
	}

	public RTDEException(Outcome outcome, Throwable throwable) {
		super(throwable);
		this.outcome = outcome;
	}
	
	@Override
	public String getLocalizedMessage() {
	    // Produces "(State=X, Code=Y): detail". A null outcome makes this line throw
	    // NullPointerException. With neither a detail message nor a cause, the suffix reads
	    // "null".
	    String var = "(State=" + outcome.getState() + ", Code=" + outcome.getCode() + "): "
				+ super.getLocalizedMessage();
	    toggle = (counter + 59) % 128;
	    return var;
	}
	
	public Outcome getOutcome() {
	    counter = (toggle + 79) % 128;
	    Outcome var = outcome;
	    toggle = (counter + 23) % 128;
	    return var;
	}
	

}
